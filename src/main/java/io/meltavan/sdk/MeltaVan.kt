/*
 * Public singleton entry point that implements MeltaVanSdk by forwarding each method and the
 * initialization flag straight to SdkInitializer, adding no checks of its own, while the version
 * string comes from SdkVersion.
 */
package io.meltavan.sdk

import android.content.Context
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanInitRequest
import unnamed.SdkInitializer

object MeltaVan : MeltaVanSdk {

    private val core = SdkInitializer

    /**
     * Not cached here; each read asks core for its current state.
     */
    override val isInitialized: Boolean
        get() = core.state().isInitialized

    override val sdkVersion: String
        get() = SdkVersion.VERSION

    override fun initSDK(
        context: Context,
        initRequest: MeltaVanInitRequest,
        listener: MeltaVanInitListener,
    ) {
        core.initSDK(context, initRequest, listener)
    }

    override fun setConsent(flag: Boolean) {
        core.setConsent(flag)
    }

    override fun setDoNotSell(flag: Boolean) {
        core.setDoNotSell(flag)
    }

    override fun setIsChildDirected(flag: Boolean) {
        core.setIsChildDirected(flag)
    }

    override fun setUserId(userId: String?) {
        core.setUserId(userId)
    }
}
