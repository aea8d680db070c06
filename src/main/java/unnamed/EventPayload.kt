/*
 * Gson-serialized event wrapper whose type defaults to "sdk_event" when callers omit it.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class EventPayload(
    @SerializedName("event_type") val eventType: String = "sdk_event",
    @SerializedName("data") val data: EventData,
)
