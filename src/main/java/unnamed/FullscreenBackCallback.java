package unnamed;

import androidx.activity.OnBackPressedCallback;

import io.meltavan.sdk.fullscreen.FullscreenAdActivity;
import io.meltavan.sdk.fullscreen.FullscreenAdHost;

/**
 * Back press goes to the presenter when one exists. It closes the activity only when there is none.
 */
public final class FullscreenBackCallback extends OnBackPressedCallback
{
    public final FullscreenAdActivity activity;
    
    public FullscreenBackCallback(final FullscreenAdActivity activity) {
        super(true);
        this.activity = activity;
    }
    
    @Override
    public final void handleOnBackPressed() {
        final FullscreenAdHost presenter = this.activity.presenter;
        if (presenter != null) {
            // Returning here means back never closes the activity while a presenter is attached.
            presenter.onBackPressed();
            return;
        }
        this.activity.close();
    }
}
