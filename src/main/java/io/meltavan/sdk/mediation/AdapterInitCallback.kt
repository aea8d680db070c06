package io.meltavan.sdk.mediation

/**
 * Result of a mediation adapter's initialization; exactly one of the two is called.
 */
interface AdapterInitCallback {
    fun onSuccess()

    fun onFailure(error: String)
}
