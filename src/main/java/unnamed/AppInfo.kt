/*
 * Looks up the PackageInfo of the app's own package through the PackageManager the first time
 * packageInfo is read, and keeps that result, including a null, for later reads. The companion
 * holds volatile process-wide fields that any thread can read.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/** Package metadata of the host app; the [PackageInfo] is loaded lazily. */
class AppInfo(context: Context) {
    private val packageManager: PackageManager = context.packageManager
    private val appPackageName = context.packageName

    /**
     * The default lazy is synchronized, so fetchPackageInfo runs at most once per instance even
     * with concurrent readers. A null from a failed lookup is kept and never retried.
     */
    private val packageInfoLazy: Lazy<PackageInfo?> =
        lazy { this.fetchPackageInfo() }

    val packageInfo: PackageInfo? get() = packageInfoLazy.value

    companion object {
        @Volatile
        private var cachedAppName: String? = null

        /** The host app's package name, set by SdkInitializer.initSDK; null before init. */
        @Volatile
        var packageName: String? = null
    }

    @Suppress("DEPRECATION")
    private fun fetchPackageInfo(): PackageInfo? {
        return try {
            // From API 33 the PackageInfoFlags overload is used and the older int overload is
            // deprecated. Flags of 0 ask for no extra sections of the package info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    appPackageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                packageManager.getPackageInfo(appPackageName, 0)
            }
        } catch (e: Exception) {
            SdkLogger.info("AppInfo", "Failed to get PackageInfo: ${e.message}")
            null
        }
    }
}
