/*
 * Reads a JSON field that may be either one string or an array of strings into a list. JSON null
 * stays null, a lone string becomes a one-element list, an array keeps only its string elements,
 * and any other token is skipped and yields an empty list. Writing always produces an array.
 */
package io.meltavan.sdk.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringOrListTypeAdapter : TypeAdapter<List<String>?>() {
    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.STRING -> listOf(reader.nextString())
            JsonToken.BEGIN_ARRAY -> {
                val values = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    // Non-string elements are skipped, so ["a", 1, "b"] reads as [a, b].
                    if (reader.peek() == JsonToken.STRING) {
                        values.add(reader.nextString())
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endArray()
                values
            }
            else -> {
                reader.skipValue()
                // Gives an empty list rather than null here, so a malformed value stays distinct
                // from an explicit JSON null.
                emptyList()
            }
        }
    }

    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        // A one-element list is written back as an array, not as a bare string.
        out.beginArray()
        value.forEach(out::value)
        out.endArray()
    }
}
