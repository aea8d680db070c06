package io.meltavan.sdk.fullscreen

import android.content.Intent

/**
 * The one navigation policy of the ad player: classifies a navigation of the player page, its creative
 * frames or a popup, and decides whether it loads in place, opens outside the app's WebView, or is
 * cancelled, and whether it counts as the click of the current tap.
 */
internal object NavigationClickPolicy {

    /** Where a navigation happens. [label] is the wire / log name. */
    enum class Frame(val label: String) {
        MAIN("main"),
        SUB("subframe"),
        NEW_WINDOW("newWindow"),
    }

    /** What happens to a navigation. [label] is the wire / log name. */
    enum class OpenMode(val label: String) {
        IN_PLACE("inPlace"),
        EXTERNAL("external"),
        CANCEL("cancel");

        companion object {
            fun fromLabel(label: String?): OpenMode? = values().firstOrNull { it.label == label }
        }
    }

    /**
     * One navigation as seen by the gate: [msSinceTouch] is the time since the tap that opened the
     * current click window (null: no tap yet), [allowanceSpent] whether that tap already counted a click.
     */
    data class NavigationSignal(
        val frame: Frame,
        val firstLoad: Boolean,
        val url: String,
        val linkActivated: Boolean,
        val msSinceTouch: Long?,
        val allowanceSpent: Boolean,
    )

    /**
     * [counted]: the navigation bills the click of its tap. [reason] is "" for a plain decision, or
     * firstLoad, inPlace, noTap, allowanceSpent, blockedScheme, noScheme.
     */
    data class Decision(
        val open: OpenMode,
        val counted: Boolean,
        val reason: String,
    )

    /** Schemes an ad click may never open; the player reports them (`log` BLOCKED_CLICK_SCHEME) instead. */
    val BLOCKED_CLICK_SCHEMES: Set<String> = setOf(
        "javascript", "vbscript", "file", "content", "data", "blob", "filesystem", "about",
        "chrome", "chrome-extension", "view-source",
    )

    /** Non-http schemes a creative frame may load in place. */
    val IN_PLACE_SCHEMES: Set<String> = setOf("about", "data", "blob")

    private val schemePattern = Regex("^([a-zA-Z][a-zA-Z0-9+.\\-]*):")

    /** Whether [msSinceTouch] lies in the click window; a missing tap never does. */
    fun withinWindow(msSinceTouch: Long?, windowMillis: Long): Boolean =
        msSinceTouch != null && msSinceTouch >= 0L && msSinceTouch <= windowMillis

    /** The lowercased scheme of [url] (leading whitespace ignored), or null when it has none. */
    fun schemeOf(url: String): String? =
        schemePattern.find(url.trimStart())?.groupValues?.get(1)?.lowercase()

    /** The scheme of [url] when an ad click may not open it, else null. */
    fun clickTarget(url: String): String? =
        schemeOf(url)?.takeIf { it in BLOCKED_CLICK_SCHEMES }

    /** The http(s) `browser_fallback_url` of an `intent:` URL, or null. */
    fun fallbackUrl(url: String): String? {
        if (schemeOf(url) != "intent") return null
        val fallback = try {
            Intent.parseUri(url.trim(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
        } catch (e: Exception) {
            null
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val scheme = schemeOf(fallback)
        return fallback.takeIf { scheme == "http" || scheme == "https" }
    }

    /**
     * Sub-frames load in place unless a tap activated them (their first load always does); a tapped
     * sub-frame navigation, and any main-frame or popup navigation, opens outside when it falls in the
     * click window, and counts unless the tap already counted its click. Blocked schemes never open.
     */
    fun decide(signal: NavigationSignal, tapWindowMillis: Long): Decision {
        val scheme = schemeOf(signal.url)
        val tapped = withinWindow(signal.msSinceTouch, tapWindowMillis)
        if (signal.frame == Frame.SUB) {
            if (signal.firstLoad) return Decision(OpenMode.IN_PLACE, false, "firstLoad")
            if (!signal.linkActivated || !tapped) {
                return if (scheme == "http" || scheme == "https" || scheme in IN_PLACE_SCHEMES) {
                    Decision(OpenMode.IN_PLACE, false, "inPlace")
                } else {
                    Decision(OpenMode.CANCEL, false, "")
                }
            }
        }
        if (scheme == null) return Decision(OpenMode.CANCEL, false, "noScheme")
        if (scheme in BLOCKED_CLICK_SCHEMES) return Decision(OpenMode.CANCEL, false, "blockedScheme")
        if (!tapped) return Decision(OpenMode.CANCEL, false, "")
        if (signal.allowanceSpent) return Decision(OpenMode.EXTERNAL, false, "allowanceSpent")
        return Decision(OpenMode.EXTERNAL, true, "")
    }
}
