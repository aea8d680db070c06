/*
 * Finishes the sponsored agent activity on a back press and does nothing if it is already
 * finishing. It is enabled from construction, so it takes back presses as soon as it is
 * registered.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import io.meltavan.sdk.sponsoredagent.SponsoredAgentActivity;

public final class SponsoredAgentBackCallback extends OnBackPressedCallback
{
    public final SponsoredAgentActivity activity;
    
    public SponsoredAgentBackCallback(final SponsoredAgentActivity activity) {
        super(true);
        this.activity = activity;
    }
    
    @Override
    public final void handleOnBackPressed() {
        if (!this.activity.isFinishing()) {
            this.activity.finish();
        }
    }
}
