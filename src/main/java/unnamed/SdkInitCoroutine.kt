/*
 * Runs the SDK's initialization request and applies its response. It captures device data, builds
 * the init request from the shared config, publisher user id, session id and sorted device tokens,
 * then calls the AdClient. On success it hands the parts of the response to the mediation, remote
 * config, generic params, player bundle and pending-show components, records the elapsed time,
 * marks the SDK initialized under a lock and notifies the listener on the main thread. Every
 * failure path goes through SdkInitializer.handleInitFailure: an error result, an unexpected
 * result type, an IOException or another exception. Cancellation is logged and rethrown.
 */
package unnamed

import android.content.Context

import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.MeltaVanInitRequest

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun initSdk(
    context: Context,
    sessionId: String,
    initApi: AdClient,
    startTimeMillis: Long,
    request: MeltaVanInitRequest,
    publicListener: MeltaVanInitListener?,
) {
    try {
        DeviceTokenManager.captureStaticData(context, "initialization")

        // Report InitApi event
        EventReporter.report(Event.InitApi)

        // Build init request using AdRequestBuilder
        val sdkConfig = SdkConfig.instance!!
        val publisherUserId = SdkInitializer.publisherUserId
        val deviceTokenMap = DeviceTokenManager.toSortedJson()
        val initReq =
            AdRequestBuilder.buildInitRequest(
                context,
                sdkConfig,
                publisherUserId,
                sessionId,
                deviceTokenMap,
            )

        // Call init API
        VelocityLogger.info("", "Calling init API...")
        // Plugin tracking is logged only when both the type and the version are set; if either one
        // is missing, the log reports direct SDK usage.
        if (SdkInitializer.pluginType != null && SdkInitializer.pluginVersion != null) {
            VelocityLogger.info(
                "",
                "Init request includes plugin tracking: ${SdkInitializer.pluginType} v${SdkInitializer.pluginVersion}",
            )
        } else {
            VelocityLogger.info("", "Init request: No plugin tracking (direct SDK usage)")
        }

        // A Success result applies the response. An Error result and any other result type both
        // end in handleInitFailure, the latter with a generic INTERNAL_ERROR.
        when (val initResult = initApi.requestInit(initReq)) {
            is AdResult.Success -> {
                val response = initResult.response
                // Initialize mediation
                MediationManager.initializeAll(response.mediationConfig, context)
                // Save config
                RemoteConfig.saveConfig(response.config)
                // The cache sweep is launched on Main in the init scope and is not awaited, so the
                // steps below continue while it runs.
                SdkInitializer.initScope.launch(Dispatchers.Main) {
                    SponsoredAgentCacheSweep.sweep(this)
                }
                // Apply generic params
                SessionGenericParams.setGenericParams(response.genericParams)

                // Initialize player bundle manager
                PlayerBundleManager.init(response.playerConfig, context)

                // Initialize pending show tracker
                PendingShowTracker.initialize(context)

                VelocityLogger.info("", "Init successful - Session ID: $sessionId")
                VelocityLogger.info("", "Init status: ${response.status}")
                VelocityLogger.info("", "Init message: ${response.message}")

                // Report init callback success
                val callbackDuration = System.currentTimeMillis() - startTimeMillis
                // The duration is measured from the start time the caller passes in; for example,
                // a start of 1000 and a current time of 1450 give 450 ms.
                EventReporter.report(Event.InitCallbackSuccess(duration = callbackDuration))

                // The state is written while holding the SdkInitializer lock and before the
                // listener is called, so the success callback runs with the state already
                // INITIALIZED.
                synchronized(SdkInitializer) {
                    SdkInitializer.state = SdkInitializer.InitState.INITIALIZED
                }

                VelocityLogger.info(
                    "",
                    "Velocity Ads SDK initialized with application key: ${request.appKey}",
                )
                // The public listener is called on the main thread, and a null listener is
                // skipped.
                withContext(Dispatchers.Main) {
                    publicListener?.let { InitSuccessNotifier(it).notifySuccess() }
                }
            }

            is AdResult.Error -> {
                val error = initResult.error
                SdkInitializer.handleInitFailure(
                    error = error,
                    errorMsg = "Init failed: $error",
                    startTime = startTimeMillis,
                    listener = publicListener,
                    exception = null,
                )
            }

            else -> {
                val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Unknown initialization error")
                SdkInitializer.handleInitFailure(
                    error = error,
                    errorMsg = "Init failed: $error",
                    startTime = startTimeMillis,
                    listener = publicListener,
                    exception = null,
                )
            }
        }
    } catch (e: IOException) {
        // An IOException thrown by any step in the try block, not only the init call, is reported
        // as NETWORK_ERROR with the exception's message.
        val error = MeltaVanError(MeltaVanErrorCode.NETWORK_ERROR, "Network error during initialization: ${e.message}")
        SdkInitializer.handleInitFailure(
            error = error,
            errorMsg = "Init network error: $error",
            startTime = startTimeMillis,
            listener = publicListener,
            exception = e,
        )
    } catch (e: CancellationException) {
        // Cancellation is caught before the generic Exception branch, so it is not reported as an
        // init failure. Rethrowing it lets the coroutine finish cancelling.
        VelocityLogger.log(
            message = "SDK initialization coroutine was cancelled — the SDK scope was " +
                "reset before initialization completed.",
            level = 2,
            throwable = e,
        )
        throw e
    } catch (e: Exception) {
        // Any other exception becomes INTERNAL_ERROR with the exception's message appended. This
        // includes the NullPointerException thrown when SdkConfig.instance is null.
        val error =
            MeltaVanError(
                MeltaVanErrorCode.INTERNAL_ERROR,
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Initialization error: ")),
            )
        SdkInitializer.handleInitFailure(
            error = error,
            errorMsg = "Exception during init: $error",
            startTime = startTimeMillis,
            listener = publicListener,
            exception = e,
        )
    }
}
