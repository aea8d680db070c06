/*
 * Serializable holder pairing a list of ad request records with an integer version.
 */
package com.garsavan.ads.internal.history

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedAdRequestHistory(
    val version: Int,
    val records: List<AdRequestRecord>,
)
