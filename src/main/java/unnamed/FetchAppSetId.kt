package unnamed

import android.content.Context
import com.google.android.gms.appset.AppSet
import kotlinx.coroutines.tasks.await

/**
 * Coroutine-based wrapper around `AppSet.getClient(context).appSetIdInfo`.
 * Returns the App Set ID.
 */
internal suspend fun fetchAppSetId(context: Context): String =
    AppSet.getClient(context).appSetIdInfo.await().id
