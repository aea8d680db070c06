/*
 * Init call body written by Gson under the listed keys.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Fields are private, so other code can only serialize the request; expectedBridgeVersion is 2
 * unless a caller passes another value.
 */
internal data class InitRequest(
  @SerializedName("appKey") private val appKey: String,
  @SerializedName("publisherUserId") private val userId: String? = null,
  @SerializedName("sessionId") private val sessionId: String,
  @SerializedName("metadata") private val metadata: RequestMetadata,
  // Bridge version the SDK expects
  @SerializedName("expectedBridgeVersion") private val expectedBridgeVersion: Int = 2
)
