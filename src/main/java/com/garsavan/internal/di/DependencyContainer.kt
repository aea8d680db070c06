/*
 * Builds and holds the SDK's shared components as one process-wide object, wiring them in a fixed
 * order inside init(). init() sets the application context and endpoint, then storage, session,
 * the events client, device info, the event repository, the remote debug log and analytics. When
 * mediation info is given, it goes on to initializeAdsComponents(), which builds config fetching,
 * mediation startup, ad instances, the fullscreen loaders and the ads facade. Many components get
 * lambdas such as { remoteDebugLog } instead of values, so they read the container's current field
 * each time they run. A second init() call can only add the ads layer on top of analytics.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Central dependency injection container for the Garsavan SDK.
 *
 * This singleton manages the lifecycle of SDK components and ensures single instances
 * are shared across the SDK where needed (e.g., DataStore).
 */
internal object DependencyContainer {

    private const val TAG = "DependencyContainer"

    // System property to force-enable the remote debug log regardless of user sampling.
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE = "debug.garsavan.remote_log_force"

    // Percentage of users that get the remote debug logger enabled by sampling.
    private const val REMOTE_DEBUG_SAMPLE_PERCENT = 1

    /**
     * Chooses the debug logger for this user. It returns a real logger when UserSampler picks the
     * internal user ID at REMOTE_DEBUG_SAMPLE_PERCENT or the force property is set, and Noop
     * otherwise. Any exception from sampling, environment lookup or construction also yields Noop,
     * so init() goes on. It reads eventRepository directly, so it must run after that field is
     * assigned, as init() does.
     */
    private fun createRemoteDebugLog(appId: String, internalUserId: String): RemoteDebugLog {
        return try {
            val sampled = UserSampler.isSampled(internalUserId, REMOTE_DEBUG_SAMPLE_PERCENT)
            // The property is read only when sampling did not pick the user. String.toBoolean() is
            // true only for "true" in any letter case, so a missing or different value leaves
            // forced false.
            val forced = !sampled && AndroidHandler.getAndroidSystemProperty(PROPERTY_REMOTE_DEBUG_LOG_FORCE)
                .toBoolean()

            if (forced && !sampled) {
                GarsavanLogger.warn(
                    tag = TAG,
                    msg = "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE"
                )
            }

            if (!sampled && !forced) {
                RemoteDebugLog.Noop
            } else {
                // The environment resolved from appId supplies the dataset and token that the log
                // client sends with.
                val env = ProdOrDevEnvironment.resolve(appId)
                // isHoldoutProvider checks isInitialized because configRepository is assigned only
                // by initializeAdsComponents(). In analytics-only mode it yields null instead of
                // throwing UninitializedPropertyAccessException.
                RemoteDebugLogImpl(
                    scope = sdkScope,
                    axiomClient = AxiomDebugLogClient(
                        axiomUrl = "https://eu-central-1.aws.edge.axiom.co",
                        dataset = env.axiomDataset,
                        token = env.axiomToken,
                    ),
                    eventRepository = eventRepository,
                    appId = appId,
                    internalUserId = internalUserId,
                    sdkVersion = "2.5.0",
                    isHoldoutProvider = {
                        if (::configRepository.isInitialized) configRepository.isHoldout else null
                    },
                    elapsedTimeProvider = { timeProvider.currentTimeMillis() },
                )
            }
        } catch (e: Exception) {
            // Fall back to no-op rather than crash SDK init.
            GarsavanLogger.warn(
                tag = TAG,
                msg = "remoteDebugLog init failed; using Noop",
                throwable = e,
            )
            RemoteDebugLog.Noop
        }
    }

