/*
 * Reads consent values from the default SharedPreferences. Only a non-blank string is returned; a
 * missing, mistyped, blank or unreadable value gives null.
 */
package unnamed

import android.content.Context
import androidx.preference.PreferenceManager

object ConsentPrefsReader {

    data class ConsentData(
        val gdprApplies: Boolean?,
        val tcfConsentString: String?,
        val tcfAdditionalConsent: String?
    )

    /**
     * Reads a consent string value from the default SharedPreferences.
     * Only returns the string if it's a valid String type and non-blank.
     */
    fun readConsentString(context: Context, key: String, label: String): String? {
        return try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Reading through prefs.all rather than getString means a non-string value reaches the
            // type check below instead of throwing a ClassCastException.
            val value = prefs.all[key]
            when {
                value == null -> {
                    null
                }

                value !is String -> {
                    SdkLogger.instance.info("ConsentDataProvider", "$label has invalid type: ${value::class.java.simpleName}, expected String")
                    null
                }

                // A value of only spaces counts as blank, so it is rejected like an empty string.
                value.isBlank() -> {
                    SdkLogger.instance.info("", "$label is empty or contains only whitespace")
                    null
                }

                else -> {
                    SdkLogger.instance.info("", "$label found: $value")
                    value
                }
            }
        } catch (e: Exception) {
            // Any exception is logged with the label and turned into null, so this method does not
            // throw to its caller.
            ExceptionLogger.logException(e, StringBuilder("Failed to read ").append(label).append(" from SharedPreferences: "), SdkLogger.instance, "ConsentDataProvider")
            null
        }
    }
}
