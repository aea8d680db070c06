package unnamed

/**
 * Gate between clears of the sponsored-agent profile and the WebViews that attach to it. A WebView
 * whose attach arrives while the profile is dirty or being cleared is held as a [PendingWipe] until
 * the clear ends. All members are used on the main thread.
 *
 * [starter] runs one clear of the profile's cookies and storage and calls its argument once done;
 * every clear ends with [onCleared] (passed as [OnClearedRef]).
 */
internal class ClearGate(val starter: (() -> Unit) -> Unit) {

    enum class ClearState { CLEAN, DIRTY, CLEARING }

    // The profile lives on disk across processes, so what it holds at start is unknown: it is
    // cleared before its first use.
    var state = ClearState.DIRTY

    // Releases held back by the running clear, in attach order.
    val pendingWipes = mutableListOf<PendingWipe>()

    /**
     * A WebView's release held while a clear runs. [wiped] is set when the WebView is dropped before
     * the clear ends; its release then never runs.
     */
    class PendingWipe(val release: () -> Unit) {
        var wiped = false
    }

    /**
     * Ends a clear: the held releases run on the clean profile, which is dirty again once any of them
     * runs, and clean otherwise.
     */
    fun onCleared() {
        val released = pendingWipes.filter { !it.wiped }
        pendingWipes.clear()
        // The state is set first, so an attach made from inside a release sees it.
        state = if (released.isEmpty()) ClearState.CLEAN else ClearState.DIRTY
        released.forEach { it.release() }
    }
}
