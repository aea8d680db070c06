package com.iab.omid.library.velocity.adsession;

/** Stand-in for the Open Measurement SDK's Owner enum: who reports impressions and media events. */
public enum Owner {
    NATIVE, NONE
}
