package com.garsavan

import android.content.Context
import android.provider.Settings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.security.MessageDigest
import java.util.UUID

/**
 * Configuration for SDK initialization
 * Holds the credentials and resolves the userId used internally
 */
internal data class GarsavanInitConfig(val apiKey: String, val appId: String, private val userId: String?) {
    /**
     * Resolved lazily on first access
     */
    val internalUserId: String by lazy {
        // A test user ID takes precedence over the consumer's userId
        val testUserId = DependencyContainer.testUserChecker.testUserId

        // The default lazy delegate is synchronized, so the test-user lookup and any ID generation
        // run once per config, even when first accessed from several threads.
        val resolvedUserId = testUserId ?: run {
            // Consumer didn't supply a UserId
            if (userId.isNullOrEmpty()) {
                // Both null and "" take this branch; a blank but non-empty userId is used
                // unchanged.
                GarsavanLogger.warn(TAG, "Consumer supplied userId is empty. Creating our own stable unique ID")
                generateStableUniqueUserId(
                    appId = appId,
                    uniqueIdGenerator = DependencyContainer.uniqueIdGenerator,
                    context = DependencyContainer.context
                )
            } else {
                // We have a valid userId from the consumer, use it
                userId
            }
        }

        GarsavanLogger.info(
            TAG,
            "SDK initializing with userId: $resolvedUserId"
        )

        resolvedUserId
    }

    companion object {
        private const val TAG = "GarsavanInitConfig"

        /**
         * Generates a stable unique userId by hashing
         * the device's ANDROID_ID with the appId
         * 
         * The result is a UUID derived from the hash of (androidId + '|' + appId)
         * This ensures:
         * - The same userId is generated across sessions on the same device
         * - Different apps on the same device get different userIds
         */
        private fun generateStableUniqueUserId(
            appId: String, uniqueIdGenerator: UniqueIdGenerator, context: Context
        ): String {
            val androidId = try {
                // Use Settings.Secure to get the ANDROID_ID
                val androidId = Settings.Secure.getString(context.contentResolver, "android_id")
                // A blank ID is thrown so it reaches the same fallback as a failed lookup.
                if (androidId.isNullOrBlank()) {
                    throw Exception("Android resolver didn't provide Android ID")
                }
                androidId
            } catch (e: Exception) {
                // The fallback is only as stable as what uniqueIdGenerator returns, so this userId
                // may differ between sessions.
                GarsavanLogger.warn(TAG, "Error getting Android ID", e)
                // Fallback when no ANDROID_ID is available
                uniqueIdGenerator()
            }

            // The separator keeps ("ab", "c") and ("a", "bc") from hashing to the same input.
            val rawString = "$androidId|$appId"
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(rawString.toByteArray(Charsets.UTF_8))
            // nameUUIDFromBytes MD5-hashes the 32-byte digest into a version 3 UUID, formatted as
            // a 36-character string.
            return UUID.nameUUIDFromBytes(digest).toString()
        }
    }
}
