package io.meltavan.sdk.fullscreen

import unnamed.VelocityLogger

/**
 * Opens the web fallback of a cancelled navigation (an `intent:` URL's browser_fallback_url), but only
 * when a tap led to it.
 */
internal object FallbackLauncher {

    enum class Source(val label: String) {
        FRAME("frame"),
    }

    fun launch(url: String, source: Source, tapped: Boolean, opener: (String) -> Boolean): Boolean {
        if (!tapped) {
            VelocityLogger.info(
                "FallbackLauncher",
                "fallback URL of a cancelled ${source.label} navigation without a tap — not opened",
            )
            return false
        }
        VelocityLogger.info("FallbackLauncher", "opening the fallback URL of a cancelled ${source.label} navigation")
        return opener(url)
    }
}
