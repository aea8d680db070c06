/*
 * Presents one full-screen ad show session in an activity. `onCreate` confirms or re-checks a
 * process-wide guard slot keyed by the launch token, resolves the pending host and builds a video,
 * static or HTML presenter whose callbacks report to that session. Lifecycle callbacks forward
 * pause, resume, focus, configuration and inset changes to the presenter. `onSaveInstanceState`
 * stores its reporting latches so an in-process recreation does not fire them again. Unless the
 * activity is only being recreated for a configuration change, `onDestroy` frees the guard,
 * settles any pending renderer loss, reports the dismissal once and moves the controller's state
 * out of PRESENTING.
 */
package io.meltavan.sdk.fullscreen

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.meltavan.sdk.R
import io.meltavan.sdk.models.MeltaVanErrorCode
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdEventFactory
import unnamed.AdResponse
import unnamed.CacheCleaner
import unnamed.CancelPendingAction
import unnamed.EventReporter
import unnamed.EventType
import unnamed.FileChooser
import unnamed.FileChooserReference
import unnamed.FullscreenAdHandler
import unnamed.FullscreenBackCallback
import unnamed.LoadConfig
import unnamed.Orientation
import unnamed.PendingAdHolder
import unnamed.StaticImageContent
import unnamed.TimingCounters
import unnamed.VelocityLogger
import unnamed.clearCacheDirectories

/**
 * Full-screen ad renderer. Resolves the active show-session host and
 * dispatches to the matching creative presenter.
 */
class FullscreenAdActivity : AppCompatActivity() {

    /**
     * The current creative presenter. It is null before `presentCreative`, after an unsupported
     * creative or a missing host, and after `onDestroy`. Every lifecycle forward uses a safe call,
     * so those callbacks do nothing while it is null.
     */
    @JvmField
    internal var presenter: FullscreenAdHost? = null

    /** Handed to the presenter; shared per host through [PendingAdHolder]. */
    private var rendererLossHandler: RendererLossHandler? = null

    /** Session token passed in the launch intent. */
    private var sessionToken: Long = 0L

    /**
     * Whether this instance owns the presenting guard, so that [onDestroy]
     * releases it and reports the dismissal.
     */
    private var ownsGuard: Boolean = false

    // The host resolved once in [onCreate].
    private var hostSession: FullscreenAdHandler? = null

    // One-shot start of the presenter in [onResume].
    private var started = false

    // One-shot dismissal report in [onDestroy].
    private var dismissHandled = false

    // Whether the launch intent marked the ad as rewarded.
    private var rewarded = false

    /**
     * Built in a property initializer, so `ioDispatcher` is read when the activity is constructed;
     * a test must swap it before that. The name lambda reads `sessionToken` each time it runs, so
     * it only sees the real token once `onCreate` has assigned it.
     */
    private val sessionController = FileChooser(this, ioDispatcher) {
        buildSessionName(TimingCounters.startNanos, sessionToken)
    }

    // Set when the file-chooser wiring was installed on an html presenter;
    // `onDestroy` then clears the session's upload and capture directories.
    private var ownsPickerSession: Boolean = false

    /** Root container that hosts the presenter's views. */
    private lateinit var rootContainer: FrameLayout

