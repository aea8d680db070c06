/*
 * Holds the Play Store package id that Gson reads from the "packageId" field and exposes
 * read-only.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatPlayStore(
    @SerializedName("packageId")
    private val packageId: String? = null
) {
    fun packageId(): String? = packageId
}
