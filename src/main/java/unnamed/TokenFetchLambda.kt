/*
 * Defers a suspending adapter.getToken call with captured context and params, returning its result
 * when invoked.
 */
package unnamed

import android.content.Context

import io.meltavan.sdk.mediation.MediationAdapter

class TokenFetchLambda(private val adapter: MediationAdapter<*>, private val context: Context, private val params: Map<String, Any>) {
    suspend operator fun invoke() = adapter.getToken(context, params)
}
