/*
 * Reads booleans as strictly as the non-null adapter, but any non-boolean token, JSON null
 * included, becomes null, so a missing or malformed flag stays distinct from false.
 */
package io.meltavan.sdk.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StrictOptionalBooleanTypeAdapter : TypeAdapter<Boolean?>() {
    override fun read(reader: JsonReader): Boolean? {
        return if (reader.peek() == JsonToken.BOOLEAN) {
            reader.nextBoolean()
        } else {
            reader.skipValue()
            null
        }
    }

    /**
     * Writes JSON null for null and a boolean literal otherwise.
     */
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value)
    }
}
