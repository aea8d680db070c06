/*
 * Models per-event tracker URL lists read by Gson, each defaulting to an empty list, with
 * value-based equality, hashing and a readable string over all thirteen lists. Only impression and
 * clickTracking are read through StringOrListTypeAdapter; the other eleven use Gson's default list
 * handling. Equality, hashing and toString cover the same thirteen fields, so a field added to the
 * constructor must be added to all three to keep equal instances hashing alike.
 */
package unnamed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.models.StringOrListTypeAdapter

/**
 * Tracker URL lists, one list per tracked event.
 */
class FlatTrackers(
    @JsonAdapter(StringOrListTypeAdapter::class)
    @SerializedName("impression") val impression: List<String> = emptyList(),
    @JsonAdapter(StringOrListTypeAdapter::class)
    @SerializedName("clickTracking") val clickTracking: List<String> = emptyList(),
    @SerializedName("start") val start: List<String> = emptyList(),
    @SerializedName("firstQuartile") val firstQuartile: List<String> = emptyList(),
    @SerializedName("midpoint") val midpoint: List<String> = emptyList(),
    @SerializedName("thirdQuartile") val thirdQuartile: List<String> = emptyList(),
    @SerializedName("complete") val complete: List<String> = emptyList(),
    @SerializedName("skip") val skip: List<String> = emptyList(),
    @SerializedName("mute") val mute: List<String> = emptyList(),
    @SerializedName("unmute") val unmute: List<String> = emptyList(),
    @SerializedName("pause") val pause: List<String> = emptyList(),
    @SerializedName("resume") val resume: List<String> = emptyList(),
    @SerializedName("error") val error: List<String> = emptyList(),
) {
    /**
     * Compares every list with List.equals, so order matters: the same URLs in a different order
     * make two instances unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlatTrackers) return false
        // Short-circuits on the first differing list, checking them in constructor order.
        return impression == other.impression &&
            clickTracking == other.clickTracking &&
            start == other.start &&
            firstQuartile == other.firstQuartile &&
            midpoint == other.midpoint &&
            thirdQuartile == other.thirdQuartile &&
            complete == other.complete &&
            skip == other.skip &&
            mute == other.mute &&
            unmute == other.unmute &&
            pause == other.pause &&
            resume == other.resume &&
            error == other.error
    }

    /**
     * Folds the thirteen list hashes in field order with multiplier 31; Int overflow wraps
     * silently. Example: with every list empty each hash is 1, so result goes 1, then 1*31+1 = 32,
     * then 32*31+1 = 993, and so on.
     */
    override fun hashCode(): Int {
        var result = impression.hashCode()
        result = result * 31 + clickTracking.hashCode()
        result = result * 31 + start.hashCode()
        result = result * 31 + firstQuartile.hashCode()
        result = result * 31 + midpoint.hashCode()
        result = result * 31 + thirdQuartile.hashCode()
        result = result * 31 + complete.hashCode()
        result = result * 31 + skip.hashCode()
        result = result * 31 + mute.hashCode()
        result = result * 31 + unmute.hashCode()
        result = result * 31 + pause.hashCode()
        result = result * 31 + resume.hashCode()
        result = result * 31 + error.hashCode()
        return result
    }

    /**
     * Prints every URL of every list, so the string can be long for ads with many trackers.
     */
    override fun toString(): String =
        "FlatTrackers(impression=$impression, clickTracking=$clickTracking, start=$start, " +
            "firstQuartile=$firstQuartile, midpoint=$midpoint, thirdQuartile=$thirdQuartile, " +
            "complete=$complete, skip=$skip, mute=$mute, unmute=$unmute, pause=$pause, resume=$resume, " +
            "error=$error)"
}
