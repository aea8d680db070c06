package unnamed

import com.google.gson.JsonElement
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Writes a [JsonElement] tree with object keys sorted by [MapKeyComparator];
 * array element order is preserved. Nested containers are sorted at every level.
 *
 * The element tree is not mutated.
 */
internal object SortedJsonWriter {
    /**
     * IOException from the writer propagates, and output already written is not rolled back.
     */
    @Throws(IOException::class)
    fun writeElement(out: JsonWriter, element: JsonElement) {
        if (element.isJsonNull) {
            out.nullValue()
            return
        }
        if (element.isJsonPrimitive) {
            val p = element.asJsonPrimitive
            when {
                // Booleans and numbers keep their JSON type; anything else is written as a string.
                p.isBoolean -> out.value(p.asBoolean)
                p.isNumber -> out.value(p.asNumber)
                else -> out.value(p.asString)
            }
            return
        }
        if (element.isJsonArray) {
            out.beginArray()
            // Array order is kept. Recursion depth equals nesting depth, so a very deep tree can
            // overflow the stack.
            for (child in element.asJsonArray) writeElement(out, child)
            out.endArray()
            return
        }
        if (element.isJsonObject) {
            out.beginObject()
            // Sorts a new list built from entrySet, leaving the JsonObject untouched. Keys are
            // unique in a JsonObject, so no ties between duplicates arise.
            val entries = element.asJsonObject.entrySet().sortedWith(MapKeyComparator())
            for ((key, value) in entries) {
                out.name(key)
                writeElement(out, value)
            }
            out.endObject()
            return
        }
        // Unknown element type: emit a JSON null literal.
        out.nullValue()
    }
}
