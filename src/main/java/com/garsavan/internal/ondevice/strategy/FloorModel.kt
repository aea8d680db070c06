package com.garsavan.internal.ondevice.strategy

import com.garsavan.internal.ondevice.OnDeviceModel

/**
 * Immutable floor model together with the URL, type and contract version
 * it was loaded with.
 */
internal class FloorModel(
    val model: OnDeviceModel,
    val modelUrl: String,
    val modelType: String,
    val modelContractVersion: Int,
)