    /**
     * Routes window insets from the root container to the presenter.
     */
    private fun installInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            presenter?.applyInsets(insets)
            // The insets are returned unconsumed, so child views still receive them after the
            // presenter has used them.
            insets
        }
        // Asks for a first dispatch now rather than waiting for the next system change.
        rootContainer.requestApplyInsets()

        val sdkInt = Build.VERSION.SDK_INT
        // Below API 30 insets are also pulled on every layout pass.
        if (sdkInt < 30) installLayoutListener()
    }

    /**
     * Registers an `OnGlobalLayoutListener` on the root container that reads
     * the current root window insets and hands them to the presenter.
     */
    private fun installLayoutListener() {
        // Runs on every layout pass. It skips passes where the root has no insets yet, for example
        // before it is attached.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val insets = ViewCompat.getRootWindowInsets(rootContainer)
            if (insets != null) presenter?.applyInsets(insets)
        }
        rootContainer.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Kept in a field because `onDestroy` needs the same instance to unregister it.
        globalLayoutListener = listener
    }

    // Saved so [onDestroy] can unregister the layout listener.
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Order matters here: the theme before super, then guard validation or confirmation, then
     * window setup, then content and listeners, then the presenter, and last the orientation,
     * which depends on that presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before `super.onCreate` but stored only after the guard checks. An instance that
        // finishes early never uses it.
        val isRewarded = intent.getBooleanExtra("vlc_fullscreen_is_rewarded", false)

        // HTML creatives use their own theme, which must be set before super.onCreate.
        val activeHost = PendingAdHolder.pendingRef
        if (activeHost.get()?.response() is AdResponse.HtmlResponse) {
            setTheme(R.style.Theme_MeltaVan_Fullscreen_Html)
        }

        super.onCreate(savedInstanceState)

        val token = intent.getLongExtra("vlc_fullscreen_session_token", 0L)
        sessionToken = token
        rewarded = isRewarded

        // These latches are declared without values. Each branch below either assigns all six or
        // returns, which satisfies Kotlin's definite-assignment rule. `rewardFired` is a field and
        // is restored directly.
        val shownReported: Boolean
        val impressionReported: Boolean
        val videoCompleted: Boolean
        val firerMask: Int
        val endCardImpressionFired: Boolean
        val staticDisplayCompleted: Boolean
        if (savedInstanceState != null) {
            // A recreation is only accepted within the same process and while the
            // guard still belongs to this session.
            val recreated = savedInstanceState.getLong(STATE_PROCESS_EPOCH, -1L)
            // The process epoch saved in onSaveInstanceState only matches TimingCounters.startNanos
            // within the same process, and abs() accepts both the confirmed (-token) and
            // unconfirmed (token) forms of this session. Any other value means the guard has been
            // freed or taken by another session, so the restored instance must not present.
            if (recreated != TimingCounters.startNanos || token == 0L ||
                abs(TimingCounters.fullscreenSlot.get()) != token
            ) {
                VelocityLogger.info(TAG, "restored after process death — finishing immediately")
                finish(); return
            }
            // The abs check proved the slot still holds this token in one of its two forms, so
            // this instance may free it in `onDestroy`.
            ownsGuard = true
            // Missing keys fall back to false or 0, which is the same as a fresh launch.
            shownReported = savedInstanceState.getBoolean(STATE_SHOWN_REPORTED, false)
            rewardFired = savedInstanceState.getBoolean(STATE_REWARD_FIRED, false)
            videoCompleted = savedInstanceState.getBoolean(STATE_VIDEO_COMPLETED, false)
            firerMask = savedInstanceState.getInt(STATE_FIRER_MASK, 0)
            endCardImpressionFired = savedInstanceState.getBoolean(STATE_ENDCARD_IMPRESSION_FIRED, false)
            impressionReported = savedInstanceState.getBoolean(STATE_IMPRESSION_REPORTED, false)
            staticDisplayCompleted = savedInstanceState.getBoolean(STATE_STATIC_DISPLAY_COMPLETED, false)
            VelocityLogger.info(TAG, "recreated in-process — re-owning presenting guard")
        } else {
            // Normal launch: confirm the guard onto this session exactly once.
            ownsGuard = true
            // Example: with token 42 and the slot at 42, the slot becomes -42 and the launch goes
            // ahead. If the slot is 0 (freed), -42 (already confirmed) or another session's value,
            // the swap fails. Token 0 is always rejected because 0 and -0 cannot be told apart.
            if (token == 0L || !TimingCounters.fullscreenSlot.compareAndSet(token, -token)) {
                VelocityLogger.info(
                    TAG,
                    "confirmStart rejected (session=$token) — guard already freed, finishing"
                )
                // Cleared so that `onDestroy` for this rejected instance does not touch a slot it
                // never confirmed.
                ownsGuard = false
                finish(); return
            }
            // Drop the pending launch record of this session.
            val pendingLaunch = FullscreenAdPresenter.pendingLaunch
            // Clears the record only while it still names this token. The compare-and-set leaves
            // alone a newer record written meanwhile.
            pendingLaunch.get()
                ?.takeIf { it.sessionToken == token }
                ?.let { pendingLaunch.compareAndSet(it, null) }
            // Prune cached files of stale sessions off the main thread.
            val isStale: (String) -> Boolean = { name ->
                isStaleSessionName(name, TimingCounters.startNanos, token)
            }
            // Example: epoch 1000 and token 42 give "fullscreen-1000-42", which the cleaner keeps
            // while pruning names that `isStaleSessionName` rejects.
            val name = sessionController.sessionDirectory() ?: buildSessionName(TimingCounters.startNanos, token)
            val applicationContext = sessionController.activity.applicationContext
            // The application context is captured so the coroutine does not keep a reference to
            // the activity.
            sessionController.purgeScope.launch { CacheCleaner(applicationContext, name, isStale).clean() }
            // On a fresh launch nothing has been reported or completed yet.
            endCardImpressionFired = false
            shownReported = false
            videoCompleted = false
            firerMask = 0
            staticDisplayCompleted = false
            impressionReported = false
        }

        // Edge-to-edge: allow content to draw behind system bars +
        // hide bars for the immersive full-screen ad experience.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Display cutout modes exist only from API 28. From API 30 content may extend into the
        // cutout on every edge; below that, only on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // The system bars stay hidden; a swipe shows them only briefly, and they hide again on
        // their own.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        rootContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Black backdrop while content loads; `presentHtml` switches it to white.
            setBackgroundColor(Color.BLACK)
        }
        setContentView(rootContainer)

        // The presenter does not exist yet, so the safe call in the listener drops any insets
        // dispatched before `presentCreative`.
        installInsetsListener()

        // Tied to this activity's lifecycle, so the back callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, FullscreenBackCallback(this))

        val host = activeHost.get()
        // With no host, `ownsGuard` may still be true. In that case `onDestroy` frees the slot,
        // but it sends no dismissal report because `hostSession` stays null.
        if (host == null) {
            VelocityLogger.log(
                TAG,
                "no active show-session host on create (session=$token) — finishing immediately",
                64
            )
            finish()
            return
        }
        hostSession = host
        presentCreative(
            host,
            shownReported,
            impressionReported,
            firerMask,
            videoCompleted,
            endCardImpressionFired,
            staticDisplayCompleted,
        )

        // Evaluated after presenting so the presenter's preference applies. A missing presenter
        // falls back to Portrait, and the sensor variants still allow the 180° flip.
        requestedOrientation = when (presenter?.preferredOrientation() ?: Orientation.Portrait) {
            Orientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            Orientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            Orientation.Any -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        VelocityLogger.info(TAG, "created (session=$token, hasHost=${hostSession != null})")
    }

    /**
     * Html creative on a white background.
     */
    private fun presentHtml(
        host: FullscreenAdHandler,
        response: AdResponse.HtmlResponse,
        config: LoadConfig,
        shownReported: Boolean,
        impressionReported: Boolean,
        displayCompleted: Boolean,
    ) {
        // Replaces the container's black backdrop.
        rootContainer.setBackgroundColor(Color.WHITE)
        val presenter = HtmlCreativeSurface(
            this, response, config, host.networkName(),
            shownReported, impressionReported, displayCompleted, rendererLossHandler
        )
        this.presenter = presenter
        // Each callback below casts the host to `FullscreenAd.ShowSession`; any other host type
        // would throw `ClassCastException` at that point. Only the HTML path passes `reportDetail`
        // and `auxInfo`.
        presenter.onShown = {
            (host as FullscreenAd.ShowSession).reportShown(
                presenter.omidSessionState,
                presenter.fitVerdict,
                presenter.adView.playerBoot,
                presenter.reportDetail
            )
        }
        presenter.onImpression = { host.reportImpression(presenter.omidSessionState, presenter.auxInfo) }
        presenter.onClick = { reportClick(host) }
        presenter.onReward = { fireRewardOnce(host) }
        // Aux info is dropped when the presenter marks it suppressed. The failure is always
        // reported, but `close` runs only if the activity is not already finishing.
        presenter.onError = { message: String ->
            val auxInfo = if (presenter.auxSuppressed) null else presenter.auxInfo
            val playerBoot = presenter.adView.playerBoot
            (host as FullscreenAd.ShowSession).reportPlaybackFailure(message, playerBoot, auxInfo)
            if (!isFinishing) close()
        }
        // The attach callback closes through `close`, so the presenter's `onClose` runs before
        // `finish`.
        presenter.attach(rootContainer) { closeIfActive() }
    }

    /**
     * Static image creative.
     */
    private fun presentStatic(
        host: FullscreenAdHandler,
        response: AdResponse.StaticResponse,
        config: LoadConfig,
        shownReported: Boolean,
        impressionReported: Boolean,
        displayCompleted: Boolean,
    ) {
        // Same wiring as HTML, except that no aux info or report detail is ever forwarded.
        val presenter = StaticImageContent(
            this, response, config, host.networkName(),
            shownReported, impressionReported, displayCompleted, rendererLossHandler
        )
        this.presenter = presenter
        presenter.onShown = {
            (host as FullscreenAd.ShowSession).reportShown(
                presenter.omidSessionState,
                presenter.fitVerdict,
                presenter.adView.playerBoot,
                null
            )
        }
        presenter.onImpression = { host.reportImpression(presenter.omidSessionState, null) }
        presenter.onClick = { reportClick(host) }
        presenter.onReward = { fireRewardOnce(host) }
        presenter.onError = { message: String ->
            val playerBoot = presenter.adView.playerBoot
            (host as FullscreenAd.ShowSession).reportPlaybackFailure(message, playerBoot, null)
            if (!isFinishing) close()
        }
        // `finishIfRunning` has the same body as `closeIfActive`.
        presenter.attach(rootContainer) { finishIfRunning() }
    }

    /**
     * Builds the video surface with the carried completion / impression /
     * end-card latches.
     */
    private fun presentVideo(
        host: FullscreenAdHandler,
        response: AdResponse.VideoResponse,
        config: LoadConfig,
        shownReported: Boolean,
        impressionReported: Boolean,
        firerMask: Int,
        videoCompleted: Boolean,
        endCardImpressionFired: Boolean,
    ) {
        // Unlike the other presenters, this one takes the restored quartile firer mask, the
        // completion flag and the end-card latch, so a recreation resumes the tracking already
        // fired.
        val presenter = VideoSurfaceContent(
            this, response, config, host.networkName(),
            shownReported, impressionReported, firerMask, videoCompleted,
            endCardImpressionFired,
            rendererLossHandler = rendererLossHandler,
        )
        this.presenter = presenter
        presenter.onShown = {
            (host as FullscreenAd.ShowSession).reportShown(
                presenter.omidSessionState,
                presenter.fitVerdict,
                presenter.adView.playerBoot,
                null
            )
        }
        presenter.onImpression = { host.reportImpression(presenter.omidSessionState, null) }
        // The local `config` shadows the parameter and is looked up again from the controller each
        // time the end card appears.
        presenter.onEndCardShown = {
            val fitVerdict = presenter.fitVerdict
            val session = host as FullscreenAd.ShowSession
            val owner = session.controller
            val config = owner.config ?: owner.defaultConfig()
            val networkName = session.networkName()
            EventReporter.report(
                AdEventFactory.createLoadEvent(
                    EventType.EndCardShown, config, networkName,
                    extraData = AdEventFactory.buildExtras(fitVerdict)
                )
            )
        }
        presenter.onClick = { reportClick(host) }
        presenter.onError = { message: String ->
            val playerBoot = presenter.adView.playerBoot
            (host as FullscreenAd.ShowSession).reportPlaybackFailure(message, playerBoot, null)
            if (!isFinishing) close()
        }
        // Rewards go through `fireRewardOnce`, so repeated completion signals grant the reward at
        // most once.
        presenter.onReward = { fireRewardOnce(host) }
        presenter.attach(rootContainer) { finishIfRunning() }
    }

    /**
     * Renders the host's creative with the matching presenter (video, static
     * image or HTML).
     */
    private fun presentCreative(
        host: FullscreenAdHandler,
        shownReported: Boolean,
        impressionReported: Boolean,
        firerMask: Int,
        videoCompleted: Boolean,
        endCardImpressionFired: Boolean,
        staticDisplayCompleted: Boolean,
    ) {
        val session = host as FullscreenAd.ShowSession
        // An SDK-requested finish marks the close as requested.
        session.finish {
            // `onDestroy` reads `closeRequested` to label a dismissal before shown as
            // SDK-requested rather than external.
            closeRequested = true
            if (!isFinishing) finish()
        }
        val owner = session.controller
        // A controller without its own config falls back to `defaultConfig()`; every report in
        // this class does the same.
        val config = owner.config ?: owner.defaultConfig()

        // Reuse the loss handler kept for this host, or create and keep a new one.
        val cached = PendingAdHolder.pending
        val handler: RendererLossHandler
        if (cached != null) {
            val (cachedHost, cachedHandler) = cached
            handler = if (cachedHost !== host) {
                createRendererLossHandler(config, host).also { PendingAdHolder.pending = host to it }
            } else {
                cachedHandler
            }
        } else {
            handler = createRendererLossHandler(config, host).also { PendingAdHolder.pending = host to it }
        }
        // Assigned before any presenter is built, because all three constructors receive it.
        this.rendererLossHandler = handler

        val response = host.response()
        // An unrecognized response leaves `presenter` null and finishes the activity. `onResume`
        // then never starts anything, and the orientation falls back to Portrait.
        when (response) {
            is AdResponse.VideoResponse -> {
                presentVideo(
                    host,
                    response,
                    config,
                    shownReported,
                    impressionReported,
                    firerMask,
                    videoCompleted,
                    endCardImpressionFired,
                )
            }
            is AdResponse.StaticResponse -> {
                // Static and HTML presenters share one restored completion latch, saved from
                // whichever of the two was active.
                presentStatic(
                    host, response, config, shownReported, impressionReported, staticDisplayCompleted
                )
            }
            is AdResponse.HtmlResponse -> {
                presentHtml(
                    host, response, config, shownReported, impressionReported, staticDisplayCompleted
                )
            }
            else -> {
                VelocityLogger.log(TAG, "unsupported creative type — finishing", 83)
                finish()
            }
        }

        // File-input wiring for html creatives that allow uploads.
        val base = presenter as? BaseFullscreenAd
        // The wiring is installed only for HTML that allows uploads and for a presenter that
        // extends `BaseFullscreenAd`. The flag makes `onDestroy` clear the session's upload and
        // capture directories.
        if (response is AdResponse.HtmlResponse && response.allowFileUpload && base != null) {
            ownsPickerSession = true
            base.fileChooserHandler = FileChooserReference(this)
            base.fileChooserCancel = CancelPendingAction(sessionController)
        }
    }

    /**
     * Hands a file-chooser request to the session controller while the
     * activity is alive; returns whether it was accepted.
     */
    fun openFileChooser(callback: ValueCallback<Array<Uri>>): Boolean {
        // Once finishing or destroyed, the method returns false without touching the callback.
        if (!isFinishing && !isDestroyed) {
            sessionController.showChooser(callback)
            return true
        }
        return false
    }

    /** Reports a click event and forwards the click to the show session. */
    private fun reportClick(host: FullscreenAdHandler) {
        val session = host as FullscreenAd.ShowSession
        val owner = session.controller
        val config = owner.config ?: owner.defaultConfig()
        val networkName = session.networkName()
        // The Clicked event is reported before the session's `onPresent` runs.
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.Clicked, config, networkName))
        session.onPresent()
    }

    /** Grants the reward at most once, and only for a rewarded ad. */
    private fun fireRewardOnce(host: FullscreenAdHandler) {
        // `rewardFired` is restored from saved state, so a recreated instance does not grant
        // again. A non-rewarded launch never grants.
        if (rewarded && !rewardFired) {
            rewardFired = true
            host.grantReward()
        }
    }

    private fun closeIfActive() {
        if (!isFinishing) close()
    }

    /**
     * Lets the presenter handle the close and finishes the activity.
     */
    fun close() {
        VelocityLogger.info(TAG, "close — finishing activity")
        // The presenter's `onClose` runs before `finish`, while its views are still attached.
        presenter?.onClose()
        finish()
    }

    // Set when the SDK requested the finish through the show session.
    private var closeRequested = false

    // Whether the reward was already granted for this show.
    private var rewardFired = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Android calls this only for changes the activity handles itself instead of being
        // recreated. The presenter is reactivated, new insets are requested, and a relayout
        // follows.
        super.onConfigurationChanged(newConfig)
        presenter?.reactivate()
        rootContainer.requestApplyInsets()
        presenter?.relayout()
    }

    override fun onPause() {
        super.onPause()
        // `isFinishing` lets the presenter tell a final pause from a temporary one.
        presenter?.pause(isFinishing)
    }

    override fun onResume() {
        super.onResume()
        // Resume runs on every return to the foreground, but `start` runs only on the first resume
        // after a host was resolved.
        presenter?.resume()
        // Start the presenter once, when a host was resolved.
        if (!started && hostSession != null) {
            started = true
            presenter?.start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The epoch marks the process; after process death it no longer matches
        // `TimingCounters.startNanos`, and `onCreate` refuses to present.
        outState.putLong(STATE_PROCESS_EPOCH, TimingCounters.startNanos)
        outState.putBoolean(STATE_SHOWN_REPORTED, presenter?.isShownReported() ?: false)
        outState.putBoolean(STATE_IMPRESSION_REPORTED, presenter?.isImpressionReported() ?: false)
        outState.putBoolean(STATE_REWARD_FIRED, rewardFired)
        // Presenters that are not video save false and 0 for the video-only latches.
        val video = presenter as? VideoSurfaceContent
        outState.putBoolean(STATE_VIDEO_COMPLETED, video?.videoCompleted ?: false)
        outState.putInt(STATE_FIRER_MASK, video?.let { it.firerState.mask() } ?: 0)
        outState.putBoolean(STATE_ENDCARD_IMPRESSION_FIRED, video?.endCardImpressionFired ?: false)
        val current = presenter
        val staticContent: BaseFullscreenAd? = current as? StaticImageContent
        val htmlContent: BaseFullscreenAd? = current as? HtmlCreativeSurface
        // Only static or HTML presenters carry `displayCompleted`; both save it under the same
        // key.
        val displayCompleted = when {
            staticContent != null -> staticContent.displayCompleted
            htmlContent != null -> htmlContent.displayCompleted
            else -> false
        }
        outState.putBoolean(STATE_STATIC_DISPLAY_COMPLETED, displayCompleted)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again whenever focus returns, for example after a dialog or a swipe
        // has shown them.
        if (hasFocus) {
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // No focus changes are forwarded while finishing.
        if (!isFinishing) presenter?.onFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        // A dead observer can no longer remove listeners, so the removal is skipped in that case.
        globalLayoutListener?.let { listener ->
            rootContainer.viewTreeObserver
                .takeIf { it.isAlive }
                ?.removeOnGlobalLayoutListener(listener)
            globalLayoutListener = null
        }

        val controller = sessionController
        // Picker directories are kept across configuration changes because the recreated instance
        // continues the same session.
        val clearPickerFiles = ownsPickerSession && !isChangingConfigurations
        // These two calls run on every destroy, including configuration changes.
        controller.deleteCaptureFile()
        controller.deliverFiles(null)
        if (clearPickerFiles) {
            // Clear this session's upload and capture directories off the main thread.
            val applicationContext = controller.activity.applicationContext
            val name = controller.sessionDirectory()
            val uploadsName = controller.sessionDirectory()
            // Example: name "fullscreen-1000-42" targets the
            // "velocity_ads_agent_uploads/fullscreen-1000-42" folder under the cache directory. A
            // null name targets the uploads root itself.
            val uploadsDir = if (uploadsName != null) {
                File(File(applicationContext.cacheDir, "velocity_ads_agent_uploads"), uploadsName)
            } else {
                File(applicationContext.cacheDir, "velocity_ads_agent_uploads")
            }
            val capturesName = controller.sessionDirectory()
            val capturesDir = if (capturesName != null) {
                File(File(applicationContext.cacheDir, "velocity_ads_agent_captures"), capturesName)
            } else {
                File(applicationContext.cacheDir, "velocity_ads_agent_captures")
            }
            // Deletion runs on the controller's purge scope, off the main thread.
            controller.purgeScope.launch { clearCacheDirectories(uploadsDir, capturesDir, name) }
        }

        // Fit verdict, aux info, player boot and the impression flag are read before destroy() and
        // before presenter is nulled, because the dismissal report below needs them.
        val current = presenter
        val fitVerdict = current?.fitVerdict()
        val auxInfo = current?.auxInfo()
        val playerBoot = current?.playerBoot()
        val impressionReported = current?.isImpressionReported() ?: false
        current?.destroy()
        presenter = null

        // Only the instance that owns the guard runs teardown, and not during a configuration
        // change. A recreation keeps the slot.
        if (ownsGuard && !isChangingConfigurations) {
            val lossHandler = rendererLossHandler
            // A loss still pending when the surface closes is resolved with the impression flag
            // captured above.
            if (lossHandler != null && lossHandler.pendingLoss != null) {
                lossHandler.resolveLoss(
                    impressionReported,
                    "surface closed before the recovered player came back",
                    null
                )
            }
            val counter = TimingCounters.fullscreenSlot
            // Example: token 42 first tries -42→0 (confirmed form), then 42→0 (unconfirmed form).
            // A slot that now holds another session's value is left untouched.
            if (!counter.compareAndSet(-sessionToken, 0L)) {
                counter.compareAndSet(sessionToken, 0L)
            }
            VelocityLogger.info(TAG, "destroyed — presenting guard released")
            // Guards against a second dismissal report from this instance.
            if (!dismissHandled) {
                dismissHandled = true
                val host = hostSession
                if (host != null) {
                    // Dismiss origin only matters while the ad was not yet shown.
                    val origin: DismissOrigin? =
                        if (current != null && !current.isShownReported()) {
                            // Before shown, the presenter's own origin wins. Otherwise an SDK
                            // close request gives sdkRequested, and anything else counts as
                            // finished externally. Once shown, the origin is null.
                            current.dismissOrigin() ?: if (closeRequested) {
                                DismissOrigin.sdkRequested()
                            } else {
                                VelocityLogger.log(
                                    TAG,
                                    "destroyed before shown without an SDK close request — finished externally",
                                    135
                                )
                                DismissOrigin.finishedExternally()
                            }
                        } else {
                            null
                        }
                    val session = host as FullscreenAd.ShowSession
                    // The session-level flag prevents a second dismissal handling for the same
                    // session.
                    if (!session.dismissed) {
                        session.dismissed = true
                        session.beforeDismiss()
                        // A show-failed event goes out only when the session neither showed nor
                        // already failed.
                        if (!session.shown && !session.failed) {
                            // Example: a null origin yields "source=unknown" and no reason text.
                            val source = origin?.source ?: "unknown"
                            val reason = origin?.reason?.let { ", reason=$it" } ?: ""
                            val owner = session.controller
                            EventReporter.report(
                                AdEventFactory.showFailedEvent(
                                    owner.config ?: owner.defaultConfig(),
                                    session.networkName(),
                                    MeltaVanErrorCode.INTERNAL_ERROR,
                                    "Fullscreen ad dismissed before shown (source=$source$reason)",
                                    playerBoot,
                                    session.controller.adTtlMsAtShowOrAbort,
                                    null
                                )
                            )
                        }
                        // The session is detached from the controller before its state changes.
                        session.controller.activeSession.set(null)
                        session.controller.releaseSession(session)
                        // Each compare-and-set moves the state only from PRESENTING: a failed show
                        // returns to IDLE, anything else becomes SPENT. Any other state is left as
                        // it is.
                        if (session.failed) {
                            session.controller.state.stateRef.compareAndSet(
                                AdStateMachine.AdState.PRESENTING, AdStateMachine.AdState.IDLE
                            )
                        } else {
                            session.controller.state.stateRef.compareAndSet(
                                AdStateMachine.AdState.PRESENTING, AdStateMachine.AdState.SPENT
                            )
                        }
                        // The pending request is taken atomically and its listener and callback
                        // are cleared, so nothing calls back into it later.
                        val request = session.controller.pendingShowRequest.getAndSet(null)
                        if (request != null) {
                            request.listener = null
                            request.callback = null
                        }
                        session.controller.onShowFinished()
                        val owner = session.controller
                        val config = owner.config ?: owner.defaultConfig()
                        val networkName = session.networkName()
                        // The fit verdict, origin and aux info captured before `destroy` go into
                        // the Dismissed extras.
                        EventReporter.report(
                            AdEventFactory.createLoadEvent(
                                EventType.Dismissed, config, networkName,
                                extraData = AdEventFactory.buildExtras(fitVerdict, origin, renderDiagnostic = auxInfo)
                            )
                        )
                        // The Dismissed event is reported before the session is notified.
                        session.onDismiss()
                    }
                }
            }
            // Cleared so no later code path can reach the host through this instance.
            hostSession = null
        } else {
            // The guard is kept so the recreated instance passes the abs check in `onCreate`.
            VelocityLogger.info(
                TAG,
                "destroyed (ownsGuard=$ownsGuard, isChangingConfigurations=$isChangingConfigurations) — guard retained"
            )
        }
        super.onDestroy()
    }

    /**
     * Holds the test-replaceable dispatcher, the saved-state keys and the session-name helpers
     * used for cache pruning.
     */
    companion object {
        // IO dispatcher used by the session controller; replaceable in tests.
        @JvmField
        @Volatile
        var ioDispatcher: CoroutineDispatcher = Dispatchers.IO

        /**
         * Stores `TimingCounters.startNanos`; `onCreate` compares it to detect a recreation in a
         * new process.
         */
        private const val STATE_PROCESS_EPOCH = "vlc_fullscreen_process_epoch"

        private const val STATE_SHOWN_REPORTED = "vlc_fullscreen_shown_reported"
        private const val STATE_REWARD_FIRED = "vlc_fullscreen_reward_fired"
        private const val STATE_VIDEO_COMPLETED = "vlc_fullscreen_video_completed"
        private const val STATE_FIRER_MASK = "vlc_fullscreen_firer_mask"
        private const val STATE_ENDCARD_IMPRESSION_FIRED =
            "vlc_fullscreen_endcard_impression_fired"
        private const val STATE_IMPRESSION_REPORTED = "vlc_fullscreen_impression_reported"
        private const val STATE_STATIC_DISPLAY_COMPLETED = "vlc_fullscreen_static_display_completed"

        /** Cache directory name of a session: `fullscreen-<epoch>-<token>`. */
        private fun buildSessionName(epoch: Long, token: Long): String =
            "fullscreen-$epoch-$token"

        /**
         * A session directory is stale unless it is well-formed, belongs to this
         * process epoch and its token is not older than [token].
         */
        private fun isStaleSessionName(name: String, epoch: Long, token: Long): Boolean {
            // Example: with epoch 1000 and token 42, "fullscreen-1000-42" and "fullscreen-1000-50"
            // are kept, while "fullscreen-1000-41", "fullscreen-999-42" and "fullscreen-1000" are
            // stale. A name without the prefix or with a negative number splits into a wrong part
            // count and is stale.
            val parts = name.removePrefix("fullscreen-").split('-')
            val namedEpoch = parts.getOrNull(0)?.toLongOrNull()
            val namedToken = parts.getOrNull(1)?.toLongOrNull()
            return parts.size != 2 || namedEpoch == null || namedToken == null ||
                namedEpoch != epoch || namedToken < token
        }
    }

    /**
     * Builds a [RendererLossHandler] for the host's load config and network.
     */
    private fun createRendererLossHandler(
        config: LoadConfig,
        host: FullscreenAdHandler,
    ): RendererLossHandler =
        RendererLossHandler(config, host.networkName(), TAG)

    private fun finishIfRunning() {
        // Same guard as `closeIfActive`: closing while already finishing is skipped.
        if (!isFinishing) close()
    }

}

/**
 * File-level tag shared by every log call and passed to each `RendererLossHandler`.
 */
private const val TAG = "FullscreenAdActivity"
