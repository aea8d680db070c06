package com.garsavan.internal.ondevice.strategy

/**
 * On-device ML floor slots, each identified by its [number].
 */
internal enum class HighCpmSlot(val number: Int) { ONE(1), TWO(2) }
