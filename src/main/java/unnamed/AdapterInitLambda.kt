/*
 * Defers a suspending MediationManager.initializeAdapter call; config must be non-null at invoke
 * time or it throws.
 */
package unnamed

import android.content.Context

import io.meltavan.sdk.models.AdapterConfig

internal class AdapterInitLambda(private val context: Context, private val config: AdapterConfig?) {
    suspend operator fun invoke() {
        MediationManager.initializeAdapter(context, config!!)
    }
}
