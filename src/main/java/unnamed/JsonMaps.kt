package unnamed

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts org.json trees into plain Kotlin values: objects become maps (key order kept), arrays lists,
 * JSONObject.NULL null; numbers, strings and booleans stay as parsed.
 */
internal object JsonMaps {

    fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = toValue(obj.opt(key))
        }
        return map
    }

    fun toList(array: JSONArray): List<Any?> =
        (0 until array.length()).map { toValue(array.opt(it)) }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value
    }
}
