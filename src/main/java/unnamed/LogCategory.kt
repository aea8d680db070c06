package unnamed

/** Area a log call comes from; its [tag] is the log tag of calls that give no tag of their own. */
enum class LogCategory(val tag: String) {
    /** Mediation adapters: their creation and initialization. */
    ADAPTER("Adapter"),
}
