package net.soltalin.sdk.adapter.max;

public final class R {
    private R() {}
}
