package io.meltavan.sdk.ads.theme.ad

/**
 * Color scheme for ad theming containing separate color palettes
 * for light and dark modes. Uses the builder pattern for fluent configuration.
 */
data class AdColorScheme(
    val light: AdColors = AdColors(),
    val dark: AdColors = AdColors()
) {
    /**
     * Palettes that are not replaced keep their values from base.
     */
    class Builder(base: AdColorScheme = AdColorScheme()) {
        private var lightColors = base.light
        private var darkColors = base.dark

        /**
         * The block receives the current palette and its result replaces it, so calls stack.
         */
        fun light(block: AdColors.() -> AdColors) = apply { lightColors = lightColors.block() }
        fun dark(block: AdColors.() -> AdColors) = apply { darkColors = darkColors.block() }
        fun light(colors: AdColors) = apply { lightColors = colors }
        fun dark(colors: AdColors) = apply { darkColors = colors }

        fun build() = AdColorScheme(lightColors, darkColors)
    }
}
