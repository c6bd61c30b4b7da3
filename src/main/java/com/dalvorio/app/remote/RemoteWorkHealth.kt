/*
 * Schedules and re-registers the remote background workers, decides when a stalled upload queue
 * needs a watchdog recovery, and builds the heartbeat's health report. recoverRemoteWorkers
 * re-registers every lane. runWatchdogRecovery calls it, enqueues a sync and then records the
 * recovery time, which shouldRunWatchdogRecovery later compares against the window start so
 * recovery runs at most once per window. The report joins queue counts from
 * buildHeartbeatQueueReport with the per-worker records that RemoteWorkDiagnostics keeps in
 * SharedPreferences. RemoteForeground builds the notification used when a worker runs in the
 * foreground.
 */
package com.dalvorio.app.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import com.dalvorio.app.R
import com.dalvorio.app.core.model.FolderSelection
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Serializable

/** The app's start calls this: the heartbeat and the periodic sync, each kept if already scheduled. */
fun scheduleRemoteWork(context: Context) {
    RemoteHeartbeatWorker.schedulePeriodic(context)
    RemoteSyncWorker.schedulePeriodic(context)
}

/** Re-registers the three lanes: periodic sync and heartbeat updated, both nightly lanes enqueued anew. */
suspend fun recoverRemoteWorkers(context: Context) {
    // The nightly lanes are cancelled before both schedule calls, so the new requests are enqueued
    // only after the cancel has finished.
    RemoteSyncWorker.updatePeriodicAwait(context)
    RemoteHeartbeatWorker.updatePeriodicAwait(context)
    NightlyMediaBatchWorker.cancelAllAwait(context)
    NightlyMediaBatchWorker.scheduleChargingAwait(context)
    NightlyMediaBatchWorker.scheduleIdleAwait(context)
}

/**
 * Strictly greater, so a revision that equals the last applied one is skipped. For example, server
 * 3 with last 3 gives false, and server 4 gives true. With the default of 0, any positive revision
 * applies once.
 */
fun shouldApplyWorkerRecovery(serverRevision: Int, lastAppliedRevision: Int): Boolean = serverRevision > lastAppliedRevision

data class WatchdogSnapshot(
    val pendingQueuedCount: Int,
    val lastStoredAtEpochSeconds: Long?,
    val lastWorkerRecoveryAtSeconds: Long?,
    val todayWindowStartSeconds: Long?,
    val nowEpochSeconds: Long,
)

/**
 * 2 × 60 × 60 = 7200 seconds.
 */
private const val WATCHDOG_STALL_SECONDS = 2 * 60 * 60L

/** In the window, with entries pending, nothing stored for two hours and no recovery yet today. */
fun shouldRunWatchdogRecovery(snapshot: WatchdogSnapshot): Boolean {
    // A null window start means there is no window today, so recovery never runs.
    val windowStart = snapshot.todayWindowStartSeconds ?: return false
    if (snapshot.pendingQueuedCount <= 0) return false
    // A null last recovery becomes Long.MIN_VALUE, which is always before the window. A recovery
    // at or after windowStart means recovery already ran in this window.
    if ((snapshot.lastWorkerRecoveryAtSeconds ?: Long.MIN_VALUE) >= windowStart) return false
    // A null last-stored time counts from epoch 0, so a queue that never stored anything always
    // passes this check. For example, now 10000 and last stored 2800 give 7200 ≥ 7200, so the
    // result is true.
    return snapshot.nowEpochSeconds - (snapshot.lastStoredAtEpochSeconds ?: 0L) >= WATCHDOG_STALL_SECONDS
}

/**
 * The recovery is recorded last. If re-registration or the enqueue throws, no time or count is
 * stored, and the next check can try again.
 */
suspend fun runWatchdogRecovery(context: Context, settingsStore: DataStoreRemoteSettingsStore, nowEpochSeconds: Long) {
    recoverRemoteWorkers(context)
    RemoteSyncWorker.enqueueAwait(context)
    settingsStore.recordWatchdogRecovery(nowEpochSeconds)
}

@Serializable
data class RemoteDiagnostics(
    val workers: Map<String, String>,
    val lastWorkerRecoveryAtSeconds: Long,
    val workerRecoveryCount: Int,
)

@Serializable
data class RemoteDeviceEnvironment(
    val allFilesAccessGranted: Boolean,
    val appVersionName: String,
    val appVersionCode: Long,
    val ignoringBatteryOptimizations: Boolean,
    val notificationsEnabled: Boolean,
    val batteryLevelPercent: Int?,
    val networkType: String,
    val remoteDiagnostics: RemoteDiagnostics,
)

