package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit

/**
 * A parsed strategy document with its in-session and on-device configuration.
 */
internal data class Strategy(
    val requestId: String,
    val settings: Settings,
    val inSession: Map<GarsavanAdFormatType, InSessionFormat>,
    val onDevice: OnDevice?,
    val onDeviceRejection: OnDeviceRejection?,
    val diagnostics: List<StrategyDiagnostic>,
    val raw: RawBlocks,
) {
    /** The ad units of each in-session format. */
    val inSessionAdUnits: Map<GarsavanAdFormatType, List<AdUnit>>
        get() = inSession.mapValues { it.value.adUnits }

    /**
     * Fallback ad-unit IDs that one side (in-session or on-device) uses as its
     * fallback while the other side lists them without using them as its own
     * fallback. Sorted, deduplicated.
     */
    val inconsistentAdUnitIds: List<String>
        get() {
            // A sorted set keeps the output sorted and drops an id reported by several formats.
            val overlap = sortedSetOf<String>()
            // Without an on-device block there is nothing to compare, so the result is empty.
            val ond = onDevice?.formats ?: return overlap.toList()
            for ((format, onDeviceAdUnit) in ond) {
                // Formats present on only one side cannot disagree and are skipped.
                val session = inSession[format] ?: continue
                val sessionFallbackId = session.fallback?.adUnitId
                val onDeviceFallbackId = onDeviceAdUnit.fallback.adUnitId

                // inSession fallback id plus high-CPM ids.
                val sessionHighCpmIds = (listOfNotNull(sessionFallbackId) +
                    session.highCpmAdUnits.map { it.adUnitId }).toSet()
                // onDevice fallback id plus high-CPM ids.
                val onDeviceHighCpmIds = setOf(onDeviceFallbackId) +
                    onDeviceAdUnit.highCpmAdUnits.map { it.adUnitId }

                // Example: session fallback "a" with high-CPM "b", and on-device fallback "b",
                // adds "b".
                if (sessionHighCpmIds.contains(onDeviceFallbackId) &&
                    sessionFallbackId != onDeviceFallbackId
                ) {
                    overlap.add(onDeviceFallbackId)
                }
                // Mirror check; a null session fallback has nothing to compare.
                if (sessionFallbackId != null && onDeviceHighCpmIds.contains(sessionFallbackId) &&
                    onDeviceFallbackId != sessionFallbackId
                ) {
                    overlap.add(sessionFallbackId)
                }
            }
            return overlap.toList()
        }

    /**
     * True iff at least one in-session format is configured.
     */
    fun isUsable(): Boolean = inSession.isNotEmpty()
}
