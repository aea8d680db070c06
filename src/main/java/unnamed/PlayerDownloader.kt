package unnamed

import android.content.Context
import android.system.ErrnoException
import android.system.OsConstants
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.tools.GsonProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the Velocity player bundle for a given `sdkVersion` and keeps a disk cache of it.
 *
 * Cache layout under `cacheDir/io.meltavan.sdk/player/<sdkVersion>/`:
 *  - `velocity_player.html` — the downloaded bundle.
 *  - `meta.json` — `{"sha256": "<lowercase-hex of the bundle bytes>",
 *    "bridgeApiVersion": <int>}`.
 *
 * Safety measures:
 *  - **Integrity:** a downloaded bundle is read back from disk and hashed before it is
 *    published, and refused on mismatch; a cached entry is re-hashed before it is served and
 *    quarantined on mismatch.
 *  - **Size cap:** the download is streamed through a [Long] byte counter and aborted once it
 *    exceeds [MAX_BUNDLE_BYTES].
 *  - **Atomic publish:** the bundle is staged in a unique pending directory (created via
 *    `mkdir`) and promoted with a single `renameTo`, so readers observe either no directory or
 *    the final, fully-written one.
 *
 * [processLiveness] is a constructor parameter (defaulted for production) so the stale-dir
 * liveness probe is injectable for tests.
 */
