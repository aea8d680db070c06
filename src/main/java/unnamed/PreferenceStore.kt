package unnamed

import android.content.SharedPreferences

// Wrapper over the SDK's SharedPreferences store; every accessor no-ops while `preferences` is unset.
internal object PreferenceStore {
    /**
     * Volatile so a store set on one thread is seen by accessors on others.
     */
    @Volatile
    var preferences: SharedPreferences? = null

    fun getString(key: String): String? =
        preferences?.getString(key, null)

    fun putString(key: String, value: String?) {
        preferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Value comes before key here, unlike putString. apply() commits asynchronously.
     */
    fun putLong(value: Long, key: String) {
        preferences?.edit()?.putLong(key, value)?.apply()
    }
}
