package unnamed

import android.os.Build
import java.util.Locale

internal object DeviceInfo {

    /**
     * Getters re-read Build and Locale on every access instead of caching.
     */
    val sdkVersion: Int get() = Build.VERSION.SDK_INT
    val manufacturer: String get() = Build.MANUFACTURER

    // Falls back to en-US if the default locale's tag cannot be read
    val languageTag: String
        get() = try { Locale.getDefault().toLanguageTag() } catch (_: Exception) { "en-US" }
}
