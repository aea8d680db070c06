/*
 * Hosts a fullscreen WebView session bound to a token from the launch intent. onCreate claims the
 * token in a shared slot and finishes at once if the claim, the URL or the click-slot check fails.
 * It then builds the layout, posts an emergency-close timer and waits for the profile runtime to
 * attach before loading the URL. The page talks back through a web message listener, and
 * receiveMessage checks each message's frame and origin before acting. A ready message stops the
 * timers, reports timing and sends an init script, while load errors or timer expiry show the
 * close button and fire the shown callback. onDestroy reports a terminal outcome at most once,
 * tears down the WebView, purges this session's upload files and releases the shared slots only if
 * this instance still owns them.
 */
package io.meltavan.sdk.sponsoredagent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import io.meltavan.sdk.R
import io.meltavan.sdk.SdkVersion

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.ClearGate
import unnamed.FileChooser
import unnamed.FullscreenPresenter
import unnamed.InAppBrowserLauncher
import unnamed.OnClearedRef
import unnamed.SponsoredAgentBackCallback
import unnamed.SponsoredAgentExtraData
import unnamed.SponsoredAgentSession
import unnamed.clearCacheDirectories
import unnamed.TimingCounters
import unnamed.VelocityLogger

/**
 * Fullscreen host for the sponsored-agent WebView: loads the agent page, exposes a
 * main-frame-only message bridge and reports the shown and timing callbacks of its session token.
 */
class SponsoredAgentActivity : AppCompatActivity() {

  private var webView: WebView? = null
  private var closeButton: TextView? = null
  private var rootLayout: FrameLayout? = null

  /**
   * Zero means no token; onCreate finishes in that case, so a running host always holds a non-zero
   * value.
   */
  internal var sessionToken: Long = 0L
    private set
  /**
   * Set only by the claim check in onCreate; onDestroy releases the shared slots only when it is
   * true, so a host that lost the claim never touches them.
   */
  private var sessionValid = false

  /**
   * Keeps the emergency-close callback from firing more than once per instance.
   */
  private var shownNotified = false
  /**
   * Set once a fallback navigation becomes visible and never reset; after that, messages from an
   * unlocked origin are dropped and the next page finish ends the ready wait.
   */
  private var pageCommitted = false
  /**
   * Set when profile attachment starts; onDestroy uses it to cancel a pending attachment and to
   * start clearing the shared profile.
   */
  private var bridgeUsed = false
  private var urlLoaded = false
  private var alwaysShowClose = false
  // UI-load timing breakdown; reported relative to the click instant.
  private var timing: SessionTiming? = null
  /**
   * True from a user-initiated main-frame navigation or a browser fallback load until that page
   * commits or a main-frame error arrives.
   */
  private var fallbackNavigating = false

  private var cacheEnabled = true
  private var emergencyCloseDelayMs = DEFAULT_EMERGENCY_CLOSE_DELAY_MS
  private var readyGraceMs = DEFAULT_READY_GRACE_MS
  /**
   * True only when a timer showed the close button, so a later ready or page finish may hide it
   * again; a failure clears it, keeping the button visible.
   */
  private var closeButtonPending = false
  private val uploadCallbacks = FileChooser(this)
  private var messageListenerRegistered = false
  // First agent page origin; once locked, a message from another origin is dropped.
  private var agentOrigin: String? = null
  private var agentOriginLocked = false
  private var readyTimerPosted = false
  /**
   * Stays true until ready arrives, a load fails, the grace timer expires or a fallback page
   * finishes.
   */
  private var awaitingReady = true
  /**
   * If nothing cancels it within emergencyCloseDelayMs, the close button appears as a success
   * result, so a later ready can still hide it.
   */
  private val emergencyCloseRunnable = Runnable {
    handleLoadResult(true)
  }

