package com.applovin.mediation.adapters

import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener

import io.meltavan.sdk.listeners.VelocityRewardedAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityFullscreenAd

/**
 * Forwards Velocity rewarded callbacks to a [MaxRewardedAdapterListener], in the same
 * way as [VelocityInterstitialAdHandler].
 *
 * [rewardSupplier] runs when the Velocity SDK calls [onUserRewarded] and
 * returns the [MaxReward] passed to MAX. By default it returns an empty reward.
 */
class VelocityRewardedAdHandler(
    private var listener: MaxRewardedAdapterListener,
    private val rewardSupplier: () -> MaxReward = {
        object : MaxReward {
            /**
             * The default reward has an empty label and an amount of 0.
             */
            override fun getLabel(): String = ""

            override fun getAmount(): Int = 0
        }
    },
    private val onDismissed: () -> Unit = {},
) : VelocityRewardedAdListener {
    fun attachShowListener(showListener: MaxRewardedAdapterListener) {
        // As in the interstitial handler, this listener receives all later callbacks, including
        // the reward.
        listener = showListener
    }

    override fun onAdLoaded(ad: VelocityFullscreenAd) = listener.onRewardedAdLoaded()

    override fun onAdFailedToLoad(ad: VelocityFullscreenAd, error: MeltaVanError) {
        listener.onRewardedAdLoadFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
    }

    override fun onAdShown(ad: VelocityFullscreenAd) = listener.onRewardedAdDisplayed()

    override fun onAdFailedToShow(ad: VelocityFullscreenAd, error: MeltaVanError) {
        listener.onRewardedAdDisplayFailed(MeltaVanErrorMapper.toMaxAdapterError(error))
    }

    override fun onAdClicked(ad: VelocityFullscreenAd) = listener.onRewardedAdClicked()

    override fun onUserRewarded(ad: VelocityFullscreenAd) {
        // rewardSupplier is invoked on every reward callback, so each one forwards the value
        // returned at that moment.
        listener.onUserRewarded(rewardSupplier())
    }

    override fun onAdDismissed(ad: VelocityFullscreenAd) {
        // MAX is told the ad is hidden before onDismissed runs.
        listener.onRewardedAdHidden()
        onDismissed()
    }

    // Impressions are not forwarded to MAX.
    override fun onAdImpression(ad: VelocityFullscreenAd) {
    }
}
