package com.garsavan.internal.backend.model

/**
 * Mediation behaviour settings. All fields default to unset.
 */
internal data class MediationSettings(
    /**
     * Which ad-unit custom-data key to read the bid-floor value from, or null
     * when no override applies.
     */
    val overrideBidFloorKey: String? = null,
)
