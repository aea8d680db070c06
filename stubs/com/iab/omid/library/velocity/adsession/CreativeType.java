package com.iab.omid.library.velocity.adsession;

/** Stand-in for the Open Measurement SDK's CreativeType enum: the kind of creative a session measures. */
public enum CreativeType {
    VIDEO, NATIVE_DISPLAY
}