    /**
     * Each scope has a SupervisorJob, so a failing child coroutine does not cancel its siblings.
     * Ad work on adsScope and SDK work on sdkScope are kept apart.
     */
    val sdkScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())
    val adsScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    // Base config
    lateinit var context: Context
        private set
    /**
     * Set in init() from the production environment for the config's appId. Both API clients use
     * it as their base URL.
     */
    lateinit var baseEndpoint: String
        private set

    /**
     * Kotlin lazy is synchronized by default, so every caller gets the same SystemTimeProvider.
     */
    val timeProvider: TimeProvider by lazy {
        SystemTimeProvider()
    }
    /**
     * ProcessLifecycleOwner.get() runs on first access. init() triggers that access while building
     * eventsApiClient.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }

    lateinit var connectivityMonitor: ConnectivityMonitor
        private set
    // Read through providers so API clients always see the instance assigned in init().
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        private set
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var eventsApiClient: EventsApiClient
        private set
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    lateinit var eventRepository: EventRepository
        private set

    lateinit var analytics: GarsavanAnalytics

    lateinit var configApiClient: ConfigApiClient
        private set
    lateinit var configRepository: ConfigRepository
        private set

    lateinit var garsavanAds: GarsavanAdsInternal

    // AppLovin-specific implementation for Garsavan integration
    lateinit var applovinFunctions: GarsavanApplovinFunctions
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set
    /**
     * AppLovinSdk.getInstance is deferred until the lambda runs, so it reads context only after
     * init() has assigned it. Invoking it earlier would throw for the unset lateinit.
     */
    private val applovinSdkProvider: () -> AppLovinSdk = { AppLovinSdk.getInstance(context) }
    /**
     * Built on first use. For MAX mediation this same instance becomes mediationInitializer.
     */
    val applovinInitializer: ApplovinInitializer by lazy { ApplovinInitializer(applovinSdkProvider) { context } }
    val uniqueIdGenerator by lazy { UniqueIdGenerator() }

    lateinit var mediationInitializer: MediationInitializer
        private set

    /**
     * Set only by the first init(). Later calls compare their config to it with equals and keep
     * it.
     */
    private var storedConfig: GarsavanInitConfig? = null
    private var isInitialized: Boolean = false
    private var isAdsInitialized: Boolean = false

    /**
     * Null until init() has stored a config.
     */
    val internalUserId: String?
        get() = storedConfig?.internalUserId

    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        private set

    val privacySettings by lazy { PrivacySettings() }
    /**
     * Public and settable. init() installs the tracker-based provider only when this is still
     * null, so a provider set before init() is kept.
     */
    var currentActivityProvider: (() -> Activity?)? = null

    /**
     * Tracks the currently resumed activity. Registered in init().
     */
    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        // The newest resumed activity replaces the tracked one.
        override fun onActivityResumed(activity: Activity) {
            trackedActivityRef = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Uses an identity check so a late pause cannot clear a newer activity. For example,
            // if B resumes and then A's pause arrives, B stays tracked.
            if (trackedActivityRef?.get() === activity) trackedActivityRef = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    /**
     * A weak reference keeps the container from holding a finished activity in memory.
     */
    private var trackedActivityRef: WeakReference<Activity>? = null
    private var unitySdkVersion: String? = null

    /**
     * Synchronized, so concurrent calls run one at a time and the later one sees isInitialized.
     * The remaining state fields are only written under this lock.
     */
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String? = null,
    ) {
        // Idempotent init: the public API is a singleton (GarsavanAnalytics + GarsavanAds share the
        // same backing container). A second init call is legitimate if the consumer both
        // initializes analytics and requests ads — mediationInfo non-null signals the ads path.
        if (isInitialized) {
            // A later call with a different config only logs an error. The original config keeps
            // governing every component.
            if (storedConfig != config) {
                GarsavanLogger.error(
                    tag = TAG,
                    msg = "init called with a different GarsavanInitConfig than the original; keeping the original config",
                )
            }

            val cachedConfig = storedConfig
            // The upgrade uses cachedConfig, not the config passed now, so apiKey and appId stay
            // those of the first call. Once ads are initialized, further calls with mediation info
            // do nothing, including calls with a different mediation type.
            if (mediationInfo != null && !isAdsInitialized && cachedConfig != null) {
                GarsavanLogger.info(tag = TAG, msg = "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(cachedConfig, mediationInfo)
                isAdsInitialized = true
            }
            return
        }

        storedConfig = config
        this.unitySdkVersion = unitySdkVersion

        GarsavanLogger.info(
            tag = TAG,
            msg = if (unitySdkVersion != null) {
                "Garsavan SDK: native v2.5.0, unity v$unitySdkVersion"
            } else {
                "Garsavan SDK: v2.5.0"
            },
        )

        // The application context is stored so the container never holds a passed-in Activity.
        this.context = context.applicationContext
        baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)

        // Track the foreground Activity.
        runCatching {
            (context.applicationContext as? Application)?.let { app ->
                app.unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                // Unregistering first prevents duplicate callbacks when a previous init()
                // registered the tracker but failed before setting isInitialized and is now
                // retried.
                app.registerActivityLifecycleCallbacks(foregroundActivityTracker)
                // When init() is called from an Activity, that Activity is tracked right away,
                // because its onActivityResumed may already have passed.
                if (context is Activity) trackedActivityRef = WeakReference(context)
                if (currentActivityProvider == null) {
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        }.onFailure { e ->
            GarsavanLogger.warn(
                tag = TAG,
                msg = "Failed to register ActivityLifecycleCallbacks: ${e.message}",
                throwable = e,
            )
        }

        // Built from the stored application context. The ads loading strategy and configRepository
        // query it for online state.
        connectivityMonitor = ConnectivityMonitor(this.context)

        // If the DataStore-backed storage fails, an in-memory store is used instead. Its data does
        // not survive a process restart.
        storage = try {
            LocalStorageImpl(context = context)
        } catch (e: Exception) {
            GarsavanLogger.error(
                tag = TAG,
                msg = "DataStore init failed, falling back to in-memory storage",
                throwable = e,
            )
            InMemoryLocalStorage()
        }

        // The fallback SessionManager gets its own new in-memory storage, separate from storage
        // above.
        sessionManager = try {
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(
                tag = TAG,
                msg = "SessionManager init failed, falling back to defaults",
                throwable = e,
            )
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }
        // remoteDebugLogProvider reads the field each time it is called. At this point the field
        // is still Noop; it is replaced further down.
        eventsApiClient = EventsApiClient(
            sdkScope,
            config.apiKey,
            baseEndpoint,
            timeProvider,
            applicationLifecycleObserver,
            storage = storage,
            connectivityMonitor = connectivityMonitor,
            appId = config.appId,
            sdkVersion = "2.5.0",
            internalUserId = config.internalUserId,
            remoteDebugLogProvider = { remoteDebugLog },
        )

        // The GAID lookup is wrapped in a caching provider that works on sdkScope.
        val gaidProvider = CachedGaidProvider(
            delegate = DefaultGaidProvider(context),
            scope = sdkScope,
        )
        deviceInfoProvider = DeviceInfoProvider(
            context,
            sessionManager,
            gaidProvider,
            unitySdkVersion = unitySdkVersion,
        )

        eventRepository = EventRepository(
            eventsApiClient,
            config.appId,
            timeProvider,
            config.internalUserId,
            sdkVersion = "2.5.0",
            deviceInfoProvider,
            uniqueIdGenerator,
        )

        // Assigned only after eventRepository exists, because createRemoteDebugLog passes
        // eventRepository to the real logger.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // A null mediationInfo means analytics only: isInitialized becomes true while
        // isAdsInitialized stays false, and the ads lateinit fields stay unassigned. A later
        // init() with mediation info takes the upgrade branch.
        val mediationInfo = mediationInfo ?: run {
            // Analytics-only mode
            isInitialized = true
            return
        }

        // If ad setup throws, isInitialized stays false, so the next init() call runs the whole
        // sequence again.
        initializeAdsComponents(config, mediationInfo)

        isAdsInitialized = true
        isInitialized = true
    }

    /**
     * Builds the ads layer in dependency order. It needs storage, deviceInfoProvider,
     * eventRepository, connectivityMonitor and baseEndpoint from init(). Several lambdas here
     * refer to fields assigned later in this method; that works only because they run after this
     * method returns.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        mediationType = mediationInfo.mediationType

        val mediatorName = mediationInfo.mediationType.mediatorName

        configApiClient = ConfigApiClient(
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = baseEndpoint,
            getRemoteDebugLog = { remoteDebugLog },
        )

        // The config cache shares the SDK's storage and is tied to this internal user ID.
        val configCache = ConfigCache(
            storage,
            timeProvider,
            internalUserId = config.internalUserId,
        )

        // The last three unnamed lambdas supply fresh unique IDs and the current debug logger on
        // each call. Connectivity is read through a method reference to the monitor.
        configRepository = ConfigRepositoryImpl(
            configApiClient,
            configCache,
            mediationType = mediationInfo.mediationType,
            internalUserId = config.internalUserId,
            sdkVersion = "2.5.0",
            unitySdkVersion = unitySdkVersion,
            timezone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider,
            deviceInfoProvider,
            connectivityProvider = connectivityMonitor::isOnline,
            { uniqueIdGenerator() },
            { remoteDebugLog },
        )

        // getCountryCode refers to mediationInitializer, which is assigned below. The lambda
        // therefore must not be invoked during construction.
        val applovinReviewReporter = AppLovinAdReviewReporter(
            eventRepository = eventRepository,
            scope = adsScope,
            getIsHoldout = { configRepository.isHoldout },
            getInitOutcome = { configRepository.initOutcome },
            getCountryCode = { mediationInitializer.getCountryCode() },
        )

        // The outer lambda re-reads currentActivityProvider on every call, so a provider replaced
        // after init() still takes effect.
        applovinFunctions = ApplovinFunctions(
            context,
            applovinSdkProvider,
            mediationInfo,
            currentActivityProvider = { currentActivityProvider?.invoke() },
            adReviewReporter = applovinReviewReporter,
        )

        // Consent is read from the snapshot provider each time the reference is invoked.
        val consentSnapshotProvider =
            ConsentSnapshotProvider(mediationInfo.mediationType, context, privacySettings)::snapshot

        // As an expression, this when must cover every value of the mediation type enum. MAX
        // reuses the lazy applovinInitializer.
        mediationInitializer = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            // The device country falls back to an empty string when deviceInfoProvider has none.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInitializer(
                activity = context,
                getDeviceCountryCode = { deviceInfoProvider.country ?: "" },
                getRemoteDebugLog = { remoteDebugLog },
            )
        }

        // Country codes the ad instances learn are pushed back through
        // mediationInitializer.updateCountryCode.
        val adInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            updateCountryCode = { mediationInitializer.updateCountryCode(it) },
            configRepository = configRepository,
            adReviewReporter = applovinReviewReporter,
            consentInfoProvider = consentSnapshotProvider,
            getRemoteDebugLog = { remoteDebugLog },
        )

        // The interstitial and rewarded loaders share this one adapter. Its continuous loading
        // strategy runs on adsScope and consults connectivity and config.
        fullscreenAdapter = FullscreenAdapterImpl(
            adsScope,
            configRepository,
            adInstanceManager,
            ContinuousLoadingStrategy(
                adsScope,
                adInstanceManager,
                configRepository = configRepository,
                connectivityMonitor = connectivityMonitor,
            ),
        )

        // The interstitial loader differs from the rewarded one only by its format type.
        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            adapter = fullscreenAdapter,
            GarsavanAdFormatType.INTER,
            getCountryCode = { mediationInitializer.getCountryCode() },
            mediatorName = mediatorName,
            configRepository = configRepository,
            consentInfoProvider = consentSnapshotProvider,
        )

        // The rewarded loader uses the same adapter, scope and consent snapshot as the
        // interstitial one.
        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            adapter = fullscreenAdapter,
            GarsavanAdFormatType.REWARD,
            getCountryCode = { mediationInitializer.getCountryCode() },
            mediatorName = mediatorName,
            configRepository = configRepository,
            consentInfoProvider = consentSnapshotProvider,
        )

        // The facade is built last because it takes every ads component created above.
        garsavanAds = GarsavanAdsImpl(
            context = context,
            applovinFunctions = applovinFunctions,
            scope = adsScope,
            eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
            applovinAdReviewReporter = applovinReviewReporter,
            consentInfoProvider = consentSnapshotProvider,
        )
    }
}
