package unnamed

/**
 * A network's fullscreen bidder: the loader looks it up by the auction's winning network and
 * has it load that network's creative.
 */
interface Adapter {
    /** Network name the bidder serves, reported with every load and show event. */
    val bidderName: String
}
