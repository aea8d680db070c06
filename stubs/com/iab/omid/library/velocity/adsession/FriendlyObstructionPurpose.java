package com.iab.omid.library.velocity.adsession;

/** Stand-in for the Open Measurement SDK's FriendlyObstructionPurpose enum: why a view may cover the ad. */
public enum FriendlyObstructionPurpose {
    OTHER
}
