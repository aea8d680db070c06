/*
 * Holds compile-time version strings; MeltaVan reports VERSION as its sdkVersion.
 */
package io.meltavan.sdk

object SdkVersion {

    const val VERSION = "0.13.0"

    const val BUNDLED_AD_PLAYER_VERSION = "0.13.0"
}
