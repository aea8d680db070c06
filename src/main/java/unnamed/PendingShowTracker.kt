package unnamed

import android.app.ActivityManager
import android.content.Context
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.models.MeltaVanErrorCode
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Writes a marker file when a fullscreen ad is shown and, on the next start,
 * reports markers left behind by processes that ended before the show was
 * resolved as ShowFailed events (error code 2016), together with the Android
 * process-exit reason when one is available.
 *
 * Marker files live in noBackupFilesDir/io.meltavan.sdk/pending_fullscreen_shows,
 * one per process (<processId>.json). All file work runs on a single-threaded IO dispatcher.
 */
object PendingShowTracker {

    private const val MAX_MARKER_AGE_MS = 7L * 24 * 60 * 60 * 1000  // markers older than 7 days are dropped
    /**
     * The grace period keeps a live process's in-progress write or claim from being touched.
     */
    private const val ORPHAN_GRACE_MS = 60_000L                      // age before tmp/claimed leftovers are handled

    // Pid source, process probes and clock, held as function values.
    internal val pidSource: () -> Int = { android.os.Process.myPid() }
    internal val processExitReader: (Context, pid: Int, showEpochMs: Long, name: String?) -> ProcessExit? =
        ::systemProcessExit
    internal val startTicksReader: (Int) -> Long? = ::readProcessStartTicks
    internal val processNameReader: (Int) -> String? = ::readProcessName
    internal val aliveChecker: (Context, Int) -> Boolean = ::systemProcessAlive
    internal val clock: () -> Long = { System.currentTimeMillis() }

    @Volatile
    internal var processId: String = UUID.randomUUID().toString()
    @Volatile
    internal var dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    internal val activeToken = AtomicReference<String?>(null)
    internal var pendingJson: JSONObject? = null  // only touched on the serial dispatcher
    @Volatile
    internal var pendingDir: File? = null         // set in initialize()

    data class ProcessExit(val reason: String, val foreground: Boolean?, val timestampMs: Long?)

    /**
     * Starts tracking a fullscreen show. Returns the attempt token, or null for
     * formats that are not tracked or when no marker directory is set.
     */
    fun startTracking(loadConfig: LoadConfig, networkName: String?): String? {
        val format = when (loadConfig.adFormat) {
            AdFormat.Interstitial -> "interstitial"
            AdFormat.RewardedVideo -> "rewarded"
            else -> return null
        }
        val dir = pendingDir ?: return null
        val token = UUID.randomUUID().toString()
        /**
         * The token is set before the job is queued, so onSurfaceStarted and releaseToken accept
         * it at once.
         */
        activeToken.set(token)
        val showEpochMs = clock()
        val pid = pidSource()
        val currentProcessId = processId
        val job: () -> Unit = {
            writeShowMarker(currentProcessId, pid, showEpochMs, format, loadConfig, networkName, dir)
        }
        /**
         * The single-thread dispatcher runs the write, surface update and delete jobs in the order
         * they were queued, so pendingJson needs no lock.
         */
        CoroutineScope(dispatcher).launch { job() }
        return token
    }

    /** Marks the tracked attempt's fullscreen surface as started. */
    fun onSurfaceStarted(token: String?) {
        // Only the attempt that holds the token may mark the surface as started.
        if (token == null || activeToken.get() != token) return
        val dir = pendingDir ?: return
        val currentProcessId = processId
        CoroutineScope(dispatcher).launch { persistSurfaceStarted(token, dir, currentProcessId) }
    }

    private fun writeShowMarker(
        processId: String, pid: Int, showEpochMs: Long,
        format: String, loadConfig: LoadConfig, networkName: String?, dir: File
    ) {
        runCatching {
            val json = JSONObject()
                .put("process_id", processId)
                .put("pid", pid)
                .putOpt("pid_start_ticks", startTicksReader(pid))  // null when /proc read fails
                .putOpt("process_name", processNameReader(pid))    // null when cmdline read fails
                .put("sdk_version", SdkVersion.VERSION)
                .put("show_epoch_ms", showEpochMs)
                .put("format", format)
                .putOpt("request_id", loadConfig.loadResult?.requestId)
                .putOpt("ad_unit_id", loadConfig.adUnitId)
                .putOpt("network_name", networkName)
                .put("generic_params", JSONObject(loadConfig.loadResult?.genericParams ?: emptyMap<String, String>()))
                .put("surface_started", false)
            // Set before the file write, so a failed write can still be retried by
            // persistSurfaceStarted.
            pendingJson = json
            writeMarkerFile(dir, processId, json)
        }.onFailure { SdkLogger.info("PendingShowTracker", "pending-show marker not written: ${it.message}") }
    }

    fun persistSurfaceStarted(token: String, dir: File, processId: String) {
        val current = pendingJson ?: return
        if (activeToken.get() != token) return
        if (current.optBoolean("surface_started", false)) return
        runCatching {
            // put() changes pendingJson in place, so later calls see surface_started already true
            // and skip the rewrite.
            val updated = current.put("surface_started", true)
            writeMarkerFile(dir, processId, updated)
        }
    }

