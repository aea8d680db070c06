package unnamed

import android.content.Context
import io.meltavan.sdk.fullscreen.FullscreenAd
import io.meltavan.sdk.fullscreen.FullscreenAdPresenter
import io.meltavan.sdk.fullscreen.FullscreenConfig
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
class InterstitialAdController(
  private val ad: VelocityInterstitialAd,
  private val callbackDispatcher: CallbackDispatcher = CallbackDispatcher(),
  loaderFactory: () -> FullscreenAdLoader = { createLoader(ad) },
  presentSurface: (Context, (Boolean) -> Unit) -> Boolean = ::showSurface,
  nowMillis: () -> Long = System::currentTimeMillis,
  expirationMillis: Long = 1_800_000L,
) : FullscreenAd<VelocityInterstitialAdListener>(
  loaderFactory,
  presentSurface,
  nowMillis,
  expirationMillis,
) {
  override val logTag: String = "InterstitialAdController"

  // Built once at construction, so the depth here does not change with the impression counts made
  // later.
  private val sessionAdKey: AdKey =
    AdKey(
      format = AdFormat.Interstitial,
      adUnitId = ad.adRequest.adUnitId,
      adUnitDepth = AdUnitDepthCalculator.calculate(ad.adRequest.adUnitId),
    )

  override fun notifyLoadError(
    newListener: VelocityInterstitialAdListener,
    error: MeltaVanError,
  ) {
    // Posted to the main thread, unlike notifyLoadErrorSync, which calls the listener on the
    // caller's thread.
    MainThread.handler.post { newListener.onAdFailedToLoad(ad, error) }
  }

  override fun notifyLoadErrorSync(
    newListener: VelocityInterstitialAdListener,
    error: MeltaVanError,
  ) {
    // Колбэк издателя не должен ронять SDK.
    try {
      newListener.onAdFailedToLoad(ad, error)
    } catch (e: Throwable) {
      VelocityLogger.log(
        message = "Publisher callback 'onAdFailedToLoad' threw an exception",
        line = 56,
        throwable = e,
      )
    }
  }

  override fun notifyLoaded() {
    // The listener is read now, so the posted callback goes to whichever listener was set when the
    // load finished.
    listener?.let { current ->
      MainThread.handler.post { current.onAdLoaded(ad) }
    }
  }

  override fun buildSessionAdKey(): AdKey = sessionAdKey

  // Empty and whitespace-only ids both count as invalid.
  override fun isAdRequestInvalid(): Boolean = ad.adRequest.adUnitId.isBlank()

  override fun endShowSession(host: FullscreenAd<VelocityInterstitialAdListener>.SessionHost) {
    val handler = host as? FullscreenAdHandler
    if (handler != null) {
      // Clears the slot only if this host still owns it, so a late end from an older session
      // cannot free or reset a newer one.
      if (FullscreenSessionGuard.activeHost.compareAndSet(handler, null)) {
        FullscreenSessionGuard.sessionState = null
      }
    }
  }

  override fun buildAdRequest(
    context: Context,
    sdkConfig: SdkConfig,
    userId: String?,
    sessionId: String,
    advertisingId: String?,
  ): AdRequestBody {
    val adRequest = ad.adRequest
    return AdRequestBody(
      appKey = sdkConfig.appKey,
      userId = userId,
      sessionId = sessionId,
      additionalContext = adRequest.additionalContext,
      adUnitId = adRequest.adUnitId,
      format = AdFormat.Interstitial,
      device = DeviceInfoCollector.collect(context, sdkConfig, advertisingId),
    )
  }

  override fun beginShowSession(host: FullscreenAd<VelocityInterstitialAdListener>.SessionHost): Boolean {
    val handler = host as? FullscreenAdHandler
    // A host of another type is refused without taking the slot, so no session is left holding it.
    if (handler == null) {
      VelocityLogger.log(
        tag = logTag,
        message = "SessionHost type mismatch in beginShowSession",
        line = 65,
      )
      return false
    }
    // Одновременно может показываться только одна полноэкранная сессия.
    if (!FullscreenSessionGuard.activeHost.compareAndSet(null, handler)) {
      return false
    }
    // Session state is reset only after the slot is won, so leftovers from the previous session
    // never carry over and a losing caller touches nothing.
    FullscreenSessionGuard.sessionState = null
    return true
  }

  override fun createSessionHost(
    adapter: FullscreenAdAdapter,
    creative: AdResponse,
  ): FullscreenAd<VelocityInterstitialAdListener>.SessionHost =
    SessionHost(creative, (adapter as MediationFullscreenAdapter).networkName)

  override fun notifyShowError(error: MeltaVanError) {
    listener?.let { current ->
      MainThread.handler.post { current.onAdFailedToShow(ad, error) }
    }
  }

  inner class SessionHost(
    private val creative: AdResponse,
    private val networkName: String,
  ) : FullscreenAd<VelocityInterstitialAdListener>.SessionHost(), FullscreenAdHandler {
    override fun getSession(): AdResponse = creative

    override fun getNetworkName(): String = networkName

    override fun onShown() {
      listener?.let { current ->
        MainThread.handler.post { current.onAdShowed(ad) }
      }
    }

    override fun onPresent() {
      listener?.let { current ->
        MainThread.handler.post { current.onAdClicked(ad) }
      }
    }

    override fun onDismiss() {
      listener?.let { current ->
        MainThread.handler.post { current.onAdCollapsed(ad) }
      }
    }

    override fun onImpression(
      config: FullscreenConfig,
      diag: RenderDiagnostic,
    ) {
      // Falls back to the construction-time key when no active key is set, so an impression is
      // always reported with a key.
      val loadConfig =
        this@InterstitialAdController.activeAdKey ?: this@InterstitialAdController.buildSessionAdKey()
      EventReporter.report(
        EventFactory.createEvent(
          type = AdEventType.Impression,
          loadConfig = loadConfig,
          networkName = getNetworkName(),
          fullscreenConfig = config,
          extras = EventFactory.createExtras(renderDiagnostic = diag),
        ),
      )
      val adUnitId =
        (this@InterstitialAdController.activeAdKey ?: this@InterstitialAdController.buildSessionAdKey()).adUnitId
      // The depth counter only advances for impressions that have an ad unit id.
      if (adUnitId != null) {
        AdUnitDepthCalculator.count(adUnitId)
      }
      listener?.let { current ->
        MainThread.handler.post { current.onAdImpression(ad) }
      }
    }

    override fun dismiss() {
      // Для interstitial дополнительных действий не требуется.
    }
  }

  companion object {
    private fun createLoader(ad: VelocityInterstitialAd): FullscreenAdLoader = MediaSourceFactory.createSource(ad.adRequest.vastTagUrl)

    private fun showSurface(
      context: Context,
      onDropped: (Boolean) -> Unit,
    ): Boolean =
      FullscreenAdPresenter().showWithDefaults(
        context = context,
        onDismissed = onDropped,
      )
  }
}
