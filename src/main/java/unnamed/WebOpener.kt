/*
 * Turns an ad click URL into a launched activity by trying handlers in order until one starts.
 * openUrl trims and classifies the URL, then passes intent: URIs to openIntentUri and every other
 * scheme to openByScheme. openIntentUri may call openByScheme in turn for its fallback URL or for
 * a market link. openByScheme tries store apps, the in-app browser, a plain VIEW intent, the
 * default browser's package and finally a chooser. Every launch goes through startIntent, and a
 * URL for which NavigationClickPolicy.clickTarget returns a value is reported through
 * ClickReporter instead of opened.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.safedk.android.utils.Logger
import io.meltavan.sdk.fullscreen.ClickReporter
import io.meltavan.sdk.fullscreen.NavigationClickPolicy

/** Opens web and store destinations for ad clicks. */
internal object WebOpener {

    /**
     * A null options selects the plain startActivity overload. In both cases
     * ActivityNotFoundException and SecurityException from the start are not caught here and reach
     * the caller.
     */
    fun startIntent(context: Context, intent: Intent, options: Bundle? = null) {
        if (options == null) {
            startActivityWithoutOptions(context, intent)
        } else {
            startActivityWithOptions(context, intent, options)
        }
    }

    /**
     * Returns true only when an activity was started. Returns false when the URI was reported, or
     * when no handler, usable fallback URL or package remains. A malformed URI makes
     * Intent.parseUri throw, which is not caught here; openUrl's catch turns it into false.
     */
    fun openIntentUri(
        context: Context,
        url: String,
        openMode: OpenMode,
        rateLimiter: RateLimiter?,
    ): Boolean {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

        // The data URL, or else the browser_fallback_url extra, is reported instead of opened
        // when its scheme is a blocked click scheme.
        val rawUrlExtra = intent.getStringExtra("browser_fallback_url")?.trim()?.takeIf { it.isNotBlank() }
        // The data string is checked first, and the fallback extra is checked only when the data
        // gives no report target.
        val reportUrl = (intent.dataString?.let { NavigationClickPolicy.clickTarget(it) }
            ?: rawUrlExtra?.let { NavigationClickPolicy.clickTarget(it) })
        if (reportUrl != null) {
            ClickReporter.report(reportUrl, ClickReporter.ReportKind.OPEN, null, rateLimiter)
            return false
        }

        // Kept for the store-page fallback below, which is used when neither the intent nor its
        // fallback URL can be opened.
        val packageName = intent.`package`

        // Drop explicit targeting and any flags from the URI so only a browsable handler
        // can receive the intent.
        intent.component = null
        intent.selector = null
        intent.clipData = null

        // Assigning flags replaces any flags parsed from the URI instead of adding to them.
        // NEW_TASK is needed because the context may not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        try {
            startIntent(context, intent)
            return true
        } catch (e: android.content.ActivityNotFoundException) {
            SdkLogger.info("", "intent: URI has no handler (${e.javaClass.simpleName}) — trying its fallbacks")
        } catch (e: SecurityException) {
            SdkLogger.info("", "intent: URI could not be launched (${e.javaClass.simpleName}) — trying its fallbacks")
        }

        // Lowercased so that a scheme such as "HTTPS" matches. A parse failure or a value without
        // a scheme gives null, which skips this fallback.
        val fallbackScheme = rawUrlExtra?.let { fallbackUrl ->
            try { Uri.parse(fallbackUrl).scheme?.lowercase() } catch (e: Exception) { null }
        }

        // A fallback that is itself an intent: URI is not followed; the package's store page is
        // tried next instead.
        if (rawUrlExtra != null && fallbackScheme != null && fallbackScheme != "intent") {
            SdkLogger.info("", "intent: URI has no handler — opening its browser_fallback_url")
            return openByScheme(context, rawUrlExtra, fallbackScheme, openMode)
        }

        if (packageName != null && packageName.isNotBlank()) {
            SdkLogger.info("", "intent: URI has no handler — opening the store page of its package")
            return openByScheme(context, "market://details?id=$packageName", "market", openMode)
        }

