package com.iab.omid.library.velocity.adsession;

import com.iab.omid.library.velocity.adsession.media.VastProperties;

/** Stand-in for the Open Measurement SDK's AdEvents: the impression and loaded events of one AdSession. */
public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        // Only null is refused here; the SDK also throws when the session already has AdEvents.
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.recordEvent("impression");
    }

    public void loaded() {
        adSession.recordEvent("loaded");
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        adSession.recordEvent("loaded:" + vastProperties);
    }
}
