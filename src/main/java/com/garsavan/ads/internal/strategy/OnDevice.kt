package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit

/**
 * On-device strategy configuration: model URL, feature extras, inference sample rate
 * and the per-format ad unit policies.
 */
internal data class OnDevice(
    val modelUrl: String,
    val extras: List<Double>,
    val inferenceSampleRate: Double,
    val formats: Map<GarsavanAdFormatType, OnDeviceFormat>,
) {
    /** Per-format ad units: the enabled fallback unit followed by the high-CPM units. */
    fun getAdUnits(): Map<GarsavanAdFormatType, List<AdUnit>> =
        formats.mapValues { (_, v) -> listOf(v.fallback.copy(enabled = true)) + v.highCpmAdUnits }
}
