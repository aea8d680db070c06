package unnamed

/**
 * Process-wide record of the fullscreen content on screen: the render type of the presenter that is
 * showing, or "" when none is.
 */
internal object AdSessionState {
    @Volatile
    @JvmStatic
    var activeContent: String = ""
}
