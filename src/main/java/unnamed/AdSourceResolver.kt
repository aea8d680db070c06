package unnamed

internal object AdSourceResolver {

    /**
     * Precedence is the ad's own sourceType, then the default config's, then IN_APP.
     */
    fun resolve(adsConfig: AdsConfig): OpenMode {
        if (adsConfig.sourceType.isNotBlank()) {
            return OpenMode.fromString(adsConfig.sourceType)
        }
        val defaultSourceType = RemoteConfig.DefaultConfig.sourceType
        if (defaultSourceType.isBlank()) {
            return OpenMode.IN_APP
        }

        return OpenMode.fromString(defaultSourceType)
    }
}
