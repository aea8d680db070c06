package unnamed

/**
 * HTML creative details.
 *
 * @param markup HTML markup of the creative
 * @param clickTrackers List of click tracker URLs
 * @param impressionTrackers List of impression tracker URLs
 * @param clickDestinationUrl Click destination URL
 */
data class HtmlCreative(
    val markup: String,
    val clickTrackers: List<String> = emptyList(),
    val impressionTrackers: List<String> = emptyList(),
    val clickDestinationUrl: String? = null
)
