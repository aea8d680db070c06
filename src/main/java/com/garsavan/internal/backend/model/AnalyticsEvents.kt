/*
 * Rebuilds analytics events with a replaced payload and flattens environment attributes into a
 * JSON map, optionally without the gaid entry.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

private val environmentAttributesJson = Json { explicitNulls = false }

/**
 * The when has no else branch, so every event subtype needs its own branch here or this stops
 * compiling. Each copy keeps all other properties, and passing null clears the custom payload.
 */
internal fun CoreEvent.copyWith(customPayload: Map<String, JsonElement>?): CoreEvent =
    when (this) {
        is PurchaseEvent -> copy(customPayload = customPayload)
        is SessionStartEvent -> copy(customPayload = customPayload)
        is InstallEvent -> copy(customPayload = customPayload)
        is ImpressionEvent -> copy(customPayload = customPayload)
        is CustomEvent -> copy(customPayload = customPayload)
    }

internal fun StateUpdateEvent.copyWith(userStateAttributes: Map<String, JsonElement>): StateUpdateEvent =
    when (this) {
        is FullStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
        is PartialStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
    }

internal fun EnvironmentAttributes.toJsonMap(
    includeGaid: Boolean = true
): Map<String, JsonElement> {
    val raw =
        environmentAttributesJson.encodeToJsonElement(EnvironmentAttributes.serializer(), this).jsonObject
    // Null properties are already missing from raw because explicitNulls is off. Removing gaid
    // builds a new map, which equals raw when that key is absent.
    return if (includeGaid) raw else raw - "gaid"
}
