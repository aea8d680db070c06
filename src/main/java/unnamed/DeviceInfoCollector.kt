/*
 * Gathers device, app and environment signals into two records: a StaticTokenData built by a
 * suspending method, and a TokenData that copies those static fields and adds values read fresh on
 * each build. getStaticDeviceData waits on the advertising ID and app set ID lookups, puts the
 * screen dimensions in order, and creates or reuses a stored random identifier. buildTokenData in
 * the companion adds consent preferences, a cached user agent, the last known location, and
 * network, telephony, battery, storage and memory readings. Most readings sit in their own
 * try/catch that logs at debug level and substitutes a default, so one failing system call does
 * not stop the record from being built. A StaticTokenData must already exist before buildTokenData
 * can be called, because it is a required parameter.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The instance methods suspend and do the slower identifier lookups; the companion helpers are
 * plain functions that can run without a coroutine.
 */
internal class DeviceInfoCollector {

    /**
     * Suspends for up to about one second on the advertising ID, then for as long as the app set
     * ID task takes. The first call with no stored identifier also writes one to PreferenceStore.
     */
    suspend fun getStaticDeviceData(context: Context): StaticTokenData {
        val appInfo = AppInfo(context)
        val advertisingId = getAdvertisingIdInfo(context)
        // The shorter side always becomes the width, so the result does not depend on rotation: a
        // raw 2400 x 1080 gives width 1080 and height 2400. Any exception gives 0 x 0.
        val (screenWidth, screenHeight) = try {
            val (wRaw, hRaw) = getScreenSize(context)
            minOf(wRaw, hRaw) to maxOf(wRaw, hRaw)
        } catch (e: Exception) {
            VelocityLogger.instance.debug("DeviceToken", "getScreenSize: ${e.message}")
            0 to 0
        }
        val osVersion = Build.VERSION.RELEASE
        val apiVersion = DeviceInfo.sdkVersion
        val make = DeviceInfo.manufacturer
        val model = Build.MODEL
        // The trailing elvis applies to the whole try expression, so both a null versionName and a
        // thrown exception end up as an empty string.
        val appVersion = try {
            appInfo.packageInfo?.versionName
        } catch (e: Exception) {
            VelocityLogger.instance.debug("AppInfo", "Failed to get version name: ${e.message}")
            null
        } ?: ""
        val bootTime = try {
            // Wall-clock now minus milliseconds since boot. With now at 1,000,000 and elapsed at
            // 200,000, the result is 800,000. A change to the wall clock shifts this value between
            // calls.
            System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            VelocityLogger.instance.debug("DeviceToken", "getBootTime: ${e.message}")
            0L
        }
        val gaid = advertisingId?.id
        val appset = getAppSetId(context)
        val os = "android"
        // When the advertising ID lookup timed out or failed, limit-ad-tracking defaults to true
        // rather than false.
        val limitAdTracking = advertisingId?.isLimitAdTrackingEnabled ?: true

        val stored = PreferenceStore.getString("velocity_vuid")
        // A null or empty stored value gets a new random UUID, which is persisted. Later calls
        // then return the same string until the preference is cleared.
        val vuid = if (stored.isNullOrEmpty()) {
            val newId = UUID.randomUUID().toString()
            PreferenceStore.putString("velocity_vuid", newId)
            newId
        } else stored

        // Falls back to 0f, which the record cannot tell apart from a real reading except by its
        // value.
        val displayDensity = try {
            context.resources.displayMetrics.density
        } catch (e: Exception) {
            VelocityLogger.instance.debug("DeviceToken", "getDisplayDensity: ${e.message}")
            0f
        }

        return StaticTokenData(
            os = os,
            osVersion = osVersion,
            apiVersion = apiVersion,
            make = make,
            model = model,
            appVersion = appVersion,
            bootTime = bootTime,
            gaid = gaid,
            appset = appset,
            limitAdTracking = limitAdTracking,
            vuid = vuid,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            displayDensity = displayDensity
        )
    }

