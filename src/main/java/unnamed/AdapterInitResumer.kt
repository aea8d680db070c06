package unnamed

import io.meltavan.sdk.mediation.AdapterInitCallback
import io.meltavan.sdk.models.AdapterConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Колбэк инициализации адаптера: при успехе возобновляет корутину с `true`,
 * при ошибке пишет её в лог и возобновляет с `false`.
 */
internal class AdapterInitResumer(
  private val continuation: CancellableContinuation<Boolean>,
  private val config: AdapterConfig,
) : AdapterInitCallback {
  override fun onSuccess() {
    continuation.resume(true)
  }

  override fun onFailure(error: String) {
    VelocityLogger.log(message = "${config.key} init failed: $error", line = 13)
    // Failure resumes with false rather than an exception, so the waiting caller keeps going. Each
    // continuation may be resumed only once, so only one of these callbacks may fire.
    continuation.resume(false)
  }
}
