package unnamed

/**
 * Screen orientation a fullscreen creative asks for: FullscreenAdActivity maps Portrait and Landscape
 * to the sensor variants and Any to unspecified.
 */
enum class Orientation {
    Portrait,
    Landscape,
    Any,
}
