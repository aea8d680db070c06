package com.iab.omid.library.velocity.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Open Measurement SDK's JavaScriptSessionService: the native side of sessions run by the
 * web page's OM SDK script. It keeps the friendly obstructions added to it and answers a teardown at once.
 */
public final class JavaScriptSessionService {

    /** Called once the service has torn down. */
    public interface TearDownHandler {
        void onTearDown();
    }

    private final List<FriendlyObstruction> obstructions = new ArrayList<>();
    private boolean tornDown;

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (tornDown) {
            throw new IllegalStateException("JavaScriptSessionService is torn down");
        }
        if (view == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        obstructions.add(new FriendlyObstruction(view, purpose, detailedReason));
    }

    public void tearDown(TearDownHandler handler) {
        tornDown = true;
        obstructions.clear();
        if (handler != null) {
            handler.onTearDown();
        }
    }

    public List<FriendlyObstruction> getFriendlyObstructions() {
        return Collections.unmodifiableList(obstructions);
    }

    public boolean isTornDown() {
        return tornDown;
    }
}
