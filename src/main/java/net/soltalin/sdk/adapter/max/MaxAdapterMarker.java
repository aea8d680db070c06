/*
 * Declares an empty final class that carries no fields or methods.
 */
package net.soltalin.sdk.adapter.max;

public final class MaxAdapterMarker {
}
