// Stand-in for the outside module updates (not served by any registry). The app store can't be
// reached, so the published version and its date come from the system properties
// updates.storeVersion and updates.storeDate of this machine; with none set, nothing newer exists.
package updates

import android.content.Context
import android.content.pm.PackageInfo

interface VersionCheckListener {
    fun onVersionChecked(
        packageInfo: PackageInfo,
        playStoreVersion: String?,
        lastPlayStoreUpdateDate: String?,
        isPublish: Boolean
    )
}

class VersionChecker(private val context: Context) {

    fun checkVersion(packageInfo: PackageInfo, listener: VersionCheckListener) {
        val installed = packageInfo.versionName ?: ""
        val store = System.getProperty("updates.storeVersion")
        if (store.isNullOrBlank()) {
            listener.onVersionChecked(packageInfo, installed, "", false)
            return
        }
        val date = System.getProperty("updates.storeDate") ?: ""
        listener.onVersionChecked(packageInfo, store, date, isNewer(store, installed))
    }

    /** Compares dotted version names part by part as numbers, so 1.0.10 is newer than 1.0.9. */
    private fun isNewer(store: String, installed: String): Boolean {
        val a = store.split('.').map { it.toIntOrNull() ?: 0 }
        val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