@Serializable
data class RemoteQueueHealthReport(
    val queuedCount: Int?,
    val failedCount: Int,
    val storedCount: Int,
    val lastStoredAtEpochSeconds: Long?,
    val selectionMode: String,
    val environment: RemoteDeviceEnvironment,
)

/**
 * Kept as names because queue entries hold their state as a String. FAILED_TRANSIENT counts as
 * still queued, while FAILED_PERMANENT is counted separately as failed.
 */
private val UNFINISHED_STATES = setOf(
    RemoteItemState.QUEUED, RemoteItemState.OPENING, RemoteItemState.UPLOADING,
    RemoteItemState.COMPLETING, RemoteItemState.FAILED_TRANSIENT,
).map { it.name }.toSet()

/** Counts of the queue for the backend's watchdog; null while the queue holds nothing. */
suspend fun buildHeartbeatQueueReport(
    loadQueue: () -> List<RemoteQueueEntry>,
    selection: suspend () -> FolderSelection,
    environment: RemoteDeviceEnvironment,
): RemoteQueueHealthReport? {
    // loadQueue is called once, and selection() only runs after the empty check.
    val queue = loadQueue()
    if (queue.isEmpty()) return null
    // Filtered once and reused for both the stored count and the latest stored time.
    val stored = queue.filter { it.state == RemoteItemState.STORED.name }
    // lastStoredAtEpochSeconds skips stored entries whose updatedAt is null or is not an offset
    // date-time, and it is null when none of them parse.
    return RemoteQueueHealthReport(
        queuedCount = queue.count { it.state in UNFINISHED_STATES },
        failedCount = queue.count { it.state == RemoteItemState.FAILED_PERMANENT.name },
        storedCount = stored.size,
        lastStoredAtEpochSeconds = stored.mapNotNull { e ->
            e.updatedAt?.let { runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull() }
        }.maxOrNull(),
        selectionMode = selection().mode.name,
        environment = environment,
    )
}

/** Per worker: the last pass, stop and refused foreground promotion, kept for the heartbeat's report. */
object RemoteWorkDiagnostics {
    private const val PREFS = "remote_work_diagnostics"

    /**
     * Keys are prefixed with the worker name, so worker "w" writes "w.passId" and snapshot returns
     * one flat map for all workers. apply() commits asynchronously.
     */
    private fun put(context: Context, worker: String, vararg values: Pair<String, String>) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) -> editor.putString("$worker.$key", value) }
        editor.apply()
    }

    /**
     * Each call overwrites only the keys it passes. The passEndedAt of the previous pass stays in
     * place until endPass runs again.
     */
    fun beginPass(context: Context, worker: String, id: UUID) =
        put(context, worker, "passId" to id.toString(), "passStartedAt" to Instant.now().toString())

    fun endPass(context: Context, worker: String) = put(context, worker, "passEndedAt" to Instant.now().toString())

    fun recordStop(context: Context, worker: String, id: UUID, reason: Int) =
        put(context, worker, "stopId" to id.toString(), "stopReason" to reason.toString(), "stoppedAt" to Instant.now().toString())

    fun recordForegroundFailure(context: Context, worker: String, id: UUID, error: Throwable) =
        put(context, worker, "foregroundFailureId" to id.toString(), "foregroundFailure" to "${error.javaClass.simpleName}: ${error.message}")

    /**
     * Every value is stored through putString, and toString turns the map into Map<String,
     * String>.
     */
    internal fun snapshot(context: Context): Map<String, String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.mapValues { it.value.toString() }
}

object RemoteDeviceDiagnosticsCollector {
    fun collect(context: Context, lastWorkerRecoveryAtSeconds: Long, workerRecoveryCount: Int): RemoteDiagnostics =
        RemoteDiagnostics(RemoteWorkDiagnostics.snapshot(context), lastWorkerRecoveryAtSeconds, workerRecoveryCount)
}

object RemoteForeground {
    private const val CHANNEL_ID = "dalvorio-remote-upload"
    private const val NOTIFICATION_ID = 4107

    /**
     * Creating a channel that already exists with the same id is allowed, so the channel is
     * created again on every call.
     */
    fun info(context: Context, id: UUID): ForegroundInfo {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.remote_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        // The ongoing notification carries a cancel action built from WorkManager's cancel
        // PendingIntent for this work id.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(context.getString(R.string.remote_notification_title))
            .setContentText(context.getString(R.string.remote_notification_text))
            .setOngoing(true)
            .addAction(0, context.getString(R.string.remote_notification_cancel), WorkManager.getInstance(context).createCancelPendingIntent(id))
            .build()
        // Every worker uses the same notification id, so foreground workers share one notification
        // slot. The service is typed as data sync.
        return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
