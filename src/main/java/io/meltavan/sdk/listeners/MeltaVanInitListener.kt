package io.meltavan.sdk.listeners

import io.meltavan.sdk.models.MeltaVanError

/**
 * Listener for the result of MeltaVan.initSDK. Both callbacks run on the main thread.
 */
interface MeltaVanInitListener {

    /**
     * Called once the SDK is initialized and ads can be loaded.
     */
    fun onInitSuccess()

    /**
     * Called when initialization failed.
     *
     * @param error The [MeltaVanError] describing the failure.
     */
    fun onInitFailure(error: MeltaVanError)
}
