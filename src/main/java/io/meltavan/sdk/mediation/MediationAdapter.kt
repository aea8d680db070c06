package io.meltavan.sdk.mediation

import android.content.Context

/**
 * A mediation network adapter. Classes named in the mediation config's adapters are created by
 * reflection through a no-argument constructor, so every adapter needs one.
 *
 * @param T The type of ad the adapter loads from a payload.
 */
interface MediationAdapter<T> {

    /** Network name used in logs and events. */
    val adapterName: String

    /**
     * Initializes the network SDK with the adapter's initParams from the mediation config.
     * [onComplete] is called once: (true, null) on success, (false, message) on failure.
     */
    fun initialize(context: Context, params: Map<String, Any?>, onComplete: (Boolean, String?) -> Unit)

    /** Returns the network's bidding token, or null when none is available. */
    suspend fun getToken(context: Context, params: Map<String, Any>): String?

    /** Loads a native ad from the network's ad payload in the auction response. */
    fun loadNativeAdFromPayload(context: Context, payload: String): AdPayloadResult<T>

    /** Releases the adapter's resources. */
    fun destroy()
}
