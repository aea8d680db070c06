package unnamed

/** Ad format of a load; sent by name as `adFormat` in requests and `ad_format` in events. */
enum class AdFormat {
    NativeAd,
    Interstitial,
    RewardedVideo,
    Banner,
}
