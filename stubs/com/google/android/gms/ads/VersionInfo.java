/*
 * Keeps the three parts, without the real class's per-part getters.
 */
package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' com.google.android.gms.ads.VersionInfo: major.minor.micro. */
public class VersionInfo {

    private final int major;
    private final int minor;
    private final int micro;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        major = majorVersion;
        minor = minorVersion;
        micro = microVersion;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
