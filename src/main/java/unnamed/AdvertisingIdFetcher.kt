/*
 * Exposes the Play services advertising ID lookup for a stored context as a suspend call.
 */
package unnamed

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingIdFetcher(
    private val context: Context
) {
    suspend fun fetch(): AdvertisingIdClient.Info {
        return AdvertisingIdClient.getAdvertisingIdInfo(context)
    }
}