    private fun writeMarkerFile(dir: File, processId: String, json: JSONObject) {
        dir.mkdirs()
        val tmp = File(dir, "$processId.json.tmp")
        tmp.writeText(json.toString())
        // On a failed rename the previous marker stays as it was. Readers only ever see a complete
        // file.
        if (!tmp.renameTo(File(dir, "$processId.json"))) tmp.delete()
    }

    /**
     * Clears the attempt token and, if no attempt is active once the queued
     * job runs, deletes this process's marker.
     */
    fun releaseToken(token: String?) {
        // compareAndSet releases only the current token. A stale token from an earlier attempt
        // changes nothing.
        if (token == null || !activeToken.compareAndSet(token, null)) return
        val dir = pendingDir ?: return
        val currentProcessId = processId
        CoroutineScope(dispatcher).launch { deleteStaleMarker(dir, currentProcessId) }
    }

    private fun deleteStaleMarker(dir: File, processId: String) {
        // Another attempt may have started before this job ran. Its token is non-null then, and
        // its marker must stay.
        if (activeToken.get() != null) return
        pendingJson = null
        runCatching { File(dir, "$processId.json").delete() }
    }

    /** Sets the marker directory and queues reconciliation of markers from earlier processes. */
    fun initialize(context: Context) {
        val app = (context.applicationContext ?: context)
        val dir = File(app.noBackupFilesDir, "io.meltavan.sdk/pending_fullscreen_shows")
        pendingDir = dir
        CoroutineScope(dispatcher).launch { reconcilePendingDir(dir, app) }
    }

    internal fun reconcilePendingDir(dir: File, context: Context) {
        val now = clock()
        // listFiles() returns null when the directory does not exist yet.
        for (file in dir.listFiles().orEmpty()) {
            runCatching {
                when {
                    // .json markers are handled whatever their age. Only .tmp and .claimed
                    // leftovers wait for ORPHAN_GRACE_MS.
                    file.name.endsWith(".json") -> recoverPendingFile(file, context)
                    // Temp file left by an interrupted marker write.
                    file.name.endsWith(".tmp") && now - file.lastModified() > ORPHAN_GRACE_MS ->
                        file.delete()
                    // A claim interrupted before emit/delete: rename it back so it is retried.
                    file.name.endsWith(".claimed") && now - file.lastModified() > ORPHAN_GRACE_MS ->
                        file.renameTo(File(file.parentFile, file.name.removeSuffix(".claimed")))
                }
            }.onFailure { SdkLogger.info("PendingShowTracker", "pending-show reconcile failed: ${it.message}") }
        }
    }

