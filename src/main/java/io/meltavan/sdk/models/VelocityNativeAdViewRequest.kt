package io.meltavan.sdk.models

import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight
import io.meltavan.sdk.ads.theme.ad.AdColorScheme
import io.meltavan.sdk.ads.theme.ad.AdTypography
import io.meltavan.sdk.ads.theme.ad.config.AdViewConfiguration
import unnamed.AdThemeConfig

/**
 * A specialized request used to load a Native Ad View.
 *
 * It extends [VelocityNativeAdRequest] to inherit the targeting context
 * (prompt, AI response, conversation history), but adds properties
 * related to the visual presentation of the ad.
 *
 * @property adUnitId The ID of the ad placement.
 * @property adViewHeights The acceptable heights of the ad view to fetch.
 * @property adViewConfiguration The theme configuration (colors, corners, etc.) for the ad view.
 */
class VelocityNativeAdViewRequest(builder: Builder) : VelocityNativeAdRequest(builder) {
    /**
     * Heights are already normalized by the builder; the request copies that list.
     */
    val adViewHeights: List<VelocityNativeAdViewHeight> = builder.adViewHeights
    val adViewConfiguration: AdViewConfiguration = builder.adViewConfiguration

    /**
     * Resolved once at construction: a null colorScheme or adTypography becomes a default
     * instance, while darkTheme and cornerRadiusDp are copied unchanged.
     */
    internal val internalAdViewConfiguration: AdThemeConfig =
        AdThemeConfig(
            colorScheme = adViewConfiguration.colorScheme ?: AdColorScheme(),
            adTypography = adViewConfiguration.adTypography ?: AdTypography(),
            darkTheme = adViewConfiguration.darkTheme,
            cornerRadiusDp = adViewConfiguration.cornerRadiusDp
        )

    /**
     * Builder class for creating a [VelocityNativeAdViewRequest].
     */
    class Builder @JvmOverloads constructor(
        adUnitId: String,
        adViewHeights: List<VelocityNativeAdViewHeight> = emptyList()
    ) : VelocityNativeAdRequest.Builder(adUnitId) {
        // Heights can only be set through the constructor; the default empty list is normalized
        // too.
        internal val adViewHeights: List<VelocityNativeAdViewHeight> =
            VelocityNativeAdViewHeight.normalize(adViewHeights)
        // This default is used when withAdViewConfiguration is never called.
        internal var adViewConfiguration: AdViewConfiguration = AdViewConfiguration()
            private set

        /**
         * Sets the UI theme configuration for the ad view.
         * @param adConfiguration The ad view configuration.
         */
        fun withAdViewConfiguration(adConfiguration: AdViewConfiguration) =
            apply { this.adViewConfiguration = adConfiguration }

        /**
         * Builds the final [VelocityNativeAdViewRequest] instance.
         */
        override fun build(): VelocityNativeAdViewRequest = VelocityNativeAdViewRequest(this)

        // These overrides narrow the return type to this Builder, so a chain keeps access to
        // withAdViewConfiguration and a build() that returns VelocityNativeAdViewRequest.
        override fun withPrompt(prompt: String?): Builder {
            super.withPrompt(prompt)
            return this
        }

        override fun withAIResponse(aiResponse: String?): Builder {
            super.withAIResponse(aiResponse)
            return this
        }

        override fun withConversationHistory(conversationHistory: List<Map<String, Any?>>?): Builder {
            super.withConversationHistory(conversationHistory)
            return this
        }

        override fun withAdditionalContext(additionalContext: String?): Builder {
            super.withAdditionalContext(additionalContext)
            return this
        }

        override fun includePreliminaryText(includePreliminaryText: Boolean): Builder {
            super.includePreliminaryText(includePreliminaryText)
            return this
        }
    }

    /**
     * Unlike the parent's string, this one includes the heights and the configuration.
     */
    override fun toString(): String {
        return "VelocityNativeAdViewRequest(adUnitId=$adUnitId" +
            ", adViewHeights=$adViewHeights" +
            ", prompt=$prompt" +
            ", aiResponse=$aiResponse" +
            ", conversationHistory=${conversationHistory?.size ?: "null"} messages" +
            ", additionalContext=$additionalContext" +
            ", includePreliminaryText=$includePreliminaryText" +
            ", adConfiguration=$adViewConfiguration)"
    }
}
