/*
 * Holds the app key plus optional plugin and mediation identifiers.
 */
package unnamed

data class SdkConfig(
    val appKey: String,
    val pluginType: String?,
    val pluginVersion: String?,
    val mediationName: String? = null,
    val mediationAdapterVersion: String? = null,
    val mediationSdkVersion: String? = null
) {
    companion object {
        /**
         * Volatile makes a config set on one thread visible to readers on other threads; it is
         * null until assigned.
         */
        @Volatile
        var instance: SdkConfig? = null
    }
}
