package unnamed

internal object AdSourceResolver {

    /**
     * Precedence is the ad's own sourceType, then the default config's, then IN_APP.
     */
    fun resolve(adsConfig: AdsConfig): OpenMode {
        if (adsConfig.getClickOpenMode().isNotBlank()) {
            return OpenMode.fromString(adsConfig.getClickOpenMode())
        }
        val defaultSourceType = RemoteConfig.getClickOpenMode()
        if (defaultSourceType.isBlank()) {
            return OpenMode.IN_APP
        }

        return OpenMode.fromString(defaultSourceType)
    }
}
