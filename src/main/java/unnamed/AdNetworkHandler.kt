/*
 * Pairs a load configuration with an adapter name and holds no behavior.
 */
package unnamed

internal class AdNetworkHandler(val loadConfig: LoadConfig, val adapterName: String) {
    companion object
}
