package unnamed

internal object AdSourceResolver {

    /**
     * Precedence is the ad's own click open mode, then the remote config's, then IN_APP.
     */
    fun resolve(adsConfig: AdsConfig): OpenMode {
        if (adsConfig.getClickOpenMode().isNotBlank()) {
            return OpenMode.fromString(adsConfig.getClickOpenMode())
        }
        val defaultOpenMode = RemoteConfig.getClickOpenMode()
        if (defaultOpenMode.isBlank()) {
            return OpenMode.IN_APP
        }

        return OpenMode.fromString(defaultOpenMode)
    }
}
