package io.meltavan.sdk.sponsoredagent

import android.net.Uri
import org.json.JSONObject

/**
 * Messages of the sponsored-agent page bridge. The page posts `{source:"velocity-sponsored-agent",
 * type, ...}` to the `velocityAgent` object; the SDK answers `ready` with [Outgoing.Init].
 */
internal object BridgeMessages {

    /** Bridge protocol version the SDK speaks. */
    const val PROTOCOL_VERSION = 1

    /** A message from the page. */
    sealed class Message {
        /** `open-url{url}`: opens an http(s) URL outside the agent screen. */
        data class OpenUrl(val url: String) : Message()

        /** `close`: closes the agent screen. */
        object Close : Message()

        /** `ready{protocolVersion, uiVersion}`: the page is up. */
        data class Ready(val protocolVersion: Int, val uiVersion: String) : Message()

        /** `reply`: nothing to do on the SDK side. */
        object Reply : Message()

        /** `appearance{colorScheme, statusBar, navigationBar}`: styles the system bars. */
        data class Appearance(
            val colorScheme: ColorScheme,
            val statusBar: Bar,
            val navigationBar: Bar,
        ) : Message()
    }

    /** Style of the content drawn on a system bar; DARK means dark icons. */
    enum class BarStyle(val wire: String) {
        LIGHT("light"),
        DARK("dark"),
    }

    enum class ColorScheme(val wire: String) {
        LIGHT("light"),
        DARK("dark"),
    }

    /** One system bar: its content [style] and its [color] as `#RRGGBB`. */
    data class Bar(val style: BarStyle, val color: String)

    /** Messages the SDK sends to the page. */
    object Outgoing {
        /** Answer to `ready`, sent as `{source:"velocity-sdk", type:"init", ...}`. */
        data class Init(
            val sdkVersion: String,
            val protocolVersion: Int = PROTOCOL_VERSION,
            val platform: String = "android",
            val supports: List<String> = listOf("open-url", "close", "appearance"),
        )
    }

    private val COLOR_PATTERN = Regex("^#[0-9A-Fa-f]{6}$")

    /** The string value of [name]; null when it is missing or not a string. */
    fun stringField(json: JSONObject, name: String): String? = json.opt(name) as? String

    /** A bar `{style, color}`; null when the style is unknown or the color is not `#RRGGBB`. */
    fun parseBar(json: JSONObject): Bar? {
        val wire = stringField(json, "style")
        val style = BarStyle.entries.firstOrNull { it.wire == wire } ?: return null
        val color = stringField(json, "color")?.takeIf { COLOR_PATTERN.matches(it) } ?: return null
        return Bar(style, color)
    }

    /** Only http(s) URLs with a host may be opened from the page. */
    fun isAllowedUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }
}
