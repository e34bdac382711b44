// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever served, and
// every load reports a failure, so the app's own code runs on as it does when no ad fills.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

/** Reports, on the main thread, that no ad was served. */
internal fun reportNoFill(onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { onFailed(LoadAdError(3, "No ad to show.")) }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdView(context: Context) : FrameLayout(context) {
    private var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        reportNoFill { adListener?.onAdFailedToLoad(it) }
    }

    fun destroy() {
        adListener = null
    }
}
