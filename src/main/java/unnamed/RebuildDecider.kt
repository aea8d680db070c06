package unnamed

/**
 * Why a banner player is rebuilt once after a failure; [Reason.label] is the reason carried in
 * the rebuilt player's `PlayerBoot.RebuiltAfter`.
 */
internal object RebuildDecider {

    enum class Reason(val label: String) {
        /** The WebView's renderer process went away. */
        RENDERER_PROCESS_GONE("renderer_process_gone"),

        /** The player page never started loading. */
        PAGE_NEVER_STARTED("page_never_started"),
    }
}
