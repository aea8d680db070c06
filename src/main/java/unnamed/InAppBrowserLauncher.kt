/*
 * Opens a URL in a Custom Tab started from the Activity found behind the given context. It returns
 * false when no Activity is found or the launch throws, and true once the intent has been started.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal object InAppBrowserLauncher {
    fun launch(context: Context, url: String): Boolean {
        val activity = context.findActivity()
        if (activity == null) {
            Logger.info("InAppBrowserLauncher", "InAppBrowserLauncher: no Activity context — falling back to external browser")
            return false
        }

        return try {
            // Built with default settings, the tab's intent is started through WebOpener along
            // with its start animation bundle.
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.setData(Uri.parse(url))
            WebOpener.startIntent(activity, customTabsIntent.intent, customTabsIntent.startAnimationBundle)
            true
        } catch (e: Exception) {
            Logger.w("InAppBrowserLauncher", "InAppBrowserLauncher: CustomTabsIntent.launchUrl failed — falling back", e)
            false
        }
    }
}
