package unnamed

/**
 * Presentation of a banner or native load; sent by name as `adType` in requests and `ad_type` in
 * events.
 */
enum class AdType {
    Banner,
    Mrec,
    Leaderboard,
    Adaptive,
    NativeAd,
    NativeAdView,
    NativeAdCompose,
}
