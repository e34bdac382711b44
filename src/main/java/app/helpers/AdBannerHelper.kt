/*
 * Builds ad views inside containers that screens pass in, and keeps one loaded interstitial for
 * later; shouldShowAds gates both. Each banner or rectangle call creates a new AdView, makes it
 * the container's only child and loads it, and a failed load hides the container. initialize must
 * have loaded an ad before showInterstitial can show anything. bannerView and interstitialAd are
 * shared singleton state, so the latest call overwrites them.
 */
package app.helpers

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sm.gpsmobilespeedometer.application.BaseApplication

/**
 * Banner and interstitial ads of the screens. Ads show only online and while the ad-free purchase
 * has not been made; an ad area whose ad does not load is hidden.
 */
object AdBannerHelper {
    private const val BANNER_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    private const val INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    private var bannerView: AdView? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * A stored REMOVE_ADS_KEY of true, or no network, turns ads off; a missing key counts as
     * false.
     */
    fun shouldShowAds(): Boolean =
        BaseApplication.instance.isNetworkConnected() &&
                !AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)

    fun showBanner(activity: Activity, container: RelativeLayout) {
        show(activity, container, AdSize.BANNER)
    }

    fun showRectangleAd(activity: Activity, container: RelativeLayout) {
        show(activity, container, AdSize.MEDIUM_RECTANGLE)
    }

    private fun show(activity: Activity, container: RelativeLayout, size: AdSize) {
        if (!shouldShowAds()) {
            container.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.setAdSize(size)
        adView.adUnitId = BANNER_UNIT_ID
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
            }
        }
        // Clearing first means repeated calls leave one ad view in the container, not a stack of
        // them.
        container.removeAllViews()
        container.addView(adView)
        bannerView = adView
        adView.loadAd(AdRequest.Builder().build())
    }

    /** Loads the interstitial that [showInterstitial] shows later. */
    fun initialize(activity: Activity) {
        if (!shouldShowAds()) return
        InterstitialAd.load(activity, INTERSTITIAL_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Until this fires, interstitialAd stays null, so a showInterstitial call made
                    // too early shows nothing.
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    fun showInterstitial(activity: Activity) {
        interstitialAd?.show(activity)
        // Cleared after showing, so each loaded ad is shown at most once and another initialize is
        // needed before the next one.
        interstitialAd = null
    }

    fun destroyBanner(activity: Activity) {
        bannerView?.destroy()
        bannerView = null
    }
}
