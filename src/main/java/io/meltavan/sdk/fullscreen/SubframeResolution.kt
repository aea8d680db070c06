package io.meltavan.sdk.fullscreen

import unnamed.NavigationAction

/** Result of resolving a subframe navigation: the [action] plus the optional
 *  policy [decision] and the [input] it was made from. */
internal data class SubframeResolution(
    val action: NavigationAction,
    val decision: NavigationClickPolicy.Decision? = null,
    val input: NavigationClickPolicy.NavigationSignal? = null,
)
