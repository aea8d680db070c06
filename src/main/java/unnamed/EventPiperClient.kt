/*
 * Sends event payloads as JSON to a collector endpoint and reports whether the server accepted
 * each one as a Boolean. sendEvent serializes the payload with the shared Gson serializer, logs
 * it, builds a POST to baseUrl/events, runs it on the calling thread and closes the response. Any
 * exception along the way is logged and turns into false instead of propagating.
 */
package unnamed

import io.meltavan.sdk.tools.GsonProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class EventPiperClient(
    private val baseUrl: String = "https://collector.example",
) {
    /**
     * Each instance builds its own client; connecting, reading and writing are each capped at 10
     * seconds.
     */
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Sends an event to `$baseUrl/events`.
     * Returns whether the server accepted it; failures are logged, not thrown.
     */
    fun sendEvent(payload: EventPayload): Boolean {
        return try {
            val json = GsonProvider.serializerGson.toJson(payload)
            VelocityLogger.info("", "Sending event: ${payload.data.eventCode}, $json")
            val body = json.toRequestBody("application/json".toMediaType())
            val request =
                Request.Builder()
                    .url("$baseUrl/events")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build()
            // execute() blocks until a response or timeout; use closes the response even when the
            // status check logs.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    VelocityLogger.info("", "Event ${payload.data.eventCode} rejected: HTTP ${response.code}")
                }
                // Only 2xx codes count, so a 500 or a 404 returns false.
                response.isSuccessful
            }
        } catch (e: Exception) {
            VelocityLogger.info("", "Failed to send event ${payload.data.eventCode}: ${e.message}")
            false
        }
    }
}
