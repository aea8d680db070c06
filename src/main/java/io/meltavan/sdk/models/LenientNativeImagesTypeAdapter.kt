/*
 * Gson type adapter for a native ad's images map, used in both directions. Write emits an object
 * whose values are string arrays or null, and read rebuilds a map of ratio to URL list. Read
 * consumes each unexpected value with skipValue instead of failing, so the reader stays aligned
 * for the next name. It logs both the object-level and the entry-level skips under component 155.
 */
package io.meltavan.sdk.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import unnamed.VelocityLogger

/**
 * Lenient reader for a native ad's images map (`aspectRatio -> [url, ...]`). A value that is
 * not an object is skipped and read as `null` after a log; entries that are neither a list nor
 * null are skipped after a log, and non-string list elements are dropped.
 */
internal class LenientNativeImagesTypeAdapter : TypeAdapter<Any?>() {
    override fun write(out: JsonWriter, value: Any?) {
        // Write expects a map or null. This cast smart-casts value for the loop, and any other
        // type throws ClassCastException.
        value as Map<*, *>?
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        for ((ratio, urls) in value) {
            @Suppress("UNCHECKED_CAST")
            val urlList = urls as List<String?>?
            out.name(ratio as String)
            if (urlList == null) {
                out.nullValue()
            } else {
                out.beginArray()
                for (url in urlList) out.value(url)
                out.endArray()
            }
        }
        out.endObject()
    }

    override fun read(reader: JsonReader): Any? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // skipValue moves the stream past the bad value before returning, so for "images":"x" the
        // enclosing object can still be read and the images come back null.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            VelocityLogger.log(
                message = "MALFORMED_NATIVE_ASSETS: images is not an object",
                component = 155
            )
            return null
        }

        val result = mutableMapOf<String, List<String>?>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    result[key] = null
                }
                JsonToken.BEGIN_ARRAY -> {
                    val urls = mutableListOf<String>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Only STRING tokens are kept, even though nextString could read numbers:
                        // ["a",1,"b"] becomes ["a","b"], and [] gives an empty list rather than
                        // null.
                        if (reader.peek() == JsonToken.STRING) urls.add(reader.nextString())
                        else reader.skipValue()
                    }
                    reader.endArray()
                    result[key] = urls
                }
                else -> {
                    reader.skipValue()
                    VelocityLogger.log(
                        message = "MALFORMED_NATIVE_ASSETS: images[$key] is not a list",
                        component = 155
                    )
                }
            }
        }
        reader.endObject()
        return result
    }
}
