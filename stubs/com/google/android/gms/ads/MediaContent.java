package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' com.google.android.gms.ads.MediaContent, a native ad's media (no members used). */
public interface MediaContent {
}
