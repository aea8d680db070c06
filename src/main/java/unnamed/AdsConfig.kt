package unnamed

/**
 * Config values for ad-related features, looked up by key.
 */
class AdsConfig(values: Map<String, Any> = emptyMap()) : ConfigReader("AdsConfig") {

    /**
     * Immutable copy of the given config values.
     */
    val values: Map<String, Any> = values.toMap()

    /**
     * Returns the raw config value stored under [key], or null if absent.
     */
    override fun getRawValue(key: String): Any? {
        // Reads the copy taken at construction, so later changes to the caller's map are not seen.
        return values[key]
    }

    companion object {
        /**
         * Empty default configuration.
         */
        @JvmField
        val DEFAULT = AdsConfig()
    }
}
