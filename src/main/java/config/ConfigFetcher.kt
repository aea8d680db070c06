package config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.soltalin.sdk.adapter.max.BuildConfig
import net.soltalin.sdk.adapter.max.SoltaLinAdapter
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The Google ad unit that stands for one MAX placement.
 */
class AdUnitConfig(val adUnitId: String)

object ConfigFetcher {
    /**
     * Java system property that, when set, replaces BuildConfig.CONFIG_API_URL. It is read at each fetch.
     */
    const val CONFIG_API_URL_PROPERTY = "soltalin.config.url"

    /**
     * Asks the config service for the Google ad unit of the MAX placement adUnitId:
     * GET <url>?adunit=<adUnitId>, answered with 200 and {"adUnitId": "<Google ad unit id>"}.
     * Any other answer, and any failure on the way, gives null.
     */
    suspend fun fetch(adUnitId: String, context: Context): AdUnitConfig? = withContext(Dispatchers.IO) {
        try {
            val url = System.getProperty(CONFIG_API_URL_PROPERTY) ?: BuildConfig.CONFIG_API_URL
            val connection = URL("$url?adunit=${URLEncoder.encode(adUnitId, "UTF-8")}").openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    null
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(body).optString("adUnitId").takeIf { it.isNotEmpty() }?.let { AdUnitConfig(it) }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            SoltaLinAdapter.logDebug("Config fetch failed for adunit: $adUnitId: $e")
            null
        }
    }
}
