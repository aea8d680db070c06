/*
 * Coerces raw values from a subclass-supplied lookup into Boolean, Long and String. Each getter
 * returns the caller's fallback when a value is absent or cannot be converted, and logs a debug
 * line tagged with logTag in the second case. Subclasses only provide getRawValue, and the getters
 * share no state beyond logTag.
 */
package unnamed

/**
 * Reads typed configuration values by key, falling back to a default for missing or unusable values.
 */
abstract class ConfigReader(internal val logTag: String) {
    /**
     * Returns the stored value for key, or null when absent; null makes every getter return its
     * fallback without logging.
     */
    abstract fun getRawValue(key: String): Any?

    internal fun getBoolean(key: String, fallback: Boolean): Boolean {
        val value = getRawValue(key) ?: return fallback
        return when (value) {
            is Boolean -> value
            else -> {
                // Non-Boolean values match case-insensitively by their string form, so "TRUE" or
                // "False" work but "1" or "yes" fall back.
                val s = value.toString().lowercase()
                when (s) {
                    "true" -> true
                    "false" -> false
                    else -> {
                        VelocityLogger.debug("", "[$logTag] Cannot coerce '$value' for key '$key' to Boolean, using default $fallback")
                        fallback
                    }
                }
            }
        }
    }

    /**
     * Note the parameter order: fallback comes before key, unlike getBoolean.
     */
    fun getLong(fallback: Long, key: String): Long {
        val value = getRawValue(key) ?: return fallback
        // Doubles and Floats truncate toward zero, so 3.9 gives 3; other values are parsed from
        // toString, so "42" gives 42 but "42.0" falls back.
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            else -> {
                value.toString().toLongOrNull() ?: run {
                    VelocityLogger.debug("", "[$logTag] Cannot coerce '$value' for key '$key' to Long, using default $fallback")
                    fallback
                }
            }
        }
    }

    /**
     * Reads the fixed clickOpenMode key; an absent value or any non-scalar value such as a map or
     * list yields an empty string.
     */
    internal fun getClickOpenMode(): String {
        val value = getRawValue("clickOpenMode") ?: return ""
        return when (value) {
            is String, is Number, is Boolean -> value.toString()
            else -> {
                VelocityLogger.debug("", "[$logTag] Cannot coerce '$value' for key 'clickOpenMode' to String, using default ''")
                ""
            }
        }
    }
}
