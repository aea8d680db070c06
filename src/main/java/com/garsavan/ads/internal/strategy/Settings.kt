package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType

/** Per-format settings for interstitial and rewarded plus the Facebook correction multiplier. */
internal data class Settings(
    val facebookCorrectionEnabled: Boolean,
    val facebookCorrectionMultiplier: Double,
    val interstitial: FormatSettings,
    val rewarded: RewardedSettings,
) {
    /** Cooldown for a format; formats other than interstitial and rewarded get 20s. */
    fun cooldownSeconds(format: GarsavanAdFormatType): Int = when (format) {
        // Only interstitial and rewarded carry their own settings; every other format falls to the
        // fixed branch below.
        GarsavanAdFormatType.INTER -> interstitial.cooldownSeconds
        GarsavanAdFormatType.REWARD -> rewarded.cooldownSeconds
        else -> 20
    }

    /** Low-CPM show percentage for a format; other formats return 0.0. */
    fun lowCpmShowPercentage(format: GarsavanAdFormatType): Double = when (format) {
        GarsavanAdFormatType.INTER -> interstitial.lowCpmShowPercentage
        GarsavanAdFormatType.REWARD -> rewarded.lowCpmShowPercentage
        else -> 0.0
    }

    companion object {
        /**
         * Multiplying by 1.0 leaves values unchanged, so this default applies no Facebook
         * correction.
         */
        const val DEFAULT_FACEBOOK_CORRECTION_MULTIPLIER: Double = 1.0
    }
}
