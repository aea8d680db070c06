package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' InitializationStatus, given to the completion listener (no members used). */
public interface InitializationStatus {
}
