package com.iab.omid.library.velocity.adsession;

/** Stand-in for the Open Measurement SDK's ImpressionType enum: when the impression counts. */
public enum ImpressionType {
    BEGIN_TO_RENDER
}