internal class PlayerDownloader(
    context: Context,
    /**
     * Whether the process with the given pid is still alive. Used by [deleteStaleDirs] to
     * keep directories owned by a live process instead of deleting them on age alone.
     */
    private val processLiveness: (Int) -> Boolean = ::isProcessAlive,
) {
    /**
     * Resolves to cacheDir/io.meltavan.sdk/player. The version directories, .pending and
     * .quarantine all live directly under it.
     */
    internal val cacheRoot = File(File(context.cacheDir, CACHE_ROOT_DIR), PLAYER_DIR)

    /** Contents of a cached bundle's `meta.json`. */
    data class Meta(
        /** Lowercase hex SHA-256 of the bundle bytes (integrity check). */
        // @SerializedName keeps the JSON keys stable under minification.
        @SerializedName("sha256") val sha256: String,
        /** The bridge API version recorded for this bundle. */
        @SerializedName("bridgeApiVersion") val bridgeApiVersion: Int,
    )

    /**
     * Returns the player bundle file for [sdkVersion], downloading and caching it the first
     * time and reusing the cache thereafter. Runs off the main thread on [Dispatchers.IO].
     */
    suspend fun fetchBundle(
        sdkVersion: String,
        playerUrl: String,
        playerSha256: String,
        bridgeApiVersion: Int,
    ): File = withContext(Dispatchers.IO) {
        // A hit still runs eviction, so versions other than the requested one are removed on every
        // successful call.
        getCachedBundle(sdkVersion, playerSha256)?.let { cached ->
            evictOldVersions(sdkVersion)
            return@withContext cached
        }
        val pendingParent = File(cacheRoot, PENDING_DIR)
        ensureDirectory(pendingParent, sdkVersion)
        // Each call stages into its own directory, so concurrent downloads of the same version
        // never write into the same files.
        val pendingDir = createPendingDir(pendingParent, sdkVersion)
        val versionDir = File(cacheRoot, sdkVersion)
        try {
            val bundleFile = File(pendingDir, BUNDLE_FILE_NAME)
            downloadBundle(bundleFile, playerUrl, sdkVersion)
            verifyBundle(bundleFile, playerSha256, sdkVersion)
            val meta = GsonProvider.getGson().toJson(Meta(playerSha256, bridgeApiVersion))
            writeFileDurably(File(pendingDir, META_FILE_NAME), meta.toByteArray(), sdkVersion)
            // Verified keys are keyed by absolute path, which is the same for every bundle
            // published at this location. Dropping them first means the new bundle is hashed again
            // rather than trusted from an earlier check.
            evictEntriesFor(File(versionDir, BUNDLE_FILE_NAME))
            publishAtomically(pendingDir, versionDir, sdkVersion, playerSha256)
        } finally {
            // After a successful publish the pending directory has been renamed away, so this
            // finds nothing. On any failure it removes the partial download, the meta file and the
            // owner marker.
            pendingDir.deleteRecursively()
        }
        // Eviction runs only after a successful publish; a thrown failure skips it.
        evictOldVersions(sdkVersion)
        File(versionDir, BUNDLE_FILE_NAME)
    }

    /**
     * Returns the cached bundle file for [sdkVersion] if its recorded and actual content hash
     * match [expectedSha256], else null.
     *
     * Re-verifying the bytes guards against a modified bundle being served: any integrity
     * failure invalidates the entry and reports a miss.
     */
    fun getCachedBundle(sdkVersion: String, expectedSha256: String): File? {
        val dir = File(cacheRoot, sdkVersion)
        val bundleFile = File(dir, BUNDLE_FILE_NAME)
        val metaFile = File(dir, META_FILE_NAME)
        // If either file is absent the entry is a miss, and no hashing or parsing is done.
        if (!bundleFile.isFile || !metaFile.isFile) return null
        return try {
            val meta = GsonProvider.getGson().fromJson(metaFile.readText(), Meta::class.java)
            // The meta check comes first, so a recorded-hash mismatch is decided without reading
            // the bundle bytes.
            if (meta.sha256 != expectedSha256) {
                // Stale or altered meta vs. the version we expect — never serve it.
                VelocityLogger.logEvent(
                    "PlayerBundleCache",
                    "cached player meta sha256 mismatch for version $sdkVersion — cache miss",
                    96,
                )
                null
            } else if (verifyCachedFile(bundleFile, expectedSha256, sdkVersion, dir)) {
                bundleFile
            } else {
                null
            }
        } catch (e: Exception) {
            VelocityLogger.logEvent("PlayerBundleCache", "failed to read player cache meta for version $sdkVersion", 98)
            null
        }
    }

    /**
     * Hash-verifies a cached bundle [file] on disk against [expectedSha256].
     *
     * On mismatch the whole version directory is moved into the quarantine area with a single
     * [File.renameTo] and deleted there, and a miss (`false`) is reported. A successful check
     * adds the entry to [verifiedKeys] so subsequent [getCachedBundle] calls skip re-hashing;
     * the key includes the file's absolute path and the expected sha256.
     */
    @Throws(IOException::class)
    private fun verifyCachedFile(
        file: File,
        expectedSha256: String,
        sdkVersion: String,
        versionDir: File,
    ): Boolean {
        val key = "${file.absolutePath}:$expectedSha256"
        // A hit skips hashing for as long as the key stays in the process-wide set, that is, until
        // evictEntriesFor clears it.
        if (key in verifiedKeys) return true
        val actual = sha256Of(file)
        if (actual == expectedSha256) {
            verifiedKeys.add(key)
            return true
        }
        // Quarantine the whole suspect version directory: move it out of the version namespace
        // into the `.`-prefixed quarantine area, which evictOldVersions never treats as a version.
        VelocityLogger.logEvent(
            "PlayerBundleCache",
            "cached ${file.name} content sha256 mismatch for version $sdkVersion " +
                    "(expected=$expectedSha256 got=$actual) — invalidating cache entry",
            96,
        )
        val quarantineParent = File(cacheRoot, QUARANTINE_DIR)
        // If the quarantine area cannot be prepared, the entry is left in place and only a miss is
        // reported.
        val quarantineDir = try {
            ensureDirectory(quarantineParent, versionDir.name)
            deleteStaleDirs(quarantineParent)
            createPendingDir(quarantineParent, versionDir.name)
        } catch (e: AdException.CauseAdException) {
            return false
        }
        // A fixed name is enough because each quarantine directory is freshly created and unique.
        val quarantineTarget = File(quarantineDir, "entry")
        // A failed move leaves the version directory untouched; only the empty quarantine
        // directory is removed.
        if (!versionDir.renameTo(quarantineTarget)) {
            // The version dir could not be moved; drop the empty quarantine dir.
            quarantineDir.deleteRecursively()
            return false
        }
        // Re-read meta from the quarantined entry so the decision is based on the snapshot
        // that was actually moved.
        val quarantinedMetaSha256 = try {
            val meta = File(quarantineTarget, META_FILE_NAME)
            GsonProvider.getGson().fromJson(meta.readText(), Meta::class.java).sha256
        } catch (_: Exception) { null }
        // The moved snapshot still records the expected hash, so only its bytes are wrong; it is
        // discarded.
        if (quarantinedMetaSha256 == expectedSha256) {
            quarantineDir.deleteRecursively()
        } else if (!versionDir.exists() && quarantineTarget.renameTo(versionDir)) {
            // Nothing replaced the version dir, so the moved entry is put back.
            quarantineDir.deleteRecursively()
        } else {
            quarantineDir.deleteRecursively()
        }
        return false
    }

    /**
     * Deletes cached player bundles for versions OTHER than [keepVersion], plus stale
     * directories in the staging (`.pending/`) and quarantine (`.quarantine/`) areas.
     * Failures are swallowed — cleanup is best-effort.
     */
    fun evictOldVersions(keepVersion: String) {
        try {
            deleteStaleDirs(File(cacheRoot, PENDING_DIR))
            deleteStaleDirs(File(cacheRoot, QUARANTINE_DIR))
            // A null listing (for example a missing root) means there is nothing to evict.
            val children = cacheRoot.listFiles() ?: return
            for (child in children) {
                // Plain files, the kept version and dot-prefixed areas such as .pending and
                // .quarantine are never treated as old versions.
                if (!child.isDirectory || child.name == keepVersion || child.name.startsWith(".")) {
                    continue
                }
                child.deleteRecursively()
            }
        } catch (e: Exception) {
            VelocityLogger.logEvent("PlayerBundleCache", "failed to evict old player versions", 99)
        }
    }

    /**
     * Deletes directories under [dir] that are older than five minutes, skipping any directory
     * whose recorded owner process is still alive.
     */
    internal fun deleteStaleDirs(dir: File) {
        val staleThresholdMs = System.currentTimeMillis() - 5 * 60 * 1_000L

        dir.listFiles()?.forEach { child ->
            if (!child.isDirectory || child.lastModified() >= staleThresholdMs) return@forEach
            val ownerFile = File(child, OWNER_FILE_NAME)
            val ownerAlive = if (!ownerFile.exists()) {
                // No recorded owner: only happens transiently between mkdir and the owner
                // write inside createPendingDir(), so a stale dir without one is reclaimable.
                false
            } else {
                try {
                    // Surrounding whitespace is ignored, so "1234\n" parses as pid 1234.
                    val ownerPid = ownerFile.readText().trim().toIntOrNull()
                    // An unparsable / non-positive pid can't be a live process, so treat the
                    // dir as unowned (reclaimable).
                    ownerPid != null && ownerPid > 0 && processLiveness(ownerPid)
                } catch (_: IOException) {
                    // Unreadable owner record: keep the directory.
                    true
                }
            }
            // Only directories that are old and have no live owner are deleted.
            if (!ownerAlive) child.deleteRecursively()
        }
    }

    /**
     * Blocking HTTP GET of the player bundle into [dest], streamed through [copyBundleStream]
     * so the size cap applies. Failures to connect or download are logged and thrown as
     * [AdException.WrappedAdException]; the `finally` always disconnects.
     */
    internal fun downloadBundle(dest: File, playerUrl: String, sdkVersion: String) {
        val connection = try {
            URL(playerUrl).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            val message = "could not open connection for player bundle $playerUrl: ${e.message}"
            VelocityLogger.log("PlayerBundleCache", message, 95, e)
            throw AdException.WrappedAdException(message, e)
        }
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            val stream = try {
                connection.connect()
                val responseCode = connection.responseCode
                // Only 200 is accepted; any other final status is a failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    val message = "HTTP $responseCode downloading player bundle from $playerUrl"
                    VelocityLogger.log("PlayerBundleCache", message, 95, null)
                    throw AdException.WrappedAdException(message, null)
                }
                connection.inputStream
            } catch (e: AdException) {
                throw e
            } catch (e: Exception) {
                val message = "player bundle download from $playerUrl failed: ${e.message}"
                VelocityLogger.log("PlayerBundleCache", message, 95, e)
                throw AdException.WrappedAdException(message, e)
            }
            copyBundleStream(stream, dest, playerUrl, sdkVersion)
        } finally {
            // The connection is released on every path, including the size-cap and write failures
            // thrown from copyBundleStream.
            connection.disconnect()
        }
    }

    /**
     * Reads [dest] back from disk and compares its SHA-256 to [expectedSha256]. On mismatch
     * the file is deleted and the bundle is refused (throws).
     */
    internal fun verifyBundle(dest: File, expectedSha256: String, sdkVersion: String) {
        val actual = try {
            sha256Of(dest)
        } catch (e: IOException) {
            throw bundleFailure(
                sdkVersion,
                "could not read back ${dest.name} for verification: ${e.message}",
                e,
            )
        }
        if (actual != expectedSha256) {
            // The bundle is refused before publish, so a mismatching download can never become a
            // cache entry.
            dest.delete()
            val message = "$BUNDLE_FILE_NAME SHA-256 mismatch for version $sdkVersion: expected=$expectedSha256 got=$actual"
            VelocityLogger.log("PlayerBundleCache", message, 96)
            throw AdException.MessageAdException(message)
        }
    }

    /**
     * Promotes [stagedDir] to [versionDir] via a single [File.renameTo].
     *
     * `renameTo` cannot overwrite a non-empty directory, so on a failed rename a cache hit
     * ([getCachedBundle]) counts as success; otherwise the occupant is moved aside and deleted
     * and the rename is retried, up to [MAX_PUBLISH_ATTEMPTS] times.
     */
    internal fun publishAtomically(
        stagedDir: File,
        versionDir: File,
        sdkVersion: String,
        sha256: String,
    ) {
        repeat(MAX_PUBLISH_ATTEMPTS) {
            // A failed rename usually means the version directory is already occupied, for example
            // by another caller publishing the same version. A hash-checked cache hit then counts
            // as success. The return leaves publishAtomically itself, not just this attempt.
            if (stagedDir.renameTo(versionDir) || getCachedBundle(sdkVersion, sha256) != null) return
            // Clear the contended target (move the occupant aside, delete) so the next retry
            // can take the now-empty path.
            if (versionDir.exists()) {
                // The occupant is moved under the staging directory, so if this delete is
                // incomplete, the finally in fetchBundle still removes what is left.
                val displaced = File(stagedDir, "displaced-${UUID.randomUUID()}")
                if (versionDir.renameTo(displaced)) displaced.deleteRecursively()
            }
        }
        throw bundleFailure(
            sdkVersion,
            "could not atomically publish player bundle to ${versionDir.path}",
        )
    }

    companion object {
        private const val CACHE_ROOT_DIR = "io.meltavan.sdk"
        private const val PLAYER_DIR = "player"
        private const val PENDING_DIR = ".pending"
        private const val QUARANTINE_DIR = ".quarantine"
        /**
         * Marker file written into a pending directory to record the owning process id, so
         * [deleteStaleDirs] can skip a directory whose owner is still alive.
         */
        private const val OWNER_FILE_NAME = ".owner"
        private const val BUNDLE_FILE_NAME = "velocity_player.html"
        private const val META_FILE_NAME = "meta.json"

        /** Maximum size of a downloaded player bundle, in bytes. */
        private const val MAX_BUNDLE_BYTES = 5 * 1024 * 1024L

        /** Bounded retry budget for the atomic publish rename. */
        private const val MAX_PUBLISH_ATTEMPTS = 3

        private const val CONNECT_TIMEOUT_MS = 30_000

        private const val READ_TIMEOUT_MS = 30_000

        /**
         * Keys of the form `"<bundle absolute path>:<sha256>"` whose file content has already
         * been verified, so repeated [getCachedBundle] calls for the same bundle skip
         * re-hashing.
         */
        private val verifiedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Whether the process [pid] is still running: its /proc entry exists. Only processes of
         * this app's user are visible there, which are the only owners that write these dirs.
         */
        @JvmStatic
        fun isProcessAlive(pid: Int): Boolean = File("/proc/$pid").exists()

        /** Removes every verified key recorded for [file]. */
        @JvmStatic
        fun evictEntriesFor(file: File) {
            val prefix = "${file.absolutePath}:"
            verifiedKeys.removeIf { it.startsWith(prefix) }
        }

        /**
         * Walks the cause chain looking for `ENOSPC` — either an [ErrnoException] with
         * `errno == OsConstants.ENOSPC` or a message containing "ENOSPC".
         */
        @JvmStatic
        fun isNoSpaceError(throwable: Throwable): Boolean {
            var cause: Throwable? = throwable
            while (cause != null) {
                // The whole cause chain is searched, so an ENOSPC wrapped inside another
                // IOException is still recognised.
                if (cause is ErrnoException && cause.errno == OsConstants.ENOSPC) return true
                // A message match also catches failures that carry ENOSPC only in their text.
                if (cause.message?.contains("ENOSPC") == true) return true
                cause = cause.cause
            }
            return false
        }

        /** Makes sure [dir] exists, throwing a prefixed failure if it cannot be created. */
        @JvmStatic
        internal fun ensureDirectory(dir: File, sdkVersion: String) {
            if (dir.isDirectory) return
            // The second isDirectory check makes it count as success when another caller created
            // the directory first and mkdirs therefore returned false.
            if (!dir.mkdirs() && !dir.isDirectory) {
                throw bundleFailure(
                    sdkVersion,
                    "could not create cache directory ${dir.path}",
                )
            }
        }

        /** Hex-encodes a byte in lowercase for the SHA-256 digest bytes. */
        private fun toHexByte(it: Byte): CharSequence = "%02x".format(it)

        /**
         * The lowercase-hex SHA-256 of [file]'s full bytes, streamed through a
         * [MessageDigest].
         */
        @JvmStatic
        @Throws(IOException::class)
        private fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            // A SHA-256 digest is 32 bytes, which gives 64 lowercase hex characters.
            return digest.digest().joinToString(separator = "") { toHexByte(it) }
        }

        /**
         * Creates a directory under [parentDir] named with a fresh [UUID] and records the
         * current process id in it. [File.mkdir] fails if the name is already taken, so each
         * caller gets its own directory. Gives up after three attempts.
         */
        @JvmStatic
        internal fun createPendingDir(parentDir: File, sdkVersion: String): File {
            repeat(3) {
                val candidate = File(parentDir, UUID.randomUUID().toString())
                // mkdir, unlike mkdirs, fails when the name already exists, so a UUID collision
                // moves on to the next attempt instead of sharing a directory.
                if (candidate.mkdir()) {
                    try {
                        // Lets a later [deleteStaleDirs] skip this dir while this process lives.
                        val pid = android.os.Process.myPid()
                        val ownerFile = File(candidate, OWNER_FILE_NAME)
                        writeFileDurably(ownerFile, pid.toString().toByteArray(), sdkVersion)
                    } catch (ioe: AdException) {
                        // If the owner record cannot be written, the new directory is removed
                        // before the failure propagates.
                        candidate.deleteRecursively()
                        throw ioe
                    }
                    return candidate
                }
            }
            throw bundleFailure(
                sdkVersion,
                "could not create a unique pending player directory",
            )
        }

        /**
         * Writes [bytes] to [dest] and `fsync`s before close. Throws a prefixed failure on any
         * IO error.
         */
        @JvmStatic
        internal fun writeFileDurably(dest: File, bytes: ByteArray, sdkVersion: String) {
            try {
                dest.outputStream().use { out ->
                    out.write(bytes)
                    // The descriptor is synced before close so the written bytes reach the device
                    // before the file is used.
                    out.fd.sync()
                }
            } catch (e: IOException) {
                throw bundleFailure(
                    sdkVersion,
                    "could not persist ${dest.name}: ${e.message}",
                    e,
                )
            }
        }

        /**
         * Streams [source] into [dest] through a running [Long] byte counter, aborting once
         * [MAX_BUNDLE_BYTES] is exceeded. Both streams are closed by the `use` blocks.
         */
        @Throws(
            AdException.WrappedAdException::class,
            AdException.ValidationAdException::class,
            AdException.CauseAdException::class,
        )
        @JvmStatic
        private fun copyBundleStream(
            source: InputStream,
            dest: File,
            playerUrl: String,
            sdkVersion: String,
        ) {
            val output = try {
                dest.outputStream()
            } catch (e: IOException) {
                throw bundleFailure(
                    sdkVersion,
                    "could not open ${dest.name} for writing: ${e.message}",
                    e,
                )
            }
            source.use { input ->
                output.use { out ->
                    val buffer = ByteArray(8_192)
                    var total = 0L
                    while (true) {
                        val read = try {
                            input.read(buffer)
                        } catch (e: IOException) {
                            val message = "player bundle download from $playerUrl failed mid-stream: ${e.message}"
                            VelocityLogger.log("PlayerBundleCache", message, 95, e)
                            throw AdException.WrappedAdException(message, e)
                        }
                        if (read == -1) break
                        total += read
                        // The count is checked before writing, so the chunk that crosses the cap
                        // never reaches disk. The limit is 5 × 1024 × 1024 = 5,242,880 bytes; a
                        // body of exactly that size is accepted, while one more byte aborts.
                        if (total > MAX_BUNDLE_BYTES) {
                            val message = "player bundle from $playerUrl exceeds the $MAX_BUNDLE_BYTES-byte cap"
                            VelocityLogger.logEvent("PlayerBundleCache", message, 130)
                            throw AdException.ValidationAdException(message)
                        }
                        try {
                            out.write(buffer, 0, read)
                        } catch (e: IOException) {
                            throw bundleFailure(
                                sdkVersion,
                                "could not write ${dest.name}: ${e.message}",
                                e,
                            )
                        }
                    }
                    try {
                        // The bytes reach the device before verifyBundle reads them back and
                        // before the rename publishes them.
                        out.fd.sync()
                    } catch (e: IOException) {
                        throw bundleFailure(
                            sdkVersion,
                            "could not sync ${dest.name}: ${e.message}",
                            e,
                        )
                    }
                }
            }
        }

        /**
         * Builds a disk/download failure and logs it as `"player bundle vX ..."`. A no-space
         * failure ([isNoSpaceError] on [cause]) is logged with a more descriptive wording; the
         * returned exception always carries [message].
         */
        @JvmStatic
        private fun bundleFailure(
            sdkVersion: String,
            message: String, cause: IOException? = null,
        ): AdException.CauseAdException {
            // An out-of-space failure is logged with its own wording and code (129); all others
            // are logged as "player bundle v<version> <message>" with code 128.
            if (cause != null && isNoSpaceError(cause)) {
                VelocityLogger.logEvent(
                    "PlayerBundleCache",
                    "player bundle v$sdkVersion could not be cached: device out of storage",
                    129,
                    cause,
                )
            } else {
                VelocityLogger.log("PlayerBundleCache", "player bundle v$sdkVersion $message", 128, cause)
            }
            // The exception is returned rather than thrown, so each caller writes throw itself.
            return AdException.CauseAdException(message, cause)
        }
    }
}
