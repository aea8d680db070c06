/*
 * Turns INIT and AUCTION requests into JSON POSTs over the shared OkHttpClient and maps the
 * outcome to an AdResult. Each public method serializes with Gson, builds the call against
 * baseUrl, runs it inside use, and passes the response to its handler. The handlers check the
 * status, then 204, then the body, then Gson parsing, so each failure gets its own error code.
 * Only AUCTION bodies may be gzipped, under a remote config flag, and only AUCTION treats 204 as
 * an empty result.
 */
package unnamed

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.tools.GsonProvider
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for communicating with the bidder ad server.
 */
internal class AdClient(
    val baseUrl: String = "https://gateway.example",
    private val okHttpClient: OkHttpClient
) {

    /**
     * Returns the body to send plus the Content-Encoding value for it: the gzip wrapper with
     * "gzip" on success, or, if wrapping or the size lookups throw, the original body with a null
     * encoding, so the caller adds no header and sends plain JSON that matches its headers.
     */
    private fun gzipBody(body: RequestBody): Pair<RequestBody, String?> {
        return try {
            val gzipped = GzipRequestBody(body)
            VelocityLogger.info(
                TAG,
                "AUCTION request body gzipped: ${body.contentLength()} → ${gzipped.gzippedContent.size} bytes"
            )
            gzipped to "gzip"
        } catch (e: Exception) {
            VelocityLogger.error(
                TAG,
                "AUCTION gzip failed; sending uncompressed body",
                e
            )
            body to null
        }
    }

    companion object {
        private const val TAG = ""

        /**
         * Builds an HTTP error whose message holds the status code and, if present, the response body.
         */
        private fun createHttpError(message: String, statusCode: Int, responseBody: String?): MeltaVanError {
            // Example: message "AUCTION failed", status 503, body "busy" gives "AUCTION failed -
            // HTTP 503 | Response: busy"; a null or empty body leaves "AUCTION failed - HTTP 503".
            val baseMessage = "$message - HTTP $statusCode"
            val fullMessage = if (!responseBody.isNullOrEmpty()) "$baseMessage | Response: $responseBody" else baseMessage
            return MeltaVanError(MeltaVanErrorCode.HTTP_FAILURE, fullMessage)
        }
    }

    /**
     * Sends a request to the INIT endpoint.
     */
    suspend fun requestInit(
        request: InitRequest
    ): AdResult<InitResponse> {
        // The outer try catches failures before the call is built, such as Gson serialization, and
        // turns them into INTERNAL_ERROR without logging; the inner try covers building and
        // executing the call.
        return try {
            val requestBody = GsonProvider.serializerGson
                .toJson(request)
                .toRequestBody("application/json".toMediaType())

            try {
                // The INIT body is never compressed: the encoding is fixed to null, so the apply
                // block below adds no Content-Encoding header.
                val (httpRequestBody, contentEncoding) = Pair<RequestBody, String?>(requestBody, null)

                val request = Request.Builder()
                    .url("$baseUrl/mobile/init")
                    .post(httpRequestBody)
                    .addHeader("Content-Type", "application/json")
                    .apply {
                        contentEncoding?.let { addHeader("Content-Encoding", it) }
                    }
                    .build()

                // execute() blocks the calling thread until the response arrives; use closes the
                // response after the handler reads the body, even if the handler throws.
                okHttpClient.newCall(request).execute().use { response ->
                    handleInitResponse(response)
                }
            } catch (e: IOException) {
                // OkHttp reports connection, timeout and I/O failures as IOException, mapped to
                // NETWORK_ERROR; this catch must stay before the general one or they would become
                // INTERNAL_ERROR.
                val error = MeltaVanError(
                    MeltaVanErrorCode.NETWORK_ERROR,
                    e.message ?: "Network error"
                )
                VelocityLogger.error(TAG, "Ad request failed due to a network error: ${error.message}", e)
                AdResult.Error(error)
            } catch (e: Exception) {
                val error = MeltaVanError(
                    MeltaVanErrorCode.INTERNAL_ERROR,
                    "Unexpected error: ${e.message}"
                )
                VelocityLogger.error(TAG, "Ad request failed due to an unexpected error: ${error.message}", e)
                AdResult.Error(error)
            }
        } catch (e: Exception) {
            AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.INTERNAL_ERROR,
                    "Unexpected error: ${e.message}"
                )
            )
        }
    }

    /**
     * Requests ad data from the AUCTION endpoint.
     */
    suspend fun requestAuction(
        request: AdRequestBody
    ): AdResult<AuctionResponse> {
        // This outer try also wraps the remote config lookup, so an exception there yields
        // INTERNAL_ERROR with no log entry.
        return try {
            val requestBody = GsonProvider.serializerGson
                .toJson(request)
                .toRequestBody("application/json".toMediaType())

            // Compress AUCTION body if the compressRequests config flag is enabled
            val compressRequests = RemoteConfig.getBoolean("compressRequests", false)

            try {
                // When compressRequests is true, gzipBody picks both body and encoding; otherwise
                // the plain body goes out with a null encoding.
                val (httpRequestBody, contentEncoding) = if (compressRequests) gzipBody(requestBody) else requestBody to null

                val request = Request.Builder()
                    .url("$baseUrl/v3/mobile/load")
                    .post(httpRequestBody)
                    .addHeader("Content-Type", "application/json")
                    .apply {
                        // The header is added only when gzipBody succeeded, so it always matches
                        // the bytes sent.
                        contentEncoding?.let { addHeader("Content-Encoding", it) }
                    }
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    handleAuctionResponse(response)
                }
            } catch (e: IOException) {
                val error = MeltaVanError(
                    MeltaVanErrorCode.NETWORK_ERROR,
                    e.message ?: "Network error"
                )
                VelocityLogger.error(TAG, "Ad request failed due to a network error: ${error.message}", e)
                AdResult.Error(error)
            } catch (e: Exception) {
                val error = MeltaVanError(
                    MeltaVanErrorCode.INTERNAL_ERROR,
                    "Unexpected error: ${e.message}"
                )
                VelocityLogger.error(TAG, "Ad request failed due to an unexpected error: ${error.message}", e)
                AdResult.Error(error)
            }
        } catch (e: Exception) {
            AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.INTERNAL_ERROR,
                    "Unexpected error: ${e.message}"
                )
            )
        }
    }



    /**
     * Parses the HTTP response from the INIT endpoint.
     */
    private fun handleInitResponse(response: Response): AdResult<InitResponse> {
        // Any status outside 200–299 is an HTTP_FAILURE; the error body is read so the server's
        // message lands in the error text and the log.
        if (!response.isSuccessful) {
            val errorBody = response.body?.string()
            val error = createHttpError("INIT failed", response.code, errorBody)
            
            VelocityLogger.error(TAG, error.message)
            
            return AdResult.Error(error)
        }

        // OkHttp counts 204 as successful, so it passes the check above and must be caught here;
        // INIT treats it as HTTP_FAILURE, whereas AUCTION treats it as no bid.
        if (response.code == 204) {
            return AdResult.Error(
                createHttpError("Unexpected 204 No Content for INIT", 204, null)
            )
        }

        val responseBodyString = response.body?.string()
        // A missing, empty or whitespace-only body becomes EMPTY_RESPONSE_BODY before Gson sees
        // it.
        if (responseBodyString.isNullOrBlank()) {
            return AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.EMPTY_RESPONSE_BODY,
                    "Empty response body"
                )
            )
        }

        return try {
            val initResponse = GsonProvider.getGson().fromJson(
                responseBodyString,
                InitResponse::class.java
            )

            // Gson returns null for the JSON literal null, reported as INVALID_RESPONSE rather
            // than a parse error.
            if (initResponse == null) {
                VelocityLogger.info(TAG, "INIT response parsed to null")
                return AdResult.Error(
                    MeltaVanError(
                        MeltaVanErrorCode.INVALID_RESPONSE,
                        "Invalid response"
                    )
                )
            }

            AdResult.Success(initResponse)
        } catch (e: Exception) {
            val errorMessage = "Failed to parse INIT response (HTTP ${response.code}): ${e.message}"
            VelocityLogger.error(TAG, errorMessage)
            AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.JSON_PARSE_ERROR,
                    "INIT response parsing failed: ${e.message}"
                )
            )
        }
    }

    /**
     * Parses the HTTP response from the AUCTION endpoint.
     */
    private fun handleAuctionResponse(response: Response): AdResult<AuctionResponse> {
        if (!response.isSuccessful) {
            val errorBody = response.body?.string()
            val error = createHttpError("AUCTION failed", response.code, errorBody)
            
            VelocityLogger.error(TAG, error.message)
            
            return AdResult.Error(error)
        }

        // A 204 from AUCTION means no bid: it becomes AdResult.Empty, so callers can tell no fill
        // apart from a failure.
        if (response.code == 204) {
            VelocityLogger.debug(TAG, "AUCTION - received 204 No Content")
            return noBidResult()
        }

        val responseBodyString = response.body?.string()
        if (responseBodyString.isNullOrBlank()) {
            return AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.EMPTY_RESPONSE_BODY,
                    "Empty response body"
                )
            )
        }

        return try {
            val auctionResponse = GsonProvider.getGson().fromJson(
                responseBodyString,
                AuctionResponse::class.java
            )

            if (auctionResponse == null) {
                VelocityLogger.info(TAG, "AUCTION response parsed to null")
                return AdResult.Error(
                    MeltaVanError(
                        MeltaVanErrorCode.INVALID_RESPONSE,
                        "Invalid response"
                    )
                )
            }

            AdResult.Success<AuctionResponse>(auctionResponse)
        } catch (e: Exception) {
            val errorMessage = "Failed to parse AUCTION response (HTTP ${response.code}): ${e.message}"
            VelocityLogger.error(TAG,
                errorMessage
            )
            AdResult.Error(
                MeltaVanError(
                    MeltaVanErrorCode.JSON_PARSE_ERROR,
                    "AUCTION response parsing failed: ${e.message}"
                )
            )
        }
    }

    /**
     * Creates a no-bid result.
     */
    private fun noBidResult(): AdResult<AuctionResponse> {
        // Empty carries no payload; here it is returned only for a 204 AUCTION response.
        return AdResult.Empty
    }

}
