/*
 * Outcome of a mediated ad load: the loaded ad with its adapter name and config, or an error with
 * an optional rejection.
 */
package io.meltavan.sdk.mediation

import io.meltavan.sdk.models.MeltaVanError
import unnamed.LoadConfig

sealed class AdResult {
    data class AdLoaded(
        val ad: Any?,
        val adapterName: String,
        val loadConfig: LoadConfig
    ) : AdResult()

    data class AdFailed(
        val error: String,
        val rejection: MeltaVanError? = null
    ) : AdResult()
}
