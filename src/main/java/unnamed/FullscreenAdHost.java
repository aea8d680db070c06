/*
 * Declares what a fullscreen ad container must provide: window setup, pause and resume, show and
 * dismiss, readiness and dismissal queries, and the shown, dismissed and failed notifications.
 */
package unnamed;

import androidx.core.view.WindowInsetsCompat;

import io.meltavan.sdk.fullscreen.DismissOrigin;
import io.meltavan.sdk.fullscreen.FitVerdict;
import io.meltavan.sdk.fullscreen.PlayerBoot;
import io.meltavan.sdk.fullscreen.RenderDiagnostic;

public interface FullscreenAdHost {
    void applyWindowInsets(WindowInsetsCompat windowInsetsCompat);

    void setImmersive(boolean z);

    FitVerdict getLayout();

    void setKeepScreenOn(boolean z);

    void pause();

    void resume();

    Orientation getPresenter();

    boolean isReady();

    void show();

    boolean isDismissed();

    PlayerBoot getController();

    /**
     * Implementers may leave this out, so callers must handle a null result.
     */
    default RenderDiagnostic getListener() {
        return null;
    }

    void dismiss();

    void onShown();

    void onDismissed();

    void onFailed();

    DismissOrigin getDismissOrigin();
}
