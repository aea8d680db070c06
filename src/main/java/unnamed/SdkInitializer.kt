package unnamed

import android.content.Context
import android.content.pm.PackageManager
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.MeltaVanInitRequest
import io.meltavan.sdk.tools.GsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the SDK's global state and runs initialization. Callers also lock on this object.
 */
internal object SdkInitializer {

    enum class InitState {
        NOT_INITIALIZED,
        IN_PROGRESS,
        INITIALIZED;

        /** True only once init has succeeded. */
        val isInitialized: Boolean get() = this == INITIALIZED

        /** Ads can be loaded: the same as [isInitialized]. */
        val isReady: Boolean get() = this == INITIALIZED
    }

    /**
     * Written under the lock of this object; volatile so the lock-free reads see the latest state.
     */
    @Volatile
    var state: InitState = InitState.NOT_INITIALIZED

    fun state(): InitState = state

    fun currentState(): InitState = state

    val instance: SdkInitializer get() = this

    /** Application context, set by initSDK. */
    @Volatile
    var appContext: Context? = null

    val context: Context? get() = appContext

    /** Client for the init and auction endpoints, created by initSDK. */
    @Volatile
    var client: AdClient? = null

    val bidderService: AdClient? get() = client

    // Plugin and mediation info: a change after init also refreshes SdkConfig.instance, so the
    // next requests and events carry it.
    @Volatile
    var pluginType: String? = null
        set(value) { field = value; refreshSdkConfig() }

    @Volatile
    var pluginVersion: String? = null
        set(value) { field = value; refreshSdkConfig() }

    @Volatile
    var mediationName: String? = null
        set(value) { field = value; refreshSdkConfig() }

    @Volatile
    var mediationAdapterVersion: String? = null
        set(value) { field = value; refreshSdkConfig() }

    @Volatile
    var mediationSdkVersion: String? = null
        set(value) { field = value; refreshSdkConfig() }

    /** The publisher's user id (setUserId); sent as publisherUserId. */
    @Volatile
    var publisherUserId: String? = null

    // Privacy flags; null until the publisher sets them. Read each time a device token is built.
    @Volatile
    var consent: Boolean? = null

    @Volatile
    var doNotSell: Boolean? = null

    @Volatile
    var isChildDirected: Boolean? = null

    /** Scope of the init coroutine. */
    val initScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** General background scope of the SDK. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val nativeAdLoader: VelocityNativeAdLoader by lazy { VelocityNativeAdLoader() }

    // Settings (system property or manifest meta-data) that point the SDK at other servers.
    private const val GATEWAY_URL_SETTING = "io.meltavan.sdk.GATEWAY_URL"
    private const val COLLECTOR_URL_SETTING = "io.meltavan.sdk.COLLECTOR_URL"

    fun initSDK(context: Context, initRequest: MeltaVanInitRequest, listener: MeltaVanInitListener) {
        val startTime: Long
        synchronized(this) {
            when (state) {
                InitState.INITIALIZED -> {
                    VelocityLogger.info("", "SDK already initialized")
                    initScope.launch(Dispatchers.Main) { InitSuccessNotifier(listener).notifySuccess() }
                    return
                }
                InitState.IN_PROGRESS -> {
                    val error = MeltaVanError(MeltaVanErrorCode.SDK_INITIALIZATION_IN_PROGRESS, "SDK initialization already in progress.")
                    initScope.launch(Dispatchers.Main) { InitFailureNotifier(listener, error).invoke(this) }
                    return
                }
                InitState.NOT_INITIALIZED -> state = InitState.IN_PROGRESS
            }
            startTime = System.currentTimeMillis()
        }

        val appCtx = context.applicationContext ?: context
        appContext = appCtx

        // Storage first: the saved remote config and the device id live there.
        PreferenceStore.preferences = appCtx.getSharedPreferences("velocity_sdk_prefs", Context.MODE_PRIVATE)
        AppInfo.packageName = appCtx.packageName

        // Logging, then the holder that attaches a log writer while debugMode is on.
        if (VelocityLogger.listeners.none { it is AndroidLogger }) VelocityLogger.listeners.add(AndroidLogger())
        if (VelocityLogger.listeners.none { it is ThreadGuardedLogger }) VelocityLogger.listeners.add(ThreadGuardedLogger())
        if (RemoteConfig.listeners.isEmpty()) RemoteConfig.listeners.add(ValueHolder())
        restoreRemoteConfig()

        SdkConfig.instance = SdkConfig(
            initRequest.appKey,
            pluginType,
            pluginVersion,
            mediationName,
            mediationAdapterVersion,
            mediationSdkVersion,
        )

        val collectorUrl = urlSetting(appCtx, COLLECTOR_URL_SETTING)
        EventReporter.delegate = if (collectorUrl != null) EventPiperClient(collectorUrl) else EventPiperClient()
        val gatewayUrl = urlSetting(appCtx, GATEWAY_URL_SETTING)
        val adClient = if (gatewayUrl != null) {
            AdClient(gatewayUrl, ClientPool.longClient)
        } else {
            AdClient(okHttpClient = ClientPool.longClient)
        }
        client = adClient
        ConcurrentRegistry.registry["vlcBidder"] = VlcBidder()

        val sessionId = SessionIdGenerator.newSessionId()
        initScope.launch {
            initSdk(appCtx, sessionId, adClient, startTime, initRequest, listener)
        }
    }

    fun handleInitFailure(
        error: MeltaVanError,
        errorMsg: String,
        startTime: Long,
        listener: MeltaVanInitListener?,
        exception: Throwable?,
    ) {
        VelocityLogger.error("", errorMsg, exception)
        EventReporter.report(
            Event.InitCallbackFailed(System.currentTimeMillis() - startTime, error.code, error.message),
        )
        synchronized(this) {
            state = InitState.NOT_INITIALIZED
        }
        if (listener != null) {
            initScope.launch(Dispatchers.Main) { InitFailureNotifier(listener, error).invoke(this) }
        }
    }

    fun setConsent(flag: Boolean) {
        consent = flag
    }

    fun setDoNotSell(flag: Boolean) {
        doNotSell = flag
    }

    fun setIsChildDirected(flag: Boolean) {
        isChildDirected = flag
    }

    fun setUserId(userId: String?) {
        publisherUserId = userId
    }

    /** Rebuilds the config snapshot from the current fields, once init has created it. */
    private fun refreshSdkConfig() {
        val current = SdkConfig.instance ?: return
        SdkConfig.instance = current.copy(
            pluginType = pluginType,
            pluginVersion = pluginVersion,
            mediationName = mediationName,
            mediationAdapterVersion = mediationAdapterVersion,
            mediationSdkVersion = mediationSdkVersion,
        )
    }

    /** Applies the remote config saved by the last successful init, if any. */
    private fun restoreRemoteConfig() {
        val saved = PreferenceStore.getString("velocity_remote_config") ?: return
        try {
            @Suppress("UNCHECKED_CAST")
            val map = GsonProvider.getGson().fromJson(saved, Map::class.java) as? Map<String, Any?>
            if (map != null) RemoteConfig.applyConfig(map)
        } catch (e: Exception) {
            VelocityLogger.error("", "Failed to restore saved remote config: ${e.message}", e)
        }
    }

    /** A system property wins over the manifest meta-data of the same name; null keeps the default. */
    private fun urlSetting(context: Context, key: String): String? {
        System.getProperty(key)?.takeIf { it.isNotBlank() }?.let { return it }
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString(key)
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
