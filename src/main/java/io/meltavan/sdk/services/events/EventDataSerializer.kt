/*
 * Serializes EventData into one flat JSON object. A plain Gson writes the declared fields, the
 * nested generic_params member is dropped, and each genericParams entry is added at top level as a
 * primitive.
 */
package io.meltavan.sdk.services.events

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import unnamed.EventData
import java.lang.reflect.Type

internal object EventDataSerializer : JsonSerializer<EventData> {
    val gson: Gson = Gson()
    val excludedKeys: Set<String> = EventData::class.java.declaredFields
        .mapNotNull { it.getAnnotation(SerializedName::class.java)?.value }
        .filterNot { it == "generic_params" }
        .toSet()

    override fun serialize(src: EventData, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // This Gson has no EventData adapter registered, so the call does not come back into
        // serialize.
        val json = gson.toJsonTree(src).asJsonObject
        json.remove("generic_params")
        // Generic params are flattened into the object; keys clashing with declared fields get a "_gp" suffix.
        src.genericParams?.forEach { (key, value) ->
            val finalKey = if (key in excludedKeys) "${key}_gp" else key
            json.add(finalKey, JsonPrimitive(value))
        }
        return json
    }
}
