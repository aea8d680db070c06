package unnamed

/** What the player web view does with one navigation: load it, cancel it, or cancel it and open it outside. */
enum class NavigationAction {
    ALLOW,
    BLOCK,
    OPEN_EXTERNALLY,
}
