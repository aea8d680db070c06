/*
 * Declares the public SDK contract, which MeltaVan fulfils: an init call that reports to a
 * listener, privacy flags and a user id.
 */
package io.meltavan.sdk

import android.content.Context
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanInitRequest

/**
 * Implemented by MeltaVan, which forwards every member to SdkInitializer.
 */
interface MeltaVanSdk {

    val isInitialized: Boolean

    val sdkVersion: String

    fun initSDK(
        context: Context,
        initRequest: MeltaVanInitRequest,
        listener: MeltaVanInitListener,
    )

    fun setConsent(flag: Boolean)

    fun setDoNotSell(flag: Boolean)

    fun setIsChildDirected(flag: Boolean)

    /**
     * userId may be null.
     */
    fun setUserId(userId: String?)
}
