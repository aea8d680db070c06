package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared HTTP clients. Both use one connection pool and dispatcher; they differ only in timeouts.
 */
object ClientPool {

    /** Short timeouts, for tracker pings. */
    val shortClient: OkHttpClient by lazy {
        longClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Longer timeouts, for API calls and downloads. */
    val longClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
