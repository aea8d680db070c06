package unnamed

import android.content.Context
import kotlinx.coroutines.withTimeout

/**
 * Runs [TimeoutBlock] for the given context, limited to 100 ms.
 */
suspend fun TimeoutAction(context: Context) =
    withTimeout(100) { TimeoutBlock(context) }