        SdkLogger.log(message = "No app available to open intent: URI — click suppressed", code = 179)
        return false
    }

    /**
     * Opens a URL supplied by an ad, classifying its scheme first.
     *
     * Returns `true` if the URL was handed to another app or the in-app browser, `false`
     * if it was empty, had no scheme, was reported instead of opened, or nothing handled it.
     * Exceptions while opening are logged and swallowed.
     */
    fun openUrl(
        context: Context,
        url: String,
        mode: OpenMode = OpenMode.EXTERNAL,
        rateLimiter: RateLimiter? = null,
    ): Boolean {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return false

        // A value such as "example.com/page" has no scheme and stops here with false.
        val scheme = try { Uri.parse(trimmed).scheme?.lowercase() } catch (e: Exception) { null }
        if (scheme == null) {
            SdkLogger.info("", "click-through URL has no scheme — nothing to open")
            return false
        }

        // URLs with a blocked click scheme are reported instead of opened.
        val reportUrl = NavigationClickPolicy.clickTarget(trimmed)
        if (reportUrl != null) {
            ClickReporter.report(reportUrl, ClickReporter.ReportKind.OPEN, null, rateLimiter)
            return false
        }

        // Exceptions from either path, including a failed start inside openByScheme, are logged
        // with code 55 and turned into false.
        return try {
            if (scheme == "intent") {
                openIntentUri(context, trimmed, mode, rateLimiter)
            } else {
                openByScheme(context, trimmed, scheme, mode)
            }
        } catch (e: Exception) {
            SdkLogger.log(message = "Could not open ad URL", code = 55, throwable = e)
            false
        }
    }

    /**
     * Returns true if the package of [intent] is installed or, when it names no package,
     * if some activity resolves it.
     */
    fun canResolve(context: Context, intent: Intent): Boolean {
        val pkg = intent.`package`
        // With a package set, this only checks that the package is installed, not that one of its
        // activities matches the intent.
        if (pkg != null) {
            return try {
                context.packageManager.getPackageInfo(pkg, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, as startActivity
        // requires for implicit intents.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        return resolved != null
    }

    fun openByScheme(
        context: Context,
        url: String,
        scheme: String,
        openMode: OpenMode,
    ): Boolean {
        // market:// URLs and play.google.com store links go to the Play Store app first,
        // then the Amazon Appstore, then the https store page.
        val storeIntents: StoreIntentResult? = run {
            // A URL that fails to parse skips store handling and goes on to the generic path.
            val parsedUri = try { Uri.parse(url) } catch (e: Exception) { null } ?: return@run null
            // Shadows the scheme parameter: the store check uses the scheme parsed here, while the
            // steps after the store block use the one passed in.
            val scheme = parsedUri.scheme?.lowercase()
            val host = parsedUri.host?.lowercase()
            when {
                scheme == "market" -> {
                    // A market URL without an id still gets the Play Store intent, but it has no
                    // Amazon or https fallback.
                    val id = parsedUri.getQueryParameter("id")?.takeIf { it.isNotBlank() }
                    StoreIntentResult(
                        intent = Intent(Intent.ACTION_VIEW, parsedUri)
                            .setPackage("com.android.vending")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        amazonIntent = id?.let {
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("amzn://apps/android?p=$it"),
                            )
                                .setPackage("com.amazon.venezia")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                        httpsFallback = id?.let { "https://play.google.com/store/apps/details?id=$it" },
                    )
                }
                (scheme == "https" || scheme == "http") &&
                    host != null &&
                    (host == "play.google.com" || host.endsWith(".play.google.com")) -> {
                    // Matches play.google.com and its subdomains, not hosts that merely end in
                    // "play.google.com" without the dot. A Play link without an id is opened below
                    // as an ordinary web URL.
                    val id = parsedUri.getQueryParameter("id")?.takeIf { it.isNotBlank() }
                        ?: return@run null
                    StoreIntentResult(
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
                            .setPackage("com.android.vending")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        amazonIntent = Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=$id"))
                            .setPackage("com.amazon.venezia")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        httpsFallback = "https://play.google.com/store/apps/details?id=$id",
                    )
                }
                else -> null
            }
        }

        if (storeIntents != null) {
            // The Play Store intent names its package, so this succeeds whenever the Play Store
            // app is installed.
            if (canResolve(context, storeIntents.intent)) {
                startIntent(context, storeIntents.intent)
                return true
            }
            SdkLogger.info("", "Play Store app unavailable, trying fallbacks")
            storeIntents.amazonIntent?.let {
                if (canResolve(context, it)) {
                    startIntent(context, it)
                    return true
                }
                SdkLogger.info("", "Amazon Appstore unavailable, falling back to browser")
            }
            // With no id, there is no https store page, so handling falls through to the generic
            // path with the original URL.
            if (storeIntents.httpsFallback != null) {
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(storeIntents.httpsFallback))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startIntent(context, fallbackIntent)
                return true
            }
        }

        // In-app mode opens web URLs in the in-app browser when it is available.
        if (openMode == OpenMode.IN_APP && (scheme == "https" || scheme == "http")) {
            // Returns true only if the in-app browser launched; otherwise the external paths below
            // are tried.
            if (InAppBrowserLauncher.launch(context, url)) return true
            SdkLogger.info("", "In-app browser unavailable — falling back to external browser")
        }

        val isWebUrl = scheme == "https" || scheme == "http"
        // This parse sits outside any try, so a throw here reaches openUrl's catch.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // BROWSABLE is added only for non-web schemes, so they reach only activities that declare
        // they accept links from a browser.
        if (!isWebUrl) intent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startIntent(context, intent)
            return true
        } catch (e: android.content.ActivityNotFoundException) {
            SdkLogger.info("", "Plain ACTION_VIEW failed (${e.javaClass.simpleName}) — trying fallbacks")
        } catch (e: SecurityException) {
            SdkLogger.info("", "Plain ACTION_VIEW failed (${e.javaClass.simpleName}) — trying fallbacks")
        }

        // Web URLs are retried scoped to the default browser before falling back to a chooser.
        if (isWebUrl) {
            // A bare https URI is resolved only to learn which package handles plain web links by
            // default; the ad URL plays no part in this lookup.
            val benignProbe = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val browserPkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.resolveActivity(
                    benignProbe,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.resolveActivity(benignProbe, PackageManager.MATCH_DEFAULT_ONLY)
            }?.activityInfo?.packageName
            if (browserPkg != null) {
                try {
                    // Scoping to that package means only the default browser can receive the URL,
                    // even if other apps claim its host.
                    val browserScoped = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(browserPkg)
                    startIntent(context, browserScoped)
                    SdkLogger.logEvent(message = "Ad URL opened via browser-scoped fallback ($browserPkg)", code = 104)
                    return true
                } catch (e: Exception) {
                    SdkLogger.info("", "Browser-scoped intent failed (${e.javaClass.simpleName}) — trying chooser")
                }
            }
        }

        // The query uses the same intent as the failed plain start, so non-web URLs keep their
        // BROWSABLE category here. An empty list means a chooser would have nothing to offer.
        val resolveAll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        if (resolveAll.isEmpty()) {
            SdkLogger.log(message = "No app available to open ad URL — click suppressed", code = 107)
            return false
        }
        // A null title leaves the chooser's title to the system default. NEW_TASK is added to the
        // chooser itself because the context may not be an Activity.
        val chooser = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startIntent(context, chooser)
        SdkLogger.logEvent(message = "Ad URL opened via system chooser fallback", code = 105)
        return true
    }

    /** Logs the call through SafeDK's logger, then starts the activity with [options]. */
    fun startActivityWithOptions(context: Context, intent: Intent?, options: Bundle?) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent, options)
    }

    /** Logs the call through SafeDK's logger, then starts the activity. */
    fun startActivityWithoutOptions(context: Context, intent: Intent?) {
        // As in startActivityWithOptions, a null intent is logged but ignored. Exceptions from
        // startActivity reach the caller.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }

    /**
     * intent is the Play Store intent and is always set. amazonIntent and httpsFallback are null
     * only for a market URL without an id.
     */
    data class StoreIntentResult(
        val intent: Intent,
        val amazonIntent: Intent?,
        val httpsFallback: String?,
    )
}
