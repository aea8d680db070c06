/*
 * Gson adapter that accepts only a JSON true or false literal; any other token, such as the string
 * "true", a number or null, reads as false.
 */
package io.meltavan.sdk.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StrictBooleanTypeAdapter : TypeAdapter<Boolean>() {
    override fun read(reader: JsonReader): Boolean {
        return if (reader.peek() == JsonToken.BOOLEAN) {
            reader.nextBoolean()
        } else {
            // skipValue consumes the whole value, including arrays and objects, so the reader
            // stays positioned for the next field.
            reader.skipValue()
            false
        }
    }

    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value)
    }
}
