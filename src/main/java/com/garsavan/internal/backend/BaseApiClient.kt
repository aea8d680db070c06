/*
 * Provides a shared Ktor HttpClient for backend API subclasses, built from the given engine with
 * JSON content negotiation, timeouts from TimeoutConfig, debug logging and, when enableRetries is
 * true, automatic retries. Subclasses send requests through client. Inside a request builder they
 * can change timeouts and retries for one call with applyPolicy. They pass caught exceptions to
 * handleApiException, which logs them and returns a failed Result.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.SocketTimeoutException

internal abstract class BaseApiClient(
    engine: HttpClientEngine,
    timeoutConfig: TimeoutConfig = TimeoutConfig(),
    enableRetries: Boolean = true
) {
    protected val contentType = ContentType.Application.Json

    /**
     * Decoding ignores fields the models lack. With explicitNulls off, null properties are left
     * out when encoding and absent ones decode as null, while encodeDefaults still writes
     * properties left at their default values.
     */
    protected val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    protected val client: HttpClient = HttpClient(engine) {
        if (enableRetries) {
            install(HttpRequestRetry) {
                maxRetries = RETRY_ATTEMPTS
                retryOnException(retryOnTimeout = true)
                retryOnServerErrors()
                // Waits between attempts roughly double from the 500 ms base and never exceed 5000
                // ms; with maxRetries at 3, a failing call is tried at most four times.
                exponentialDelay(baseDelayMs = RETRY_DELAY_BASE, maxDelayMs = RETRY_DELAY_MAX)

                // Each retried request carries its current retry number in the x-retry-count
                // header.
                modifyRequest { request ->
                    request.headers.append("x-retry-count", retryCount.toString())
                }
            }
        }

        install(ContentNegotiation) {
            json(json = json)
        }

        install(HttpTimeout) {
            connectTimeoutMillis = timeoutConfig.connectMs
            socketTimeoutMillis = timeoutConfig.socketMs
            requestTimeoutMillis = timeoutConfig.requestMs
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    GarsavanLogger.debug(TAG, message)
                }
            }
            // ALL logs headers and bodies at debug level; the sanitizer below masks the values of
            // the API key and Authorization headers in those logs.
            level = LogLevel.ALL
            sanitizeHeader { header ->
                header.equals("x-api-key", ignoreCase = true) ||
                    header.equals(HttpHeaders.Authorization, ignoreCase = true)
            }
        }
    }

    /**
     * Overrides the client-wide request and socket timeouts and the retry settings for a single
     * request. The connect timeout stays as TimeoutConfig set it. The retry block only has an
     * effect when enableRetries installed HttpRequestRetry.
     */
    protected fun HttpRequestBuilder.applyPolicy(policy: RequestPolicy) {
        timeout {
            requestTimeoutMillis = policy.requestTimeoutMs
            socketTimeoutMillis = policy.socketTimeoutMs
        }
        retry {
            maxRetries = policy.maxRetries
            retryOnException(retryOnTimeout = true)
            retryOnServerErrors()
            exponentialDelay(baseDelayMs = RETRY_DELAY_BASE, maxDelayMs = RETRY_DELAY_MAX)
        }
    }

    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        // Timeouts are logged as warnings without a stack trace; any other exception is logged as
        // an error together with the throwable.
        when (e) {
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> {
                GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
            }
            else -> GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
        }
        // The original exception is wrapped, so callers can still check its type on the failed
        // Result.
        return Result.failure(e)
    }

    private companion object {
        private const val TAG = "BaseApiClient"
        private const val RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_BASE = 500L
        private const val RETRY_DELAY_MAX = 5000L
    }
}