    /**
     * Any failure, including the timeout, yields null, and getStaticDeviceData reads that as no
     * GAID with limit-ad-tracking on.
     */
    suspend fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info? {
        return try {
            // After 1000 ms, withTimeout throws TimeoutCancellationException. That is an
            // Exception, so it is caught and the result is null. The blocking call runs off the
            // main thread and is interrupted when the timeout cancels it.
            kotlinx.coroutines.withTimeout(1000) {
                kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context)
                }
            }
        } catch (e: Exception) {
            VelocityLogger.instance.debug("DeviceToken", "getAdvertisingIdInfo: ${e.message}")
            null
        }
    }

    /**
     * Unlike the advertising ID, this has no timeout. await suspends until the task finishes and
     * throws if the task fails, and that exception is caught and turned into null.
     */
    suspend fun getAppSetId(context: Context): String? {
        return try {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val client = com.google.android.gms.appset.AppSet.getClient(context)
                val task = client.appSetIdInfo
                task.await().id
            }
        } catch (e: Exception) {
            VelocityLogger.instance.debug("DeviceToken", "getAppSetId: ${e.message}")
            null
        }
    }

    companion object {
        const val BASE_VERSION = 0

        /**
         * Searches TelephonyManager's declared static int fields whose names start with
         * NETWORK_TYPE_ and returns the first name whose value equals type. A value with no match,
         * such as 999, returns NETWORK_TYPE_UNKNOWN_999. If two constants share a value, the name
         * returned depends on reflection order, which is unspecified.
         */
        fun getNetworkTypeName(type: Int): String {
            return try {
                val fields = android.telephony.TelephonyManager::class.java.declaredFields
                for (field in fields) {
                    if (field.name.startsWith("NETWORK_TYPE_") && field.type == Int::class.javaPrimitiveType) {
                        try {
                            // A field that cannot be read is skipped, and the search goes on with
                            // the next field.
                            if (field.getInt(null) == type) return field.name
                        } catch (e: Exception) {}
                    }
                }
                "NETWORK_TYPE_UNKNOWN_$type"
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getNetworkTypeName: ${e.message}")
                "NETWORK_TYPE_UNKNOWN_$type"
            }
        }

        /**
         * On API 30 and above this uses the maximum window bounds; below that it uses the default
         * display's real metrics. If there is no WindowManager, or the chosen source reports a
         * zero side, it falls back to the resource display metrics. Orientation is left as
         * reported, and the caller sorts the two values.
         */
        fun getScreenSize(context: Context): Pair<Int, Int> {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
            if (wm != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val bounds = wm.maximumWindowMetrics.bounds
                    if (bounds.width() > 0 && bounds.height() > 0) return bounds.width() to bounds.height()
                } else {
                    val metrics = android.util.DisplayMetrics()
                    @Suppress("DEPRECATION")
                    wm.defaultDisplay.getRealMetrics(metrics)
                    if (metrics.widthPixels > 0 && metrics.heightPixels > 0) return metrics.widthPixels to metrics.heightPixels
                }
            }
            val dm = context.resources.displayMetrics
            return dm.widthPixels to dm.heightPixels
        }

        /**
         * Does not suspend: a background user-agent fetch may be launched, but this method returns
         * without waiting for it.
         */
        fun buildTokenData(
            staticData: StaticTokenData,
            context: Context
        ): TokenData {
            // IABTCF_gdprApplies may be stored as 0/1 or as a boolean
            val gdprApplies: Boolean? = try {
                // Reading the raw map lets the code check the stored type first; typed getters
                // would throw on a mismatch. Ints other than 0 and 1 (for example 2) become null.
                val value = PreferenceManager.getDefaultSharedPreferences(context).all["IABTCF_gdprApplies"]
                if (value is Int) {
                    when (value) {
                        0 -> false
                        1 -> true
                        else -> null
                    }
                } else if (value is Boolean) {
                    value
                } else {
                    null
                }
            } catch (e: Exception) {
                VelocityLogger.instance.debug("ConsentDataProvider", "Failed to read GDPR applies flag: ${e.message}")
                null
            }
            val tcfConsentString = ConsentPrefsReader.readConsentString(context, "IABTCF_TCString", "TCF Consent String")
            val tcfAdditionalConsent = ConsentPrefsReader.readConsentString(context, "IABTCF_AddtlConsent", "TCF Additional Consent")
            // These parts fill the tcf fields of the result. The TokenData consent field itself
            // comes from SdkInitializer instead.
            val consent = ConsentPrefsReader.ConsentData(gdprApplies, tcfConsentString, tcfAdditionalConsent)
            val appContext = context.applicationContext
            val refreshH = RemoteConfig.getLong(168L, "userAgentRefreshHours")
            val cachedUa = PreferenceStore.getString("velocity_user_agent")
            val uaAge = PreferenceStore.preferences?.getLong("velocity_user_agent_fetched_at_ms", 0) ?: 0L
            // A fetch starts only when the stored fetch time is outside the refresh window and
            // compareAndSet wins the false-to-true swap. Concurrent builds therefore launch at
            // most one fetch while the flag stays set, and this method never clears it.
            if (!TimeWindows.isWithinHours(TimeWindows.instance, refreshH, uaAge) && UserAgentProvider.fetching.compareAndSet(false, true)) {
                UserAgentProvider.scope.launch { UserAgentProvider.fetchUserAgent(appContext, cachedUa) }
            }
            // Uses the value read before the launch, so a build that starts a fetch still reports
            // the old user agent, or null if none is cached yet.
            val userAgent = cachedUa
            val locationRestricted = AdFlags.locationRestricted
            var lat: Double? = null
            var lng: Double? = null
            var accuracy: Float? = null
            // Both null and false allow the lookup; only an explicit true skips it.
            if (locationRestricted != true) {
                val fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (fineGranted || coarseGranted) {
                    try {
                        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                        if (locationManager != null) {
                            // With fine permission, GPS is tried first and the network provider is
                            // the fallback; coarse permission alone uses only the network
                            // provider. Only cached fixes are read, so the result may be stale or
                            // null, and no new fix is requested.
                            val location = if (fineGranted) {
                                locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                                    ?: locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                            } else {
                                locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                            }
                            if (location != null) {
                                lat = location.latitude
                                lng = location.longitude
                                accuracy = location.accuracy
                            }
                        }
                    } catch (e: Exception) {
                        VelocityLogger.instance.debug("DeviceToken", "getLocation: ${e.message}")
                    }
                }
            }

            val vpnActive = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                // Reports a VPN if the active network has a VPN transport, or if any interface
                // name contains tun, ppp or pptp after lowercasing. Interfaces are checked by name
                // alone, whether or not they are up.
                caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true ||
                    java.net.NetworkInterface.getNetworkInterfaces()?.asSequence()?.any { iface ->
                        val n = iface.name.lowercase()
                        n.contains("tun") || n.contains("ppp") || n.contains("pptp")
                    } == true
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "Error detecting VPN status: ${e.message}")
                false
            }

            val volumeLevel = try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
                am?.let {
                    val v = it.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                    val m = it.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
                    // Percent of the music stream's maximum, truncated: volume 7 of 15 gives
                    // 46.67, stored as 46. A maximum of 0 gives 0.
                    if (m > 0) ((v.toFloat() / m) * 100).toInt() else 0
                } ?: 0
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getVolumeLevel: ${e.message}")
                0
            }

            val tz = try {
                java.util.TimeZone.getDefault().id
            } catch (e: Exception) {
                "UTC"
            }

            val simOperator = try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                tm?.simOperatorName?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "SimOperator: ${e.message}")
                null
            }

            val mnc = try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                val operator = tm?.simOperator
                // simOperator holds the MCC followed by the MNC, so the MNC is everything after
                // the first three characters: 310260 gives 260 and 26201 gives 01. Any other
                // length gives null.
                if (operator != null && (operator.length == 5 || operator.length == 6)) operator.substring(3) else null
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getMobileNetworkCode: ${e.message}")
                null
            }

            val mcc = try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                val operator = tm?.simOperator
                // Needs only three characters, so a four-character operator string yields an MCC
                // but no MNC.
                if (operator != null && operator.length >= 3) operator.take(3) else null
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getMobileCountryCode: ${e.message}")
                null
            }

            val diskFreeSize = try {
                val dataDir = android.os.Environment.getDataDirectory()
                val stat = android.os.StatFs(dataDir.path)
                // Free bytes on the data partition: 1,000 available blocks of 4,096 bytes give
                // 4,096,000.
                stat.availableBlocksLong * stat.blockSizeLong
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getDiskFreeSize: ${e.message}")
                0L
            }

            val connectionType = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                // Order matters: a network with both Wi-Fi and cellular transports reports wifi.
                // Null capabilities, or a transport not listed here, give none.
                when {
                    caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                    caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                    caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                    caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH) == true -> "bluetooth"
                    else -> "none"
                }
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getConnectionType: ${e.message}")
                "none"
            }

            val cellularNetworkType = try {
                // Without READ_PHONE_STATE, the TelephonyManager is not queried at all and the
                // value is null.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                    tm?.dataNetworkType?.let { nt ->
                        getNetworkTypeName(nt)
                    }
                } else null
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getCellularNetworkType: ${e.message}")
                null
            }

            val carrier = try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                // This is the name of the network the device is registered on, while
                // simOperatorName comes from the SIM, so the two can differ, for example when
                // roaming.
                tm?.networkOperatorName?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getCarrier: ${e.message}")
                null
            }

            val batteryLevel = try {
                val filter = android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
                // Registering a null receiver for this sticky broadcast only returns the last
                // battery intent; no receiver stays registered. Level 45 with scale 100 gives 45,
                // and level 1 with scale 3 gives 33.
                val batteryIntent = context.registerReceiver(null, filter)
                val level = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
                if (level >= 0 && scale > 0) ((level.toFloat() / scale) * 100).toInt() else 0
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getBatteryLevel: ${e.message}")
                0
            }

            val availableMemory = try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
                if (am != null) {
                    val mi = android.app.ActivityManager.MemoryInfo()
                    am.getMemoryInfo(mi)
                    val threshold = mi.threshold
                    val avail = mi.availMem
                    // Memory above the low-memory threshold: 3,000,000,000 bytes available with a
                    // 200,000,000 threshold gives 2,800,000,000. Below the threshold the result is
                    // -1; a missing ActivityManager gives null. This headroom value, not total
                    // RAM, is what goes into deviceRam.
                    if (threshold >= 0 && avail >= threshold) avail - threshold else -1L
                } else null
            } catch (e: Exception) {
                VelocityLogger.instance.debug("DeviceToken", "getAvailableMemory: ${e.message}")
                null
            }

            // Fields from staticData are copied unchanged, so values such as GAID, screen size and
            // boot time stay as they were when that record was built. doNotSell, isChildDirected
            // and consent are read from SdkInitializer at this moment.
            return TokenData(
                apiVersion = staticData.apiVersion,
                appVersion = staticData.appVersion,
                appset = staticData.appset,
                batteryLevel = batteryLevel,
                bootTime = staticData.bootTime,
                carrier = carrier,
                cellularNetworkType = cellularNetworkType,
                connectionType = connectionType,
                consent = SdkInitializer.consent,
                doNotSell = SdkInitializer.doNotSell,
                isChildDirected = SdkInitializer.isChildDirected,
                freeDiskSize = diskFreeSize,
                gaid = staticData.gaid,
                limitAdTracking = staticData.limitAdTracking,
                make = staticData.make,
                mobileCountryCode = mcc,
                mobileNetworkCode = mnc,
                model = staticData.model,
                os = staticData.os,
                osVersion = staticData.osVersion,
                simOperator = simOperator,
                tcfAdditionalConsent = consent.tcfAdditionalConsent,
                tcfConsentString = consent.tcfConsentString,
                tcfGdprApplies = consent.gdprApplies,
                timezone = tz,
                volume = volumeLevel,
                vpn = vpnActive,
                vuid = staticData.vuid,
                screenWidth = staticData.screenWidth,
                screenHeight = staticData.screenHeight,
                geoLatitude = lat,
                geoLongitude = lng,
                geoAccuracy = accuracy,
                userAgent = userAgent,
                deviceRam = availableMemory
            )
        }
    }
}
