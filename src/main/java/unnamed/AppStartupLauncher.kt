package unnamed

import android.content.Context

/**
 * Runs [StartupTask] for the given context.
 */
internal class AppStartupLauncher(
    private val context: Context,
) {
    /**
     * Runs the task and returns its result.
     */
    suspend fun launch(): Any? = StartupTask.run(context)
}
