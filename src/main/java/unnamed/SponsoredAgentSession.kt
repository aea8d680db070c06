package unnamed

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.atomic.AtomicInteger

/**
 * Session isolation for sponsored-agent WebViews, built on [androidx.webkit.Profile]
 * (`ProfileStore` / `WebViewCompat.setProfile`): the WebViews share one dedicated profile whose
 * cookies and storage are cleared between sessions. Where MULTI_PROFILE is unsupported, DOM storage
 * is switched off instead and cookies stay in the app's shared jar.
 */
internal object SponsoredAgentSession : AgentSessionHook {

    // Set once the unsupported-profile fallback has been logged.
    private var loggedUnsupported = false

    // Feature checks, backed by the WebViewFeature.isFeatureSupported() calls below.
    internal val multiProfileCheck: () -> Boolean = ::isMultiProfileSupported
    internal val deleteBrowsingDataCheck: () -> Boolean = ::isDeleteBrowsingDataSupported

    // The two sweeps runSweep drives.
    internal val browsingDataSweep: ((Boolean) -> Unit) -> Unit = { onDone -> deleteSponsoredStorage(onDone) }

    /**
     * browsingDataSweep reports whether deleteBrowsingData could be issued; storageSweep clears cookies
     * and storage and reports no result.
     */
    internal val storageSweep: (() -> Unit) -> Unit = { onDone -> clearSponsoredProfile(onDone) }

    // Gate between clears and WebView attaches, plus each WebView's release held while a clear runs.
    internal val clearGate = ClearGate(::enqueueSweep)

    /**
     * An entry exists only while its WebView's release is held back by a running clear.
     */
    internal val pendingByView = mutableMapOf<WebView, ClearGate.PendingWipe>()

    /**
     * True from the start of the browsing-data sweep until its result reaches finishSweep.
     */
    internal var sweepInProgress = false

    internal fun isDeleteBrowsingDataSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)

    // MULTI_PROFILE is the capability gate for the sponsored agent session.
    internal fun isMultiProfileSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    internal fun notifyTrue(onDone: (Boolean) -> Unit) = onDone(true)

    internal fun notifyFalse(onDone: (Boolean) -> Unit) = onDone(false)

    /**
     * The wipe is passed as storageSweep's completion, so it runs only after the profile's cookies
     * and storage are cleared.
     */
    internal fun enqueueSweep(wipe: () -> Unit) = storageSweep(wipe)

    // A check that throws counts as unsupported.
    internal fun isMultiProfileAvailable(): Boolean = try {
        multiProfileCheck()
    } catch (e: Exception) {
        false
    }

    /**
     * Returns false without ever calling onDone when a feature is missing or a clear is already
     * running. True means onDone runs later with the sweep's result.
     */
    override fun clearSession(onDone: (Boolean) -> Unit): Boolean {
        // Needs both MULTI_PROFILE and DELETE_BROWSING_DATA; otherwise nothing is cleared.
        if (!isMultiProfileAvailable()) return false
        // A throwing check also counts as unsupported, matching isMultiProfileAvailable.
        if (!(try { deleteBrowsingDataCheck() } catch (e: Exception) { false })) return false
        val wipe: (() -> Unit) -> Unit = { trackerDone -> runSweep(onDone, trackerDone) }
        // Only start a wipe if no clear is already underway.
        if (clearGate.state == ClearGate.ClearState.CLEARING) return false
        // Set before the wipe starts so a nested clearSession or attachProfile call sees CLEARING
        // and does not start a second clear.
        clearGate.state = ClearGate.ClearState.CLEARING
        // The gate's onCleared is the trackerDone callback, invoked once the sweep finishes and
        // before onDone.
        wipe(OnClearedRef(clearGate))
        return true
    }

    // Runs the browsing-data sweep, marked in progress until it reports back.
    private fun runSweep(onDone: (Boolean) -> Unit, trackerDone: () -> Unit) {
        sweepInProgress = true
        browsingDataSweep { cleared -> finishSweep(trackerDone, onDone, cleared) }
    }

    // The sweep-completion callback body the cookie sweep hands off to.
    private fun finishSweep(trackerDone: () -> Unit, onDone: (Boolean) -> Unit, cleared: Boolean) {
        sweepInProgress = false
        // trackerDone runs before onDone on both the success and fallback paths.
        if (cleared) {
            trackerDone()
            onDone(true)
        } else {
            // The browsing-data sweep failed: still clear the profile's cookies and storage, then report false.
            storageSweep { completeWithFalse(trackerDone, onDone) }
        }
    }

    // The storage-sweep completion callback body the fallback hands off to.
    private fun completeWithFalse(trackerDone: () -> Unit, onDone: (Boolean) -> Unit) {
        trackerDone()
        onDone(false)
    }

    /**
     * Removes the entry first so the map no longer holds the WebView once it is released.
     */
    private fun releaseViewWipe(webView: WebView, onReady: () -> Unit) {
        pendingByView.remove(webView)
        onReady()
    }

    // Binds the WebView to the sponsored profile and runs onReady once the profile is clean. Falls back
    // to switching off DOM storage when the profile can't be used.
    override fun attachProfile(webView: WebView, onReady: () -> Unit) {
        if (isMultiProfileAvailable()) {
            val attached = try {
                // Every helper uses this profile name. Changing it in one place would bind
                // WebViews to a profile the clears never touch.
                ProfileStore.getInstance().getOrCreateProfile("io.meltavan.sdk.sponsored-agent")
                WebViewCompat.setProfile(webView, "io.meltavan.sdk.sponsored-agent")
                true
            } catch (e: Exception) {
                // Fall back to the DOM-storage-off branch below instead of failing the WebView build.
                VelocityLogger.log(
                    "SponsoredAgentSession",
                    "Could not attach the sponsored-agent WebView profile; falling back to DOM-storage-off isolation",
                    147,
                    e,
                )
                false
            }
            // Clean: mark dirty and release now. Otherwise hold the release until the clear finishes,
            // starting a clear first if the profile is dirty.
            if (attached) {
                val release: () -> Unit = { releaseViewWipe(webView, onReady) }
                // Only the first WebView after a clean state goes straight through; every later
                // attach waits for a clear to finish.
                when (clearGate.state) {
                    ClearGate.ClearState.CLEAN -> {
                        clearGate.state = ClearGate.ClearState.DIRTY
                        release()
                    }
                    // A clear is already running, so the release joins the queue without starting
                    // another.
                    ClearGate.ClearState.CLEARING -> pendingByView[webView] = ClearGate.PendingWipe(release)
                        .also { clearGate.pendingWipes += it }
                    ClearGate.ClearState.DIRTY -> pendingByView[webView] = ClearGate.PendingWipe(release)
                        .also {
                            clearGate.pendingWipes += it
                            // Marked CLEARING before the clear starts so attaches arriving
                            // meanwhile only queue.
                            clearGate.state = ClearGate.ClearState.CLEARING
                            clearGate.starter(OnClearedRef(clearGate))
                        }
                }
                return
            }
        }
        // No profile isolation on this WebView: DOM storage is switched off so nothing it stores persists.
        webView.settings.domStorageEnabled = false
        if (!loggedUnsupported) {
            loggedUnsupported = true
            // Logged once per process.
            VelocityLogger.debug(
                "SponsoredAgentSession",
                "MULTI_PROFILE unsupported: sponsored-agent DOM storage disabled; cookies stay in the app's shared jar",
            )
        }
        // On this path onReady runs synchronously, before attachProfile returns.
        onReady()
    }

    /**
     * Deletes the sponsored profile's browsing data via [androidx.webkit.WebStorageCompat.deleteBrowsingData],
     * with callbacks posted to the main looper. Reports true when the deletion completes, false when the
     * request could not be issued.
     */
    private fun deleteSponsoredStorage(onDone: (Boolean) -> Unit) {
        // Both the completion callback and the failure report go through this main-looper handler.
        // That way onDone always runs on the main thread, after this call returns.
        val executor: Handler = Handler(Looper.getMainLooper())
        try {
            val webStorage = ProfileStore.getInstance()
                .getOrCreateProfile("io.meltavan.sdk.sponsored-agent").webStorage
            WebStorageCompat.deleteBrowsingData(
                webStorage,
                { command -> executor.post(command) },
                { notifyTrue(onDone) },
            )
        } catch (e: Exception) {
            VelocityLogger.log(
                "SponsoredAgentSession",
                "Could not delete the sponsored-agent profile data for the cache sweep",
                150,
                e,
            )
            // The request never went out; report false so the sweep still completes.
            executor.post { notifyFalse(onDone) }
        }
    }

    /**
     * Clears the sponsored profile's cookies and storage before a new session, running [onReady] once
     * both clears are done. If the profile can't be opened, [onReady] runs right away.
     */
    private fun clearSponsoredProfile(onReady: () -> Unit) {
        val profile = try {
            ProfileStore.getInstance().getOrCreateProfile("io.meltavan.sdk.sponsored-agent")
        } catch (e: Exception) {
            VelocityLogger.log(
                "SponsoredAgentSession",
                "Could not clear sponsored-agent profile before the session",
                149,
                e,
            )
            // Runs inline on the calling thread; the normal path delivers onReady through
            // onClearStepDone instead.
            onReady()
            return
        }
        clearProfileData(
            clearCookies = { done -> removeCookies(profile, done) },
            clearStorage = { done -> deleteAllStorage(profile, done) },
            onReady = onReady,
        )
    }

    // Runs both clears and counts their completions; a clear that throws counts as done.
    internal fun clearProfileData(
        clearCookies: (() -> Unit) -> Unit,
        clearStorage: (() -> Unit) -> Unit,
        onReady: () -> Unit,
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        // One count per clear. For example, cookies finish → 1, then storage finishes → 0 and
        // onReady runs. It is atomic so completions from any thread are each counted once.
        val pending = AtomicInteger(2)
        val stepDone = { onClearStepDone(pending, onReady, mainHandler) }
        try {
            clearCookies(stepDone)
        } catch (e: Exception) {
            VelocityLogger.log(
                "SponsoredAgentSession",
                "Could not clear sponsored-agent cookies before the session",
                149,
                e,
            )
            // A failed clear still counts down; otherwise pending never reaches zero and onReady
            // never runs.
            stepDone()
        }
        try {
            clearStorage(stepDone)
        } catch (e: Exception) {
            VelocityLogger.log(
                "SponsoredAgentSession",
                "Could not clear sponsored-agent storage before the session",
                149,
                e,
            )
            stepDone()
        }
    }

    internal fun removeCookies(profile: Profile, done: () -> Unit) {
        profile.cookieManager.removeAllCookies { done() }
    }

    internal fun deleteAllStorage(profile: Profile, done: () -> Unit) {
        profile.webStorage.deleteAllData()
        // done is called as soon as deleteAllData returns; no completion callback is awaited.
        done()
    }

    // The last step to finish runs onReady on the main looper (directly when already there).
    private fun onClearStepDone(pending: AtomicInteger, onReady: () -> Unit, mainHandler: Handler) {
        if (pending.decrementAndGet() != 0) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onReady()
        } else {
            mainHandler.post { onReady() }
        }
    }
}
