/*
 * Holds theme settings; warnings is a plain constructor parameter, not kept as a property.
 */
package unnamed

class ThemeConfig(
    val appearance: String,
    val configuration: Map<String, Any>,
    warnings: List<String>,
    val enabled: Boolean? = null,
    val cardLimit: Int = 16,
    val cardBackgroundByAppearance: Map<String, Int> = emptyMap()
)
