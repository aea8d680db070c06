/*
 * A FileProvider subclass with no added behaviour.
 */
package io.meltavan.sdk.sponsoredagent

import androidx.core.content.FileProvider

internal class MeltaVanFileProvider : FileProvider()
