package com.iab.omid.library.velocity.adsession.media;

/** Stand-in for the Open Measurement SDK's Position enum: where the media plays relative to content. */
public enum Position {
    STANDALONE
}
