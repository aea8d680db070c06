/*
 * Shows a loaded Google rewarded ad for a placement and routes its events and reward back to MAX.
 * The ad comes from the slot filled by RewardedLoadCallback. RewardedAdCallback clears that slot
 * when the ad is dismissed or fails to show, so a later show needs a new load.
 */
package net.soltalin.sdk.adapter.max

import android.app.Activity
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.rewarded.RewardItem

object RewardedAdShower {

    /**
     * Shows the placement's ad from the shared SoltaLinRewardedAd.currentAds. With no ad or no
     * activity, it reports a display failure with code 102.
     */
    fun showRewardedAd(
        placementId: String,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        val rewardedAd = SoltaLinRewardedAd.currentAds[placementId]
        if (rewardedAd == null || activity == null) {
            SoltaLinAdapter.logDebug("[Rewarded] No ad to show or no activity")
            listener.onRewardedAdDisplayFailed(
                MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, "No ad available or activity is null")
            )
        } else {
            // The callback is attached before show() so display, click and dismissal events reach
            // this listener.
            rewardedAd.fullScreenContentCallback = RewardedAdCallback(listener, placementId)
            rewardedAd.show(activity) { rewardItem ->
                notifyUserRewarded(listener, rewardItem)
            }
        }
    }

    private fun notifyUserRewarded(
        listener: MaxRewardedAdapterListener,
        rewardItem: RewardItem
    ) {
        SoltaLinAdapter.logDebug("[Rewarded] User earned reward: ${rewardItem.amount} ${rewardItem.type}")
        // Google's reward amount and type are passed to MAX unchanged.
        listener.onUserRewarded(
            MaxRewardImpl.create(rewardItem.amount, rewardItem.type)
        )
    }
}
