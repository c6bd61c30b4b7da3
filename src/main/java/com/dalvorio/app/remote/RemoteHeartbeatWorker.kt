/*
 * Runs a periodic WorkManager job that, when remote mode is enabled and a credential is stored,
 * pings the remote gateway, reapplies worker registration when the ping carries a recovery
 * revision that should be applied, then reports queue health and may run a watchdog recovery. The
 * returned Result comes only from the credential load and the ping: failure if loading throws,
 * retry if the ping throws, success otherwise. The recovery, health-report and watchdog steps
 * swallow their own exceptions. The companion schedules with KEEP, re-registers with UPDATE and
 * cancels, all under one unique work name.
 */
package com.dalvorio.app.remote

import android.content.Context
import android.os.Environment
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalvorio.app.data.settings.DataStoreSettingsStore
import com.dalvorio.app.util.PermissionChecks
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 远程心跳后台 Worker：每 30 分钟触发一次，执行一次心跳 ping，
 * 并上报队列健康数据供看护判断。远程未开启或未配对时静默成功（无副作用）。
 */
class RemoteHeartbeatWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Settings and credential stores are created fresh on every run, and settings are read once
     * via first(), so every later check in this run sees the same snapshot.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settingsStore = DataStoreRemoteSettingsStore(applicationContext)
        val credentialStore = AndroidRemoteCredentialStore(applicationContext)
        val settings = settingsStore.settings.first()
        // 远程未开启：无副作用，不触发后台任务
        if (!settings.enabled) return@withContext Result.success()
        // A missing credential (null) counts as "not paired" and ends quietly with success, while
        // a thrown exception ends with failure, which WorkManager does not retry for this run.
        val credential = try {
            credentialStore.load() ?: return@withContext Result.success()
        } catch (_: Exception) {
            return@withContext Result.failure()
        }
        val gateway = HttpRemoteGateway()
        // ping 失败时本次结果为重试，但仍继续上报队列健康数据
        var pingResult: PingResult? = null
        // pingResult stays null when the ping throws, which skips the recovery step below but not
        // the health report.
        val result = try {
            pingResult = gateway.ping(credential)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
        // 服务端 ping 响应携带 worker 恢复修订版本：需要应用时，本地执行一次 worker 重注册。
        // 失败仅降级（吞掉异常，不影响心跳结果）。
        // 恢复执行与水位写入独立容错：即使重注册成功但水位写入失败，
        // 下次运行仍可重新应用恢复。
        if (pingResult != null &&
            shouldApplyWorkerRecovery(pingResult.workerRecoveryRevision, settings.lastAppliedWorkerRecoveryRevision)
        ) {
            // The revision is stored only after recoverRemoteWorkers returns, so a failed recovery
            // leaves the old revision in place and the next run compares against it again.
            try {
                recoverRemoteWorkers(applicationContext)
                try {
                    settingsStore.setLastAppliedWorkerRecoveryRevision(pingResult.workerRecoveryRevision)
                } catch (_: Exception) {
                    // 水位写入失败容错：恢复已执行，水位记录失败不影响本次心跳结果（下次仍会重试恢复）。
                }
            } catch (_: Exception) {
                // 恢复执行失败容错：不影响本次心跳结果（心跳已成功，下次运行会重试恢复）。
            }
        }
        // 构建并上报队列健康数据，供看护判断队列是否积压
        val healthReport = try {
            // The queue file is resolved here but only read inside the loadQueue lambda, so any
            // read error surfaces through the surrounding try.
            val queueFile = File(applicationContext.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)
            val env = RemoteDeviceEnvironment(
                allFilesAccessGranted = Environment.isExternalStorageManager(),
                appVersionName = "1.2.26",
                appVersionCode = 31L,
                ignoringBatteryOptimizations = PermissionChecks.isIgnoringBatteryOptimizations(applicationContext),
                notificationsEnabled = PermissionChecks.hasNotificationPermission(applicationContext),
                batteryLevelPercent = PermissionChecks.batteryLevelPercent(applicationContext),
                networkType = PermissionChecks.networkType(applicationContext),
                // 诊断同时附带 WorkManager 看护恢复水位（上次恢复时间与恢复次数）
                remoteDiagnostics = RemoteDeviceDiagnosticsCollector.collect(
                    applicationContext,
                    lastWorkerRecoveryAtSeconds = settings.lastWatchdogRecoveryAtSeconds,
                    workerRecoveryCount = settings.watchdogRecoveryCount
                )
            )
            buildHeartbeatQueueReport(
                loadQueue = { RemoteQueueStore(queueFile).load() },
                selection = { DataStoreSettingsStore(applicationContext).settings.first().folderSelection },
                environment = env
            )
        } catch (_: Exception) {
            // If building the report throws, the run ends here with the ping outcome, skipping
            // both the health upload and the watchdog check.
            return@withContext result  // 队列读取失败不阻断心跳结果
        }
        // A null report skips both the upload and the watchdog, and an upload exception jumps
        // straight to the catch, so the watchdog only runs after a successful upload.
        try {
            if (healthReport != null) {
                gateway.reportQueueHealth(credential, healthReport)
            }
            if (healthReport != null) {
                // === 夜间轻量看护（WorkManager 恢复）链路 ===
                // 收敛判断：是否在偏好窗口内 / 队列是否有待发照片 / 上次恢复时间。
                val zone = ZoneId.systemDefault()
                val nowZoned = ZonedDateTime.now(zone)
                val inPreferredWindow = NightlySchedule.isWithinPreferredWindow(nowZoned.toLocalTime())
                // lastWatchdogRecoveryAtSeconds == 0 是"未恢复"哨兵（从未恢复过），不能视为有效时间戳。
                val lastRecoveryAt = settings.lastWatchdogRecoveryAtSeconds
                  .takeIf { it > 0L }
                // 窗口起点取本机墙钟(系统默认时区)的当天 0:00，仅在偏好窗口内提供。
                val todayWindowStartSeconds = if (inPreferredWindow) {
                    // This is local midnight of the current day, e.g. at 03:10 it is 11400 seconds
                    // before nowEpochSeconds, barring a daylight-saving change that day.
                    nowZoned.toLocalDate().atTime(0, 0).atZone(zone).toEpochSecond()
                } else null
                // A null queuedCount is treated as 0 pending items, and a missing recovery time or
                // window start stays null.
                val snapshot = WatchdogSnapshot(
                    pendingQueuedCount = healthReport.queuedCount ?: 0,
                    lastStoredAtEpochSeconds = healthReport.lastStoredAtEpochSeconds,
                    lastWorkerRecoveryAtSeconds = lastRecoveryAt,
                    todayWindowStartSeconds = todayWindowStartSeconds,
                    nowEpochSeconds = nowZoned.toEpochSecond()
                )
                // Now is read once and reused, so the snapshot and the recovery timestamp written
                // by runWatchdogRecovery share the same second.
                if (shouldRunWatchdogRecovery(snapshot)) {
                    runWatchdogRecovery(applicationContext, settingsStore, nowEpochSeconds = nowZoned.toEpochSecond())
                }
            }
        } catch (_: Exception) {
            // 健康上报或看护判断容错：不影响本次心跳结果
        }
        result
    }

    companion object {
        internal const val PERIODIC_WORK_NAME = "dalvorio-remote-heartbeat-periodic"

        // 每 30 分钟触发一次心跳
        internal val PERIODIC_INTERVAL: Pair<Long, TimeUnit> = 30L to TimeUnit.MINUTES

        // 构建周期任务请求：附加 NETWORK_CONNECTED 约束，无网络时跳过本次运行
        internal fun buildPeriodicRequest(): PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<RemoteHeartbeatWorker>(PERIODIC_INTERVAL.first, PERIODIC_INTERVAL.second)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

        // 入队周期心跳 Worker（UNIQUE KEEP 策略：已排队则保持现状，避免重复入队）
        fun schedulePeriodic(context: Context) {
            // KEEP leaves an already enqueued request and its current schedule untouched, so
            // calling this at each startup does not reset the 30-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest()
            )
        }

        /**
         * 以 UNIQUE UPDATE 策略重注册周期心跳 Worker，并挂起等待入队操作完成。
         */
        suspend fun updatePeriodicAwait(context: Context) {
            // UPDATE replaces the existing request's spec under the same name, and awaitOperation
            // suspends until WorkManager has applied the enqueue.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                buildPeriodicRequest()
            ).awaitOperation()
        }

        // 取消周期心跳 worker
        fun cancelPeriodic(context: Context) {
            // Cancels by the shared unique name, so it covers requests enqueued by both
            // schedulePeriodic and updatePeriodicAwait.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }

    }

}
