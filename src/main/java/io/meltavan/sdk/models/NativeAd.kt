/*
 * Native ad model that acts like a data class but keeps its images read-only. The constructor
 * takes the aspect-ratio map as a plain parameter. It copies it into an insertion-ordered map of
 * unmodifiable list copies and exposes only that. copy, equals, hashCode and toString are written
 * by hand over all eleven values, so every way of building an ad, including copy, goes through the
 * copying init block.
 */
package io.meltavan.sdk.models

import java.util.Collections
import java.util.LinkedHashMap
import java.util.ArrayList

/**
 * imagesByAspectRatio here is only a constructor parameter. The property of the same name is
 * assigned from it in init.
 */
class NativeAd(
    val adId: String,
    val title: String? = null,
    val description: String? = null,
    val callToAction: String? = null,
    val advertiserName: String? = null,
    val badgeLabel: String? = null,
    val advertiserIconUrl: String? = null,
    imagesByAspectRatio: Map<String, List<String>> = emptyMap(),
    val clickUrl: String,
    val impressionUrl: String,
    val preliminaryText: String? = null
) {
    /**
     * Each list is copied at construction and exposed, like the map itself, as an
     * unmodifiable collection, so callers cannot change the ad's images.
     */
    val imagesByAspectRatio: Map<String, List<String>>

    init {
        // LinkedHashMap keeps the caller's iteration order, so toString and traversal list ratios
        // as they were given.
        val copies = LinkedHashMap<String, List<String>>()
        for ((ratio, urls) in imagesByAspectRatio) {
            // ArrayList(urls) snapshots the list, so later changes to the caller's list never
            // reach the ad.
            copies[ratio] = Collections.unmodifiableList(ArrayList(urls))
        }
        this.imagesByAspectRatio = Collections.unmodifiableMap(copies)
    }

    /**
     * Returns an empty list for an unknown ratio instead of null, so getImages("9:16") on an ad
     * without that key gives [].
     */
    fun getImages(ratio: String): List<String> = imagesByAspectRatio[ratio] ?: Collections.emptyList()

    /**
     * Passing this.imagesByAspectRatio by default is cheap to reason about: the new instance's
     * init copies it again into fresh unmodifiable lists.
     */
    fun copy(
        adId: String = this.adId,
        title: String? = this.title,
        description: String? = this.description,
        callToAction: String? = this.callToAction,
        advertiserName: String? = this.advertiserName,
        badgeLabel: String? = this.badgeLabel,
        advertiserIconUrl: String? = this.advertiserIconUrl,
        imagesByAspectRatio: Map<String, List<String>> = this.imagesByAspectRatio,
        clickUrl: String = this.clickUrl,
        impressionUrl: String = this.impressionUrl,
        preliminaryText: String? = this.preliminaryText
    ): NativeAd = NativeAd(
        adId, title, description, callToAction, advertiserName, badgeLabel, advertiserIconUrl,
        imagesByAspectRatio, clickUrl, impressionUrl, preliminaryText
    )

    /**
     * Map equality compares contents, so two ads built from equal but distinct maps are equal,
     * regardless of whether the inputs were mutable.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeAd) return false
        return adId == other.adId && title == other.title && description == other.description &&
            callToAction == other.callToAction && advertiserName == other.advertiserName &&
            badgeLabel == other.badgeLabel && advertiserIconUrl == other.advertiserIconUrl &&
            imagesByAspectRatio == other.imagesByAspectRatio && clickUrl == other.clickUrl &&
            impressionUrl == other.impressionUrl && preliminaryText == other.preliminaryText
    }

    /**
     * Combines the same eleven values as equals, with 31 as the multiplier and 0 for nulls, so
     * equal ads always hash alike.
     */
    override fun hashCode(): Int {
        var result = adId.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (callToAction?.hashCode() ?: 0)
        result = 31 * result + (advertiserName?.hashCode() ?: 0)
        result = 31 * result + (badgeLabel?.hashCode() ?: 0)
        result = 31 * result + (advertiserIconUrl?.hashCode() ?: 0)
        result = 31 * result + imagesByAspectRatio.hashCode()
        result = 31 * result + clickUrl.hashCode()
        result = 31 * result + impressionUrl.hashCode()
        result = 31 * result + (preliminaryText?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every value, including click and impression URLs and the full images map.
     */
    override fun toString(): String =
        "NativeAd(adId=$adId, title=$title, description=$description, callToAction=$callToAction, " +
            "advertiserName=$advertiserName, badgeLabel=$badgeLabel, advertiserIconUrl=$advertiserIconUrl, " +
            "imagesByAspectRatio=$imagesByAspectRatio, clickUrl=$clickUrl, impressionUrl=$impressionUrl, " +
            "preliminaryText=$preliminaryText)"
}