  // Posted from onPageFinished while the page has not sent ready yet; expiry shows the close button.
  private val readyGraceRunnable = Runnable {
    readyTimerPosted = false
    // A ready message that arrived first has already cleared the flag, so a late run does nothing.
    if (!awaitingReady) return@Runnable
    rootLayout?.removeCallbacks(emergencyCloseRunnable)
    awaitingReady = false
    handleLoadResult(true)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra yields zero, which fails both claim checks below.
    sessionToken = intent.getLongExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_SESSION_TOKEN", 0L)
    // A launch claims the session token by negating it; a recreation is accepted only in the
    // same process while that claim is still held.
    sessionValid = if (savedInstanceState != null) {
      // Worked case: launching with token 42 left -42 in the slot; after rotation abs(-42) equals
      // 42 and the epoch matches, so the activity stays.
      savedInstanceState.getLong(SAVED_STATE_PROCESS_EPOCH, -1L) ==
        TimingCounters.startNanos &&
        sessionToken != 0L &&
        abs(TimingCounters.fullscreenSlot.get()) == sessionToken
    } else {
      // compareAndSet succeeds only while the slot holds the positive token, so a second launch
      // with the same token finishes.
      sessionToken != 0L &&
        TimingCounters.fullscreenSlot.compareAndSet(sessionToken, -sessionToken)
    }
    if (!sessionValid) {
      finish()
      return
    }
    val url = intent.getStringExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_URL")
    // A URL that normalizeHttpUrl rejects finishes the activity; the raw string, not the
    // normalized one, is what loads later.
    if (url == null || FullscreenPresenter.normalizeHttpUrl(url) == null) {
      finish()
      return
    }
    // getAndSet(null) takes the pending timeout task, so only one caller removes it from the main
    // handler.
    FullscreenPresenter.timeoutTaskRef.getAndSet(null)?.let {
      FullscreenPresenter.mainHandler.removeCallbacks(it)
    }
    // A weak reference lets the presenter reach the live host without keeping a destroyed activity
    // alive.
    FullscreenPresenter.sessionRef.set(WeakReference(this))
    FullscreenPresenter.activeToken.compareAndSet(sessionToken, 0L)
    // If the click slot still held this token, it is cleared and the activity finishes instead of
    // showing the page.
    if (FullscreenPresenter.clickToken.compareAndSet(sessionToken, 0L)) {
      finish()
      return
    }
    cacheEnabled = intent.getBooleanExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_ENABLED", true)
    // Negative delays fall back to the defaults; zero is kept and posts the timer with no delay.
    emergencyCloseDelayMs = intent.getLongExtra(
      "io.meltavan.sdk.extra.SPONSORED_AGENT_EMERGENCY_CLOSE_DELAY_MS",
      DEFAULT_EMERGENCY_CLOSE_DELAY_MS
    ).let { if (it < 0L) DEFAULT_EMERGENCY_CLOSE_DELAY_MS else it }
    readyGraceMs = intent.getLongExtra(
      "io.meltavan.sdk.extra.SPONSORED_AGENT_READY_GRACE_MS",
      DEFAULT_READY_GRACE_MS
    ).let { if (it < 0L) DEFAULT_READY_GRACE_MS else it }
    alwaysShowClose = intent.getBooleanExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_ALWAYS_SHOW_CLOSE_BUTTON", false)
    // When the click instant is missing, the current time stands in, so every duration starts near
    // zero.
    timing = SessionTiming(
      clickElapsedMs = intent.getLongExtra(
        "io.meltavan.sdk.extra.SPONSORED_AGENT_CLICK_ELAPSED_MS",
        SystemClock.elapsedRealtime()
      ),
      cacheEnabled = cacheEnabled,
      cacheWarmed = intent.getBooleanExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_WARMED", false),
      clickPathWarmAgeMs = intent.getLongExtra(
        "io.meltavan.sdk.extra.SPONSORED_AGENT_CLICK_PATH_WARM_AGE_MS",
        -1L
      ).takeIf { it >= 0L }
    )
    // Edge-to-edge with light status bar icons over the black background.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowInsetsControllerCompat(window, window.decorView).apply {
      show(WindowInsetsCompat.Type.statusBars())
      isAppearanceLightStatusBars = false
    }
    onBackPressedDispatcher.addCallback(this, SponsoredAgentBackCallback(this))
    setContentView(buildContentLayout())
    // Example: a click at 10_000 ms and creation at 10_180 ms give 180; a reading below the click
    // time is clamped to 0.
    timing?.activityCreatedMs =
      (SystemClock.elapsedRealtime() - timing!!.clickElapsedMs).coerceAtLeast(0L)
    // This must follow setContentView, because rootLayout is assigned in buildContentLayout and
    // the null-safe call would otherwise skip the post.
    rootLayout?.postDelayed(emergencyCloseRunnable, emergencyCloseDelayMs)
    loadAgentPage(url)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Re-apply bar insets for the new configuration.
    rootLayout?.requestApplyInsets()
  }

  override fun onDestroy() {
    // A configuration change recreates the host, so timing is reported only on a real finish;
    // reportTiming does nothing if ready was already reported.
    if (!isChangingConfigurations) {
      val timing = timing
      reportTiming(if (timing?.loadFailed == true) TERMINAL_LOAD_FAILED else TERMINAL_CLOSED_BEFORE_READY)
    }
    rootLayout?.removeCallbacks(emergencyCloseRunnable)
    readyTimerPosted = false
    rootLayout?.removeCallbacks(readyGraceRunnable)
    val changingConfigurations = isChangingConfigurations
    // These two calls run on every destroy, including a configuration change.
    uploadCallbacks.deleteCaptureFile()
    uploadCallbacks.deliverFiles(null)
    if (!changingConfigurations) {
      // Upload and capture files of this session are removed in the background.
      val context = uploadCallbacks.activity.applicationContext
      val sessionId = uploadCallbacks.sessionDirectory()
      val uploadsSession = uploadCallbacks.sessionDirectory()
      val uploadsDir = if (uploadsSession != null) {
        File(File(context.cacheDir, "velocity_ads_agent_uploads"), uploadsSession)
      } else {
        File(context.cacheDir, "velocity_ads_agent_uploads")
      }
      val capturesSession = uploadCallbacks.sessionDirectory()
      val capturesDir = if (capturesSession != null) {
        File(File(context.cacheDir, "velocity_ads_agent_captures"), capturesSession)
      } else {
        File(context.cacheDir, "velocity_ads_agent_captures")
      }
      uploadCallbacks.purgeScope.launch { clearCacheDirectories(uploadsDir, capturesDir, sessionId) }
    }
    // The listener and clients are removed before destroy, so no AgentWebViewClient or
    // AgentChromeClient callback reaches this activity afterwards.
    webView?.let { view ->
      detachBridge(view)
      view.stopLoading()
      if (messageListenerRegistered) {
        runCatching { WebViewCompat.removeWebMessageListener(view, AGENT_JS_OBJECT_NAME) }
      }
      view.webViewClient = WebViewClient()
      view.webChromeClient = null
      (view.parent as? ViewGroup)?.removeView(view)
      view.destroy()
    }
    webView = null
    closeButton = null
    rootLayout = null
    if (bridgeUsed && !isChangingConfigurations) {
      // The agent page ran in the shared profile: start clearing it if it is still dirty.
      runCatching {
        if (SponsoredAgentSession.isMultiProfileAvailable()) {
          val gate = SponsoredAgentSession.clearGate
          // Only a DIRTY gate moves to CLEARING, so a clear already in progress is not started a
          // second time.
          if (gate.state == ClearGate.ClearState.DIRTY) {
            gate.state = ClearGate.ClearState.CLEARING
            gate.starter(OnClearedRef(gate))
          }
        }
      }
    }
    // Only the current owner releases the session slots; a stale host must not clear a newer one.
    val token = sessionToken
    val ref = FullscreenPresenter.sessionRef
    // The identity check keeps a stale host from clearing a reference a newer host already set.
    if (ref.get()?.get() === this) ref.set(null)
    if (sessionValid && !isChangingConfigurations) {
      FullscreenPresenter.emergencyCloseCallbacks.remove(token)
      FullscreenPresenter.loadTimingCallbacks.remove(token)
      val sequence = TimingCounters.fullscreenSlot
      // After a claim the slot holds -token; the second compareAndSet covers a slot still holding
      // the positive token, and any other value belongs to another session and is left alone.
      if (!sequence.compareAndSet(-token, 0L)) sequence.compareAndSet(token, 0L)
    }
    super.onDestroy()
  }

  // The process epoch lets a recreation reject a token from an earlier process.
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putLong(SAVED_STATE_PROCESS_EPOCH, TimingCounters.startNanos)
  }

  private fun loadAgentPage(url: String) {
    val view = webView ?: return
    // This is set before attachment so that onDestroy can cancel a still-pending attachment
    // through detachBridge.
    bridgeUsed = true
    // Navigation waits until the profile runtime has attached the WebView.
    SponsoredAgentSession.attachProfile(view) {
      loadUrlIfCurrent(view, url)
    }
  }

  private fun loadUrlIfCurrent(view: WebView, url: String) {
    // The attach callback may run after the host finished, or after a render crash cleared
    // webView; in either case nothing loads.
    if (isFinishing || isDestroyed || webView != view) return
    // The listener is registered before loadUrl so that messages from the first document are
    // received.
    registerMessageListener(view)
    timing?.let { it.urlLoadMs = (SystemClock.elapsedRealtime() - it.clickElapsedMs).coerceAtLeast(0L) }
    urlLoaded = true
    view.loadUrl(url)
  }

  /**
   * Cancels the pending profile attachment of [view] when its URL was never loaded.
   */
  private fun detachBridge(view: WebView) {
    if (bridgeUsed && !urlLoaded) {
      // runCatching keeps a failure here from interrupting teardown.
      runCatching { SponsoredAgentSession.pendingByView.remove(view)?.wiped = true }
    }
  }

  private fun reportTiming(terminal: String) {
    val timing = timing ?: return
    // After the first terminal outcome every later call is a no-op, so onDestroy cannot overwrite
    // a ready report.
    if (timing.reported) return
    timing.reported = true
    // One duration serves as readyMs on ready and as closeMs otherwise. A click at 10_000 ms and
    // ready at 12_350 ms give readyMs 2_350 and closeMs null.
    val durationMs = (SystemClock.elapsedRealtime() - timing.clickElapsedMs).coerceAtLeast(0L)
    val isReady = terminal == TERMINAL_READY
    val extra = SponsoredAgentExtraData(
      outcome = terminal,
      cacheEnabled = timing.cacheEnabled,
      cacheWarmed = timing.cacheWarmed,
      clickPathWarmAgeMs = timing.clickPathWarmAgeMs,
      screenMs = timing.activityCreatedMs,
      loadStartMs = timing.urlLoadMs,
      pageCommitMs = timing.pageStartedMs,
      readyMs = if (isReady) durationMs else null,
      closeMs = if (isReady) null else durationMs
    )
    // remove() makes the delivery single-fire.
    FullscreenPresenter.loadTimingCallbacks.remove(sessionToken)?.invoke(extra)
  }

  private fun buildContentLayout(): FrameLayout {
    val root = FrameLayout(this)
    root.setBackgroundColor(0xFF000000.toInt())
    val view = WebView(this)
    view.setBackgroundColor(0xFF000000.toInt())
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      // No file or content access.
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(false)
      // With the cache disabled, every resource comes from the network; otherwise the default
      // cache mode applies.
      if (!cacheEnabled) {
        cacheMode = WebSettings.LOAD_NO_CACHE
      }
    }
    view.webViewClient = AgentWebViewClient()
    view.webChromeClient = AgentChromeClient()
    root.addView(
      view,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    )
    val fab = buildCloseButton()
    root.addView(
      fab,
      FrameLayout.LayoutParams(
        dpToPx(48),
        dpToPx(48),
        Gravity.TOP or Gravity.END
      ).apply {
        marginEnd = dpToPx(8)
        topMargin = dpToPx(8)
      }
    )
    // Navigation bar, cutout and IME insets pad the content; the close button sits below the status bar.
    ViewCompat.setOnApplyWindowInsetsListener(root) { insetView, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout()
      )
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
      // Top is 0 so the page draws under the status bar; bottom takes the larger of the navigation
      // bar and keyboard, so 48 px and 300 px give 300.
      val applied = Insets.of(bars.left, 0, bars.right, max(bars.bottom, ime.bottom))
      insetView.setPadding(applied.left, applied.top, applied.right, applied.bottom)
      val p = fab.layoutParams as FrameLayout.LayoutParams
      val top = insets.getInsets(
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
      ).top
      // The margin is recomputed from the 8 dp base on every pass, so repeated inset dispatches do
      // not accumulate.
      p.topMargin = dpToPx(8) + top
      fab.layoutParams = p
      // The insets consumed as padding are subtracted before they pass on to children.
      insets.inset(applied)
    }
    rootLayout = root
    webView = view
    closeButton = fab
    return root
  }

  private fun buildCloseButton(): TextView = TextView(this).apply {
    text = getString(R.string.velocity_ads_emergency_close)
    textSize = 16f
    setTextColor(0xFFFFFFFF.toInt())
    gravity = Gravity.CENTER
    // The button starts hidden unless the intent asked for it to always show; the timers and load
    // results reveal it later.
    visibility = if (alwaysShowClose) View.VISIBLE else View.GONE
    contentDescription = getString(R.string.velocity_ads_emergency_close_a11y)
    isClickable = true
    isFocusable = true
    // The inset shrinks the oval by 8 dp per side, so the 48 dp button draws a 32 dp circle while
    // keeping the full touch area.
    background = InsetDrawable(
      GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0x8C000000.toInt())
      },
      dpToPx(8)
    )
    setOnClickListener {
      if (!isFinishing) finish()
    }
  }

  /**
   * Shows the close button and fires the shown callback once; a failure also ends the wait for ready.
   */
  private fun handleLoadResult(success: Boolean) {
    // A success result comes only from a timer expiry and leaves the button hideable; a failure
    // clears the pending flag so the button stays visible.
    closeButtonPending = success
    if (!success) {
      // A failure is recorded only while still waiting for ready, so a failure after ready does
      // not change the reported outcome.
      if (awaitingReady) timing?.loadFailed = true
      rootLayout?.removeCallbacks(emergencyCloseRunnable)
      readyTimerPosted = false
      rootLayout?.removeCallbacks(readyGraceRunnable)
      awaitingReady = false
    }
    closeButton?.visibility = View.VISIBLE
    if (!shownNotified) {
      shownNotified = true
      // remove() makes the callback single-fire across every host that shares this token.
      FullscreenPresenter.emergencyCloseCallbacks.remove(sessionToken)?.invoke()
    }
  }

  /**
   * Applies the bar styles and the navigation bar color sent by the agent page.
   */
  private fun applyAppearanceUpdate(bridge: BridgeMessages.Message.Appearance) {
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    // A DARK style sets the light-bar appearance, which draws dark icons.
    controller.isAppearanceLightStatusBars = bridge.statusBar.style == BridgeMessages.BarStyle.DARK
    controller.isAppearanceLightNavigationBars = bridge.navigationBar.style == BridgeMessages.BarStyle.DARK
    // parseColor accepts forms such as #RRGGBB and #AARRGGBB.
    val navigationColor = Color.parseColor(bridge.navigationBar.color)
    rootLayout?.setBackgroundColor(navigationColor)
    window.setBackgroundDrawable(ColorDrawable(navigationColor))
    // The navigation bar color property is set only below API 35; from API 29 contrast enforcement
    // is turned off so the chosen color shows unaltered.
    if (Build.VERSION.SDK_INT < 35) {
      @Suppress("DEPRECATION")
      window.navigationBarColor = navigationColor
      if (Build.VERSION.SDK_INT >= 29) {
        window.isNavigationBarContrastEnforced = false
      }
    }
  }

  private fun registerMessageListener(view: WebView) {
    var registered = false
    try {
      if (webMessageSupported()) {
        // The "*" origin rule admits every origin here; frame and origin checks happen in
        // receiveMessage instead.
        WebViewCompat.addWebMessageListener(
          view,
          AGENT_JS_OBJECT_NAME,
          setOf("*"),
        ) { _: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, _: JavaScriptReplyProxy ->
          receiveMessage(message.data, sourceOrigin.toString(), isMainFrame)
        }
        registered = true
      }
    } catch (e: Exception) {
      val cause = e.message
      val reason = "WebMessageListener registration failed: $cause"
      VelocityLogger.info(TAG, reason)
    }
    messageListenerRegistered = registered
    if (!registered) {
      VelocityLogger.debug(
        TAG,
        "WEB_MESSAGE_LISTENER unsupported: the sponsored-agent bridge is disabled " +
          "(a frame-blind JS interface would be reachable from sub-frames)"
      )
    }
  }

  /**
   * A page message as the bridge delivers it: the Kotlin side of the page → SDK direction.
   */
  internal fun receiveMessage(data: String?, origin: String, isMainFrame: Boolean) {
    // Only the main frame may drive the bridge.
    if (!isMainFrame) {
      VelocityLogger.info(
        TAG,
        "Dropped sponsored-agent message: not from the main frame"
      )
      return
    }
    // Any parse problem yields null, and the message is then logged and dropped below.
    val bridgeMessage: BridgeMessages.Message? = run parse@{
      if (data.isNullOrBlank()) return@parse null
      val json = try {
        JSONObject(data)
      } catch (e: JSONException) {
        return@parse null
      }
      // Without this source marker the message is ignored, whatever its type.
      if (json.optString("source") != "velocity-sponsored-agent") return@parse null
      // An open-url value must be a JSON string that isAllowedUrl accepts; a number or any other
      // type yields null.
      when (BridgeMessages.stringField(json, "type")) {
        "open-url" -> (json.opt("url") as? String)
          ?.takeIf { BridgeMessages.isAllowedUrl(it) }
          ?.let { BridgeMessages.Message.OpenUrl(it) }

        "close" -> BridgeMessages.Message.Close

        "ready" -> {
          // The version must be a whole number of at least 1: 2 and 2.0 pass, while 2.5, 0 and
          // values beyond the Int range fail.
          val protocolVersion = when (val raw = json.opt("protocolVersion")) {
            is Int -> raw
            is Long -> if (raw >= Int.MIN_VALUE && raw <= Int.MAX_VALUE) raw.toInt() else null
            is Double ->
              if (raw % 1.0 == 0.0 && raw >= Int.MIN_VALUE && raw <= Int.MAX_VALUE) raw.toInt() else null
            else -> null
          }?.takeIf { it >= 1 } ?: return@parse null
          val uiVersion = BridgeMessages.stringField(json, "uiVersion") ?: return@parse null
          BridgeMessages.Message.Ready(protocolVersion, uiVersion)
        }

        "reply" -> BridgeMessages.Message.Reply

        "appearance" -> {
          // colorScheme must match a ColorScheme wire value, and both bar objects must parse, or
          // the whole message is dropped.
          val wire = BridgeMessages.stringField(json, "colorScheme")
          val colorScheme = BridgeMessages.ColorScheme.entries.firstOrNull { it.wire == wire }
            ?: return@parse null
          val statusBar = json.optJSONObject("statusBar")
            ?.let { BridgeMessages.parseBar(it) } ?: return@parse null
          val navigationBar = json.optJSONObject("navigationBar")
            ?.let { BridgeMessages.parseBar(it) } ?: return@parse null
          BridgeMessages.Message.Appearance(colorScheme, statusBar, navigationBar)
        }

        else -> null
      }
    }
    if (bridgeMessage == null) {
      VelocityLogger.info(TAG, "Dropped invalid sponsored-agent message")
      return
    }
    // Once the origin is locked only that origin may speak; before that, only the
    // first loaded document, whose ready message locks its origin.
    val fromAgent = if (agentOriginLocked) {
      origin == agentOrigin
    } else if (pageCommitted || fallbackNavigating) {
      // Before any ready, a page reached through fallback navigation cannot speak for the agent.
      false
    } else {
      // Only ready locks the origin, so earlier messages of other types are accepted without
      // locking it.
      if (bridgeMessage is BridgeMessages.Message.Ready) {
        agentOrigin = origin
        agentOriginLocked = true
      }
      true
    }
    if (!fromAgent) {
      VelocityLogger.info(
        TAG,
        "Dropped sponsored-agent message: not from the agent UI origin"
      )
      return
    }
    // Finished host: no delivery into torn-down views.
    if (isFinishing || isDestroyed) return
    when (bridgeMessage) {
      is BridgeMessages.Message.Ready -> {
        // Ready is the terminal outcome; ending the wait also stops both timers, so the close
        // button does not appear later.
        reportTiming(TERMINAL_READY)
        readyTimerPosted = false
        rootLayout?.removeCallbacks(readyGraceRunnable)
        awaitingReady = false
        rootLayout?.removeCallbacks(emergencyCloseRunnable)
        // The button is hidden only if a timer showed it and no fallback page is involved;
        // alwaysShowClose keeps it visible.
        if (closeButtonPending && !pageCommitted && !fallbackNavigating) {
          closeButtonPending = false
          if (!alwaysShowClose) closeButton?.visibility = View.GONE
        }
        val init = BridgeMessages.Outgoing.Init(sdkVersion = SdkVersion.VERSION)
        webView?.let { current ->
          val json = JSONObject().put("source", "velocity-sdk").put("type", "init")
          json.put("protocolVersion", init.protocolVersion)
            .put("platform", init.platform)
            .put("sdkVersion", init.sdkVersion)
            .put("supports", JSONArray(init.supports))
          // The payload is passed as a quoted JS string literal, and receive runs only when the
          // page defines window.velocitySponsoredAgent.receive.
          current.evaluateJavascript(
            "(function(h){if(h&&typeof h.receive==='function'){h.receive(" +
              JSONObject.quote(json.toString()) +
              ");}})(window.velocitySponsoredAgent);",
            null
          )
        }
      }
      BridgeMessages.Message.Close -> {
        if (!isFinishing) finish()
      }
      BridgeMessages.Message.Reply -> Unit
      is BridgeMessages.Message.OpenUrl -> {
        val url = bridgeMessage.url
        // The URL is checked again before use; the in-app browser is tried first, and a system
        // view intent runs only when that launch returns false.
        if (BridgeMessages.isAllowedUrl(url) &&
          !InAppBrowserLauncher.launch(this, url)
        ) {
          try {
            startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            )
          } catch (e: Exception) {
            reportNavigationFailure(Uri.parse(url), e)
          }
        }
      }
      is BridgeMessages.Message.Appearance -> applyAppearanceUpdate(bridgeMessage)
    }
  }

  /**
   * toInt truncates, so 3 dp at density 2.625 gives 7 px rather than 8.
   */
  private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp.toFloat(),
    resources.displayMetrics
  ).toInt()

  /**
   * Keeps the ready wait, the timers and the fallback flags in step with the WebView's main-frame
   * navigation.
   */
  private inner class AgentWebViewClient : WebViewClient() {
    override fun onPageCommitVisible(view: WebView, url: String?) {
      // A fallback navigation that becomes visible replaces the agent page.
      if (!fallbackNavigating) return
      fallbackNavigating = false
      // Once set, this stays true for the rest of the session.
      pageCommitted = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
      // Finishes reported before loadUrl are ignored.
      if (!urlLoaded) return
      if (pageCommitted) awaitingReady = false
      // While waiting, each finish restarts the grace timer, so ready must arrive within
      // readyGraceMs of the latest finish.
      if (awaitingReady) {
        readyTimerPosted = false
        rootLayout?.removeCallbacks(readyGraceRunnable)
        if (awaitingReady && !readyTimerPosted) {
          // postDelayed returns false if the runnable could not be queued, and the flag records
          // that outcome.
          readyTimerPosted = rootLayout?.postDelayed(readyGraceRunnable, readyGraceMs) == true
        }
      } else {
        rootLayout?.removeCallbacks(emergencyCloseRunnable)
        if (closeButtonPending && !pageCommitted && !fallbackNavigating) {
          closeButtonPending = false
          if (!alwaysShowClose) closeButton?.visibility = View.GONE
        }
      }
    }

    override fun onPageStarted(
      view: WebView,
      url: String?,
      favicon: Bitmap?
    ) {
      // Recorded only for the agent's own navigation while waiting for ready; a later start
      // overwrites an earlier value.
      if (urlLoaded && awaitingReady && !pageCommitted && !fallbackNavigating) {
        timing?.let { it.pageStartedMs = (SystemClock.elapsedRealtime() - it.clickElapsedMs).coerceAtLeast(0L) }
      }
    }

    override fun onReceivedError(
      view: WebView,
      request: WebResourceRequest,
      error: WebResourceError
    ) {
      // Subresource errors are ignored; a main-frame error ends fallback navigation and counts as
      // a failed load.
      if (request.isForMainFrame) {
        fallbackNavigating = false
        handleLoadResult(false)
      }
    }

    override fun onReceivedHttpError(
      view: WebView,
      request: WebResourceRequest,
      errorResponse: WebResourceResponse
    ) {
      // Only main-frame statuses of 400 or more count: 404 fails the load, 304 does not.
      if (!request.isForMainFrame || errorResponse.statusCode < 400) return
      handleLoadResult(false)
    }

    override fun onRenderProcessGone(
      view: WebView,
      detail: RenderProcessGoneDetail
    ): Boolean {
      // A crash of a WebView that was already replaced only reports the failure.
      val removed = webView === view
      if (removed) {
        // The WebView is unusable: drop pending uploads and destroy it.
        uploadCallbacks.deleteCaptureFile()
        uploadCallbacks.deliverFiles(null)
        detachBridge(view)
        // With webView cleared, a late attach callback or later message delivery no longer reaches
        // the dead view.
        webView = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
      }
      handleLoadResult(false)
      // Returning true tells WebView the loss was handled, so the app process is not terminated.
      return true
    }

    override fun shouldOverrideUrlLoading(
      view: WebView,
      request: WebResourceRequest
    ): Boolean {
      val uri = request.url
      val scheme = uri.scheme
      return when {
        // Web-like schemes stay in the WebView; only a user-initiated, non-redirect main-frame
        // http(s) load of another document counts as a fallback navigation.
        scheme.equals("http", ignoreCase = true) ||
          scheme.equals("https", ignoreCase = true) ||
          scheme.equals("about", ignoreCase = true) ||
          scheme.equals("blob", ignoreCase = true) ||
          scheme.equals("data", ignoreCase = true) ||
          scheme.equals("javascript", ignoreCase = true) -> {
          if (request.isForMainFrame && request.hasGesture() && !request.isRedirect &&
            (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
            // A fragment change on the current document is not a new navigation.
            request.url.buildUpon().fragment(null).build() !=
            view.url?.let { Uri.parse(it) }?.buildUpon()?.fragment(null)?.build()
          ) {
            fallbackNavigating = true
            closeButton?.visibility = View.VISIBLE
          }
          false
        }

        else -> if (!request.hasGesture()) {
          // Non-web schemes open only after a user gesture.
          true
        } else {
          // An intent: URI is parsed into an Intent; any other scheme is viewed as it stands.
          val intent = try {
            if (uri.scheme.equals("intent", ignoreCase = true)) {
              Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
              null
            }
          } catch (e: Throwable) {
            reportNavigationFailure(uri, e)
            return true
          }
          // Only the intent's data URI and package are used, falling back to the original URI; its
          // own action, component and extras are not launched.
          val target = intent?.data ?: uri
          val viewIntent = Intent(Intent.ACTION_VIEW, target)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(intent?.`package`)
          try {
            startActivity(viewIntent)
          } catch (e: ActivityNotFoundException) {
            // If nothing handles it, an http(s) browser_fallback_url loads in the WebView as a
            // fallback navigation; otherwise a named package opens its market details page;
            // otherwise the failure is logged.
            val fallback = intent?.getStringExtra("browser_fallback_url")?.let { Uri.parse(it) }
            if (fallback != null &&
              (fallback.scheme.equals("http", ignoreCase = true) ||
                fallback.scheme.equals("https", ignoreCase = true))
            ) {
              fallbackNavigating = true
              closeButton?.visibility = View.VISIBLE
              view.loadUrl(fallback.toString())
            } else {
              val packageName = intent?.`package`
              if (!packageName.isNullOrBlank()) {
                try {
                  startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                      .addCategory(Intent.CATEGORY_BROWSABLE)
                  )
                } catch (innerException: Exception) {
                  reportNavigationFailure(uri, innerException)
                }
              } else {
                reportNavigationFailure(uri, e)
              }
            }
          } catch (e: Exception) {
            reportNavigationFailure(uri, e)
          }
          // This is true on every path, so a non-web scheme never loads inside the WebView.
          true
        }
      }
    }
  }

  private inner class AgentChromeClient : WebChromeClient() {
    // JavaScript dialogs are answered without showing any UI.
    override fun onJsAlert(
      view: WebView,
      url: String?,
      message: String?,
      result: JsResult
    ): Boolean {
      // Alerts and beforeunload prompts are confirmed, so leaving the page is never blocked.
      result.confirm()
      return true
    }

    override fun onJsBeforeUnload(
      view: WebView,
      url: String?,
      message: String?,
      result: JsResult
    ): Boolean {
      result.confirm()
      return true
    }

    override fun onJsConfirm(
      view: WebView,
      url: String?,
      message: String?,
      result: JsResult
    ): Boolean {
      // Confirm and prompt are cancelled, so the page receives false or null.
      result.cancel()
      return true
    }

    override fun onJsPrompt(
      view: WebView,
      url: String?,
      message: String?,
      defaultValue: String?,
      result: JsPromptResult
    ): Boolean {
      result.cancel()
      return true
    }

    override fun onShowFileChooser(
      webView: WebView,
      filePathCallback: ValueCallback<Array<Uri>>,
      fileChooserParams: FileChooserParams
    ): Boolean {
      // A finishing or destroyed host declines the chooser.
      if (isFinishing || isDestroyed) return false
      uploadCallbacks.showChooser(filePathCallback)
      return true
    }
  }

  private fun reportNavigationFailure(uri: Uri, throwable: Throwable) {
    // Only the scheme is logged, never the full URI.
    val scheme = uri.scheme.orEmpty()
    val reason = "Sponsored-agent external navigation failed for scheme $scheme"
    VelocityLogger.log(message = reason, code = 146, throwable = throwable)
  }

  /**
   * Per-session timing in milliseconds after clickElapsedMs; a null step means it did not happen
   * before the report.
   */
  class SessionTiming(
    val clickElapsedMs: Long,
    val cacheEnabled: Boolean,
    val cacheWarmed: Boolean,
    val clickPathWarmAgeMs: Long?,
  ) {
    var activityCreatedMs: Long? = null
    var urlLoadMs: Long? = null
    var pageStartedMs: Long? = null
    /**
     * Chooses load_failed over closed_before_ready when onDestroy reports.
     */
    var loadFailed = false
    var reported = false
  }

  companion object Applied {
    /** JS object name of the web message listener. */
    internal const val AGENT_JS_OBJECT_NAME = "velocityAgent"

    /** Feature gate for the web message listener. */
    val webMessageSupported: () -> Boolean = ::isWebMessageListenerSupported

    private fun isWebMessageListenerSupported(): Boolean =
      WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    private const val TAG = "SponsoredAgentActivity"

    private const val SAVED_STATE_PROCESS_EPOCH = "sponsored_agent_process_epoch"

    /**
     * These apply when the intent omits a delay or carries a negative one.
     */
    internal const val DEFAULT_EMERGENCY_CLOSE_DELAY_MS = 5_000L
    internal const val DEFAULT_READY_GRACE_MS = 3_000L

    /** Terminal states reported with the load timing. */
    internal const val TERMINAL_READY = "ready"
    internal const val TERMINAL_LOAD_FAILED = "load_failed"
    internal const val TERMINAL_CLOSED_BEFORE_READY = "closed_before_ready"
  }

}
