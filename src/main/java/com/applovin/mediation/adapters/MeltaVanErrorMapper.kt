/*
 * Holds one stateless mapping that the banner handler uses whenever MeltaVan reports a load or
 * show failure, so MAX sees a MAX error class instead of a MeltaVan one.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.MaxAdapterError

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode

/**
 * Maps MeltaVan errors to MAX adapter errors. The MeltaVan code and message travel along as the
 * third-party error.
 */
object MeltaVanErrorMapper {

    fun toMaxAdapterError(error: MeltaVanError): MaxAdapterError {
        // For example, NO_FILL becomes MaxAdapterError.NO_FILL. Any code not listed below becomes
        // INTERNAL_ERROR.
        val maxError = when (error.code) {
            MeltaVanErrorCode.NO_FILL -> MaxAdapterError.NO_FILL
            MeltaVanErrorCode.NETWORK_ERROR -> MaxAdapterError.NO_CONNECTION
            MeltaVanErrorCode.SDK_NOT_INITIALIZED -> MaxAdapterError.NOT_INITIALIZED
            MeltaVanErrorCode.INVALID_APP_KEY,
            MeltaVanErrorCode.INVALID_AD_UNIT_ID -> MaxAdapterError.INVALID_CONFIGURATION
            // Both codes describe the ad object's own state, so they map to a load-state error
            // rather than a configuration error.
            MeltaVanErrorCode.LOAD_ALREADY_IN_PROGRESS,
            MeltaVanErrorCode.AD_ALREADY_LOADED -> MaxAdapterError.INVALID_LOAD_STATE
            else -> MaxAdapterError.INTERNAL_ERROR
        }
        return MaxAdapterError(maxError, error.code, error.message)
    }
}
