package unnamed

/**
 * The publisher listener and the launch-result callback of the show in progress. The controller
 * keeps it in pendingShowRequest while the surface is up; on dismissal both references are
 * cleared so the finished show keeps nothing alive.
 */
internal class ShowRequestHolder(
    @Volatile var listener: Any?,
    @Volatile var callback: ((Boolean) -> Unit)?,
)
