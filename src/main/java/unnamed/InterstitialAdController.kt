/*
 * Adapts the shared FullscreenAd flow to interstitial ads by supplying the listener notifications,
 * the request body, the default load config and the show-session hooks. Most publisher callbacks
 * are posted through callbackDispatcher, but onLoadFailed calls the listener directly. A single
 * process-wide slot, PendingAdHolder.pendingRef, controls showing. presentSession claims the slot
 * with compareAndSet(null, handler), and releaseSession clears it only while it still holds that
 * same handler. Impressions reported by SessionHost increment AdUnitCounter, which later
 * controllers for the same ad unit read into their adUnitDepth.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.fullscreen.FullscreenAd
import io.meltavan.sdk.fullscreen.FullscreenAdPresenter
import io.meltavan.sdk.fullscreen.OmidSessionState
import io.meltavan.sdk.fullscreen.RenderDiagnostic
import io.meltavan.sdk.listeners.VelocityInterstitialAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityInterstitialAd

/**
 * Бизнес-логика полноэкранной рекламы (interstitial): загрузка креатива, сессия
 * показа и события для колбэков издателя.
 *
 * [FullscreenAd] содержит общую логику; этот класс параметризует её хуками:
 * фабрикой загрузчика и способом презентации surface.
 */
internal class InterstitialAdController(
  private val ad: VelocityInterstitialAd,
  private val callbackDispatcher: CallbackDispatcher = CallbackDispatcher(),
  loaderFactory: () -> FullscreenAdLoader = { createLoader(ad) },
  presentSurface: (Context, (Boolean) -> Unit) -> Boolean = ::showSurface,
  nowMillis: () -> Long = System::currentTimeMillis,
  expirationMillis: Long = 1_800_000L,
) : FullscreenAd(
  loaderFactory,
  presentSurface,
  nowMillis,
  expirationMillis,
) {
  private val logTag: String = "InterstitialAdController"

  // AdUnitCounter is read only once, when the controller is built, so impressions counted
  // afterwards do not change this controller's depth.
  private val defaultLoadConfig: LoadConfig =
    LoadConfig(
      adFormat = AdFormat.Interstitial,
      adUnitId = ad.adRequest.adUnitId,
      adUnitDepth = AdUnitCounter.getCount(ad.adRequest.adUnitId),
    )

  override fun logTag(): String = logTag

  override fun notifyLoadError(
    listener: Any?,
    error: MeltaVanError,
  ) {
    // Posted to the main thread, unlike onLoadFailed, which calls the listener on the
    // caller's thread.
    (listener as VelocityInterstitialAdListener?)?.let { current ->
      callbackDispatcher.post(InterstitialLoadFailRunnable(ad, current, ad, error))
    }
  }

  override fun onLoadFailed(
    listener: Any?,
    error: MeltaVanError,
  ) {
    // Колбэк издателя не должен ронять SDK.
    try {
      (listener as VelocityInterstitialAdListener?)?.onAdFailedToLoad(ad, error)
    } catch (e: Throwable) {
      VelocityLogger.log(
        message = "Publisher callback 'onAdFailedToLoad' threw an exception",
        line = 56,
        throwable = e,
      )
    }
  }

  // Reads the listener property inherited from the base class rather than a parameter, so the
  // listener set at the time of the call receives the event.
  override fun onLoaded() {
    (listener as VelocityInterstitialAdListener?)?.let { current ->
      callbackDispatcher.post(InterstitialLoadedRunnable(ad, current, ad))
    }
  }

  override fun defaultConfig(): LoadConfig = defaultLoadConfig

  override fun adUnitIdBlank(): Boolean = ad.adRequest.adUnitId.isBlank()

  // The compareAndSet clears the slot only if it still holds this exact handler. Releasing a stale
  // session therefore cannot free a slot that a newer session owns. Hosts that are not a
  // FullscreenAdHandler are ignored.
  override fun releaseSession(host: FullscreenAd.ShowSession) {
    val handler = host as? FullscreenAdHandler
    if (handler != null) {
      if (PendingAdHolder.pendingRef.compareAndSet(handler, null)) {
        PendingAdHolder.pending = null
      }
    }
  }

  override fun createRequest(
    context: Context,
    sdkConfig: SdkConfig,
    userId: String?,
    sessionId: String,
    deviceToken: String?,
  ): AdRequestBody {
    val adRequest = ad.adRequest
    // adUnitDepth falls back to 1 when the counter gave no value. For example, if getCount
    // returned null for this unit, the request is sent with depth 1.
    return AdRequestBody(
      appKey = sdkConfig.appKey,
      userId = userId,
      sessionId = sessionId,
      additionalContext = adRequest.additionalContext,
      adUnitId = adRequest.adUnitId,
      adUnitDepth = defaultLoadConfig.adUnitDepth ?: 1,
      adFormat = AdFormat.Interstitial,
      metadata = AdRequestBuilder.buildRequestMetadata(context, sdkConfig, deviceToken),
    )
  }

  override fun presentSession(host: FullscreenAd.ShowSession): Boolean {
    val handler = host as? FullscreenAdHandler
    if (handler == null) {
      VelocityLogger.log(
        tag = logTag,
        message = "SessionHost type mismatch in beginShowSession",
        line = 65,
      )
      return false
    }
    // Одновременно может показываться только одна полноэкранная сессия.
    if (!PendingAdHolder.pendingRef.compareAndSet(null, handler)) {
      return false
    }
    PendingAdHolder.pending = null
    return true
  }

  override fun createSession(
    bidder: Adapter,
    creative: AdResponse,
  ): FullscreenAd.ShowSession =
    SessionHost(creative, bidder.bidderName)

  override fun notifyShowError(error: MeltaVanError) {
    (listener as VelocityInterstitialAdListener?)?.let { current ->
      callbackDispatcher.post(InterstitialShowFailRunnable(ad, current, ad, error))
    }
  }

  // Pairs the chosen creative with the bidder's name. Each callback looks up the outer
  // controller's listener when it fires, and skips posting if that listener is null.
  inner class SessionHost(
    private val creative: AdResponse,
    override val networkName: String,
  ) : FullscreenAd.ShowSession() {
    override fun response(): AdResponse = creative

    override fun onShown() {
      (listener as VelocityInterstitialAdListener?)?.let { current ->
        callbackDispatcher.post(InterstitialShownRunnable(ad, current, ad))
      }
    }

    override fun onPresent() {
      (listener as VelocityInterstitialAdListener?)?.let { current ->
        callbackDispatcher.post(InterstitialClickRunnable(ad, current, ad))
      }
    }

    override fun onDismiss() {
      (listener as VelocityInterstitialAdListener?)?.let { current ->
        callbackDispatcher.post(InterstitialDismissRunnable(ad, current, ad))
      }
    }

    override fun reportImpression(
      omidSessionState: OmidSessionState,
      auxInfo: RenderDiagnostic?,
    ) {
      // Falls back to defaultConfig when the base class holds no config. As a result, the
      // impression event and the counter always use the same ad unit.
      val loadConfig =
        this@InterstitialAdController.config ?: this@InterstitialAdController.defaultConfig()
      EventReporter.report(
        AdEventFactory.createLoadEvent(
          eventType = EventType.Impression,
          loadConfig = loadConfig,
          networkName = networkName,
          omidSessionState = omidSessionState,
          extraData = AdEventFactory.buildExtras(renderDiagnostic = auxInfo),
        ),
      )
      val adUnitId = loadConfig.adUnitId
      // The counter is bumped only for a known ad unit. For example, a count of 2 becomes 3, and
      // the next controller built for that unit uses it as its depth.
      if (adUnitId != null) {
        AdUnitCounter.increment(adUnitId)
      }
      (listener as VelocityInterstitialAdListener?)?.let { current ->
        callbackDispatcher.post(InterstitialImpressionRunnable(ad, current, ad))
      }
    }

    override fun grantReward() {
      // Для interstitial дополнительных действий не требуется.
    }
  }

  companion object {
    /**
     * The default loaderFactory calls this on each invocation, passing the ad's VAST tag URL to
     * createSource.
     */
    private fun createLoader(ad: VelocityInterstitialAd): FullscreenAdLoader = MediaSourceFactory.createSource(ad.adRequest.vastTagUrl)

    /**
     * Serves as the default presentSurface. It forwards onDropped unchanged and returns whatever
     * showWithDefaults reports.
     */
    private fun showSurface(
      context: Context,
      onDropped: (Boolean) -> Unit,
    ): Boolean =
      FullscreenAdPresenter().showWithDefaults(
        context = context,
        onDropped = onDropped,
      )
  }
}
