/*
 * Captures arguments for a deferred, suspending TokenCollector.collectToken call, so collection
 * can run later; invoke returns that call's result.
 */
package unnamed

import android.content.Context

import io.meltavan.sdk.mediation.MediationAdapter

internal class MediationLoadLambda(
    private val owner: TokenCollector,
    private val name: String,
    private val adapter: MediationAdapter<*>,
    private val context: Context,
    private val params: Map<String, Any>
) {
    suspend operator fun invoke() = owner.collectToken(name, adapter, context, params)
}
