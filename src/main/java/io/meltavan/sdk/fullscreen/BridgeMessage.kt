package io.meltavan.sdk.fullscreen

import org.json.JSONException
import org.json.JSONObject
import unnamed.JsonMaps

internal class BridgeMessage private constructor(
    val version: Int,
    val id: String,
    val type: String,
    val name: String,
    val payload: Map<String, Any?>,
) {

    internal data class ClickDestination(val kind: String, val url: String, val appStoreTrackId: String? = null, val playStorePackageId: String? = null) {
        companion object
    }

    /* Returns the normalised scheme (trimmed, without a trailing colon, lowercased) when this is a
       `log` message with `payload.code == "BLOCKED_CLICK_SCHEME"` and the scheme is one of the
       blocked click schemes; null otherwise. */
    internal fun findBlockedScheme(): String? {
        if (name != "log" || payload["code"] != "BLOCKED_CLICK_SCHEME") return null
        val raw = payload["scheme"] as? String ?: return null
        // Example: " Intent: " becomes "intent" before the lookup in BLOCKED_CLICK_SCHEMES.
        val scheme = raw.trim().removeSuffix(":").lowercase()
        return scheme.takeIf { it in NavigationClickPolicy.BLOCKED_CLICK_SCHEMES }
    }

    companion object {
        /* Parse one raw bridge message. Returns null when `name` is missing or empty. */
        @Throws(JSONException::class)
        fun parse(obj: JSONObject): BridgeMessage? {
            // A missing name and an empty one both give null; every other field falls back to a
            // default.
            val name = obj.optString("name").takeIf { it.isNotEmpty() } ?: return null
            // A message without `v` counts as version 1.
            val version = obj.optInt("v", 1)
            val id = obj.optString("id", "")
            val type = obj.optString("type", "")
            val payloadObject = obj.optJSONObject("payload")
            // An absent or non-object payload becomes an empty map, so `payload` is never null.
            val payload = if (payloadObject != null) JsonMaps.toMap(payloadObject) else emptyMap()
            return BridgeMessage(version, id, type, name, payload)
        }
    }
}