    private fun recoverPendingFile(file: File, context: Context) {
        val json = runCatching { JSONObject(file.readText()) }.getOrNull()
        // Marker written by this process: leave it.
        if (json != null && json.optString("process_id") == processId) return
        // If the marker's pid is still listed as running, recover only when the
        // /proc start time shows the pid now belongs to a different process.
        val markerPid = json?.optInt("pid", 0) ?: 0
        // A pid of 0 means none was recorded. If the marker's pid equals our own pid, the old
        // process must be gone, so no liveness check is needed.
        if (markerPid > 0 && markerPid != pidSource()) {
            // A throwing liveness check counts as not alive.
            if (runCatching { aliveChecker(context, markerPid) }.getOrDefault(false)) {
                // A live pid with no recorded start ticks cannot be told apart from the original
                // process, so the marker is left alone.
                val markerTicks = json?.optLong("pid_start_ticks", -1L)?.takeIf { it >= 0 } ?: return
                val liveTicks = runCatching { startTicksReader(markerPid) }.getOrNull()
                if (liveTicks == null || markerTicks == liveTicks) return  // alive (or undecidable)
            }
        }
        val claimed = File(file.parentFile, file.name + ".claimed")
        // The rename is the claim. Only one process can move the .json, so a marker is reported at
        // most once per claim, and a failed rename means another process got it first.
        if (!file.renameTo(claimed)) return  // claim failed
        // Rename keeps the old mtime. Without this touch, another process reconciling at the same
        // time could see an old .claimed past ORPHAN_GRACE_MS and rename it back while this claim
        // is still being handled.
        claimed.setLastModified(clock())
        // An unreadable file is deleted only after the claim, so two processes never both act on
        // it.
        if (json == null) { claimed.delete(); return }               // unreadable: drop
        if (json.optString("sdk_version") != SdkVersion.VERSION) {
            claimed.delete(); return                                 // other SDK version: drop
        }
        val showEpochMs = json.optLong("show_epoch_ms", 0L)
        // MAX_MARKER_AGE_MS = 604_800_000. A missing or non-positive show time also drops the
        // marker.
        if (showEpochMs <= 0L || clock() - showEpochMs > MAX_MARKER_AGE_MS) {
            claimed.delete(); return                                 // missing or too old: drop
        }
        val format = when (json.optString("format")) {
            "interstitial" -> AdFormat.Interstitial
            "rewarded" -> AdFormat.RewardedVideo
            else -> { claimed.delete(); return }                     // unknown format: drop
        }
        val surfaceStarted = if (json.optBoolean("surface_started", false)) "started" else "not_started"
        // Checking isNull first keeps a JSON null from becoming the text "null".
        val processName = if (json.isNull("process_name")) null
            else json.optString("process_name").ifEmpty { null }
        val exit = runCatching { processExitReader(context, markerPid, showEpochMs, processName) }.getOrNull()
        // From API 30, "unknown" means no matching exit record was found. Below API 30, exit
        // reasons cannot be read at all.
        val reason = exit?.reason ?: android.os.Build.VERSION.SDK_INT.let { if (it >= android.os.Build.VERSION_CODES.R) "unknown" else "unavailable" }
        val load = LoadConfig(
            adFormat = format,
            adUnitId = if (json.isNull("ad_unit_id")) null else json.optString("ad_unit_id").ifEmpty { null },
            loadResult = LoadConfig.LoadResult(
                requestId = if (json.isNull("request_id")) null else json.optString("request_id").ifEmpty { null },
                genericParams = json.optJSONObject("generic_params")?.let { o ->
                    o.keys().asSequence().associateWith { o.optString(it) }
                } ?: emptyMap(),
            ),
        )
        val message = "Process ended before the fullscreen ad reported shown (exit=$reason, surface=$surfaceStarted)"
        val event = AdEventFactory.createLoadEvent(
            eventType = EventType.ShowFailed,
            loadConfig = load,
            networkName = if (json.isNull("network_name")) null else json.optString("network_name").ifEmpty { null },
            elapsedMs = exit?.timestampMs?.let { (it - showEpochMs).takeIf { d -> d >= 0 } },
            errorCode = MeltaVanErrorCode.PROCESS_ENDED_BEFORE_SHOWN,
            errorReason = message,
            extraData = ExtraData(processExit = ProcessExitExtraData(reason, exit?.foreground)),
        )
        // A rejected report puts the file back under its .json name, so the next start claims and
        // retries it.
        if (EventReporter.report(event)) claimed.delete()            // delete only after accepted publish
        else claimed.renameTo(file)                                  // unpublished: new claim on next start
    }

    // Whether a process with this pid is among the running app processes.
    private fun systemProcessAlive(context: Context, pid: Int): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // runningAppProcesses may be null. That case counts as not running.
        return (am.runningAppProcesses ?: emptyList()).any { it.pid == pid }
    }

    private fun systemProcessExit(context: Context, pid: Int, showEpochMs: Long, processName: String?): ProcessExit? {
        // getHistoricalProcessExitReasons needs API 30.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R || pid <= 0) return null
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        @Suppress("NewApi")
        val exits = am.getHistoricalProcessExitReasons(context.packageName, pid, 5)
        // Exits before the show belong to earlier processes. Names are compared only when both are
        // known.
        val match = exits
            .filter { it.timestamp >= showEpochMs }
            .filter { processName == null || it.processName == null || processName == it.processName }
            .minByOrNull { it.timestamp }
            ?: return null
        val reason = when (match.reason) {
            android.app.ApplicationExitInfo.REASON_ANR -> "anr"
            android.app.ApplicationExitInfo.REASON_CRASH -> "crash"
            android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
            android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            android.app.ApplicationExitInfo.REASON_SIGNALED -> "signaled"
            android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
            android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
            android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
            android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
            android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
            android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
            android.app.ApplicationExitInfo.REASON_OTHER -> "other"
            android.app.ApplicationExitInfo.REASON_UNKNOWN -> "unknown"
            android.app.ApplicationExitInfo.REASON_FREEZER -> "freezer"
            android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
            android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
            else -> "reason_${match.reason}"
        }
        return ProcessExit(
            reason = reason,
            foreground = match.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,  // or more important
            timestampMs = match.timestamp,
        )
    }

    // Start time of the process in clock ticks, from /proc/<pid>/stat. The comm
    // field (2nd) may contain spaces/parens, so split after the LAST ')' — the
    // remaining fields are single-space separated, and starttime is the 22nd
    // overall (index 19 after the comm).
    private fun readProcessStartTicks(pid: Int): Long? = runCatching {
        val stat = File("/proc/$pid/stat").readText()
        // Skipping ") " puts afterComm at the state field, which is field 3. Starttime is field
        // 22, so its index here is 22 - 3 = 19.
        val afterComm = stat.substring(stat.lastIndexOf(')') + 2)
        afterComm.split(' ')[19].toLong()
    }.getOrNull()

    // First NUL-terminated segment of cmdline == the process name.
    private fun readProcessName(pid: Int): String? = runCatching {
        File("/proc/$pid/cmdline").readText().substringBefore('\u0000').takeIf { it.isNotEmpty() }
    }.getOrNull()
}
