/*
 * Gathers three device signals from a Context into an immutable snapshot: whether the active
 * network is metered, whether the device reports itself as low-RAM, and the display height in
 * pixels. Each read is guarded on its own. A missing system service or a thrown exception sets
 * only that signal to false or 0, so collect itself never fails.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager

internal data class DeviceSignals(
    val isMetered: Boolean,
    val isLowRam: Boolean,
    val viewportHeightPx: Int,
) {
    companion object {
        /**
         * Holds the same values collect returns when every read fails, so callers can use it where
         * no Context is available.
         */
        val EMPTY = DeviceSignals(isMetered = false, isLowRam = false, viewportHeightPx = 0)

        @SuppressLint("MissingPermission")
        fun collect(context: Context): DeviceSignals {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val isMetered = if (cm != null) {
                try {
                    cm.isActiveNetworkMetered
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }

            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val isLowRam = if (am != null) {
                try {
                    am.isLowRamDevice
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }

            val viewportHeightPx = try {
                context.resources.displayMetrics.heightPixels
            } catch (e: Exception) {
                0
            }

            return DeviceSignals(
                isMetered = isMetered,
                isLowRam = isLowRam,
                viewportHeightPx = viewportHeightPx,
            )
        }
    }
}
