/*
 * Lets a mediation adapter record its name and versions on SdkInitializer's shared fields, then
 * logs them.
 */
package io.meltavan.sdk

import kotlin.jvm.JvmStatic
import unnamed.SdkInitializer
import unnamed.VelocityLogger

object MeltaVanMediationBridge {

    @JvmStatic
    fun setMediationInfo(name: String, adapterVersion: String, sdkVersion: String?) {
        SdkInitializer.mediationName = name
        SdkInitializer.mediationAdapterVersion = adapterVersion
        // Nullable, so passing null overwrites any earlier SDK version with null.
        SdkInitializer.mediationSdkVersion = sdkVersion
        VelocityLogger.log(
            "",
            "Mediation info set: name=$name, adapterVersion=$adapterVersion, sdkVersion=$sdkVersion",
        )
    }
}
