package unnamed

import android.content.Context
import com.google.gson.JsonElement
import io.meltavan.sdk.tools.GsonProvider
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object DeviceTokenManager {

  private val collector = DeviceInfoCollector()

  @Volatile internal var deviceToken: StaticTokenData? = null

  // Application context kept so the static data can be re-captured in the background.
  @Volatile private var appContext: Context? = null

  private val refreshing = AtomicBoolean(false)

  /**
   * SupervisorJob keeps the scope usable after a failed or cancelled capture.
   */
  @Volatile private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /** Captures the static device data and caches it for building tokens. */
  suspend fun captureStaticData(context: Context, label: String? = null) {
    // Stored before capturing, so an auto re-capture can still run if this attempt fails.
    appContext = context.applicationContext
    try {
      try {
        // On failure deviceToken keeps its previous value, possibly null.
        deviceToken = collector.getStaticDeviceData(context)
        val suffix = if (label == null) "" else " ($label)"
        Logger.debug("", "Device token static data captured successfully$suffix")
        // Starts the user agent lookup if it has not been started yet
        UserAgentProvider.refreshIfNeeded(context.applicationContext)
      } catch (e: CancellationException) {
        // Never swallow cancellation
        throw e
      } catch (e: Exception) {
        val suffix = if (label == null) "" else " during $label"
        Logger.warn(
          "DeviceTokenManager",
          "Failed to capture static device token data$suffix: ${e.message} " +
            "— SDK will continue using the previously cached static data if available."
        )
      }
    } finally {
      // Flag should be cleared even if CancellationException escapes.
      refreshing.set(false)
    }
  }

  /**
   * Builds the full [TokenData] from the cached static data.
   * (If nothing is cached yet, null is returned and a re-capture is scheduled.)
   */
  fun loadStaticData(): TokenData? {
    val token =
      deviceToken
        ?: run {
          // Only one caller wins the flag, so at most one re-capture runs at a time;
          // captureStaticData clears it when done.
          if (refreshing.compareAndSet(false, true)) {
            val ctx = appContext
            if (ctx == null) {
              // Clear the flag so a later call can retry once a Context exists.
              refreshing.set(false)
              Logger.warn("DeviceTokenManager", "DeviceTokenManager auto-reinit skipped: no Context available")
            } else {
              scope.launch { captureStaticData(ctx, label = "auto-reinit") }
            }
          }
          // Returns null even when a capture was just launched; data appears on a later call.
          return null
        }
    val ctx = appContext ?: return null
    return DeviceInfoCollector.buildTokenData(token, ctx)
  }

  internal fun toSortedJson(): String? {
    val token = loadStaticData() ?: return null
    val gson = GsonProvider.getGson()
    // Top-level keys are sorted alphabetically; nested values are kept as they are.
    val sortedMap = TreeMap<String, JsonElement>()
    for ((key, value) in gson.toJsonTree(token).asJsonObject.entrySet()) {
      sortedMap[key] = value
    }
    return gson.toJson(sortedMap)
  }
}
