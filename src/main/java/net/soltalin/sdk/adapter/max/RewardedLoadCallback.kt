package net.soltalin.sdk.adapter.max

import com.applovin.mediation.adapter.MaxAdapterError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class RewardedLoadCallback(
    private val rewardedAd: SoltaLinRewardedAd,
    private val placementId: String
) : RewardedAdLoadCallback() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad failed to load: ${error.message}")
        rewardedAd.listener.onRewardedAdLoadFailed(
            MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, error.message)
        )
    }

    override fun onAdLoaded(ad: RewardedAd) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad loaded successfully")
        // The placement's static slot shared by all instances, so a later load of the placement
        // replaces an unshown ad. It is set before notifying so RewardedAdShower finds it.
        SoltaLinRewardedAd.currentAds[placementId] = ad
        rewardedAd.listener.onRewardedAdLoaded()
    }
}
