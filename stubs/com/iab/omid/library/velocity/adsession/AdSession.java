package com.iab.omid.library.velocity.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Open Measurement SDK's AdSession. It keeps the session's lifecycle (registered view,
 * started, finished) and the events sent through its AdEvents / MediaEvents, in order, so they can be read back.
 */
public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;
    private final List<String> events = new ArrayList<>();

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.velocity.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext are required");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (finished) {
            return;
        }
        adView = new WeakReference<>(view);
    }

    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        events.add("sessionStart");
    }

    public void finish() {
        if (finished) {
            return;
        }
        // Unlike the SDK's finish, nothing is sent to verification scripts here; the session is
        // only marked, its view dropped and the event logged.
        finished = true;
        adView.clear();
        events.add("sessionFinish");
    }

    /** Appends an event of this session; events need a started, unfinished session. */
    public void recordEvent(String event) {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        events.add(event);
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public AdSessionContext getContext() {
        return context;
    }

    public View getAdView() {
        return adView.get();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public List<String> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
