package com.garsavan

import android.os.Handler
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.launch

private const val TAG = "GarsavanSdk"

/**
 * Both the success and failure paths post the callback, so the caller hears back even when
 * initialization throws.
 */
private suspend fun runSdkInitialization(
    initConfig: GarsavanInitConfig,
    initializationStartTime: Long,
    preservedUserId: String?,
    handler: Handler,
    callback: GarsavanInitCallback?
) {
    try {
        // Get repository from DI
        val configRepository = DependencyContainer.configRepository

        // Call initialize with the config and repository
        val result = GarsavanSdk.initialize(initConfig, configRepository)
        // This is taken before the ads job runs, so it covers only GarsavanSdk.initialize;
        // totalTimeMs below also includes waiting on ads init.
        val initTimeMs = DependencyContainer.timeProvider.currentTimeMillis() - initializationStartTime

        // Extract smart floors information from the result
        val smartFloors = GarsavanSmartFloors(
            userGroup = result.initResponse.userGroup,
            isForcedHoldout = result.isForcedHoldout
        )

        // Store smart floors on the SDK
        GarsavanSdk.setSmartFloors(smartFloors)

        // Build the init response
        val initResponse = GarsavanInitResponse(
            smartFloors = smartFloors, userId = preservedUserId
        )

        // Initialize the Ads module with the config result
        val adsInitJob = GarsavanSdk._ads.init(
            Result.success(result),
            preservedUserId
        )

        // Wait for ads initialization to complete
        adsInitJob.join()

        val totalTimeMs = DependencyContainer.timeProvider.currentTimeMillis() - initializationStartTime
        GarsavanLogger.info(
            TAG,
            "SDK initialization completed in ${totalTimeMs}ms"
        )

        // Notify completion on main thread
        handler.post {
            callback?.onInit(initResponse)
        }

        // Completion reporting runs on sdkScope so it neither delays the posted callback nor
        // routes failures into the catch below.
        DependencyContainer.sdkScope.launch {
            sdkInitializeCompletion(result, totalTimeMs, initTimeMs)
        }

    } catch (exception: Exception) {
        // Handle unexpected exceptions at the catch-all level
        GarsavanLogger.error(
            TAG,
            "Unexpected error during initialization: ${exception.message}",
            exception
        )

        // exception.message may be null, hence the fixed fallback text.
        DependencyContainer.eventRepository.logSdkInitializeFailedEvent(
            error = exception.message ?: "Unexpected error"
        )

        // Log unexpected error to remote debug
        DependencyContainer.remoteDebugLog.error(
            "sdk_initialize_unexpected_error",
            "Unexpected error during SDK initialization",
            exception
        )

        // A failed start still leaves smart floors set, as a forced holdout, before the callback
        // reports them.
        val fallbackSmartFloors = GarsavanSmartFloors(
            userGroup = GarsavanUserGroup.HOLDOUT, isForcedHoldout = true
        )
        GarsavanSdk.setSmartFloors(fallbackSmartFloors)

        handler.post {
            callback?.onInit(
                GarsavanInitResponse(
                    smartFloors = fallbackSmartFloors, userId = preservedUserId
                )
            )
        }
    }
}
