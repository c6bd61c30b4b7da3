/*
 * Runs a nightly remote media upload pass as a WorkManager coroutine worker, holding the mutex
 * shared with RemoteSyncWorker so the two passes never run their locked bodies at once. Inside the
 * lock it asks to run in the foreground, handing any failure to RemoteWorkDiagnostics, then
 * prepares the run, evaluates the nightly gate and either ends successfully or drains the remote
 * queue through the nightly eligibility filter. The companion registers two unique periodic
 * requests, one per nightly spec, and can cancel both.
 */
package com.dalvorio.app.remote

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalvorio.app.core.model.MediaType
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NightlyMediaBatchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            return runSerializedRemotePass(RemoteSyncWorker.syncMutex, { Result.success() }) {
                tryPromoteRemoteWorkToForeground(
                    {
                        setForeground(RemoteForeground.info(applicationContext, id))
                    },
                    { e ->
                        RemoteWorkDiagnostics.recordForegroundFailure(
                            applicationContext,
                            "NightlyMediaBatchWorker",
                            id,
                            e
                        )
                    }
                )
                doWorkLocked()
            }
        } catch (c: CancellationException) {
            // Records why the work stopped, then rethrows so the cancellation still reaches the
            // coroutine and WorkManager.
            RemoteWorkDiagnostics.recordStop(
                applicationContext,
                "NightlyMediaBatchWorker",
                id,
                stopReasonCompat()
            )
            throw c
        }
    }

    private suspend fun doWorkLocked(): Result = withContext(Dispatchers.IO) {
        val settingsStore = DataStoreRemoteSettingsStore(applicationContext)
        // Captured once so the gate check and the claimed date use the same local day, even if the
        // run crosses midnight.
        val nowZoned = ZonedDateTime.now(ZoneId.systemDefault())
        val wifiChecker = AndroidWifiConnectivityChecker(applicationContext)

        // A Stop preparation ends the run with its own result before the gate or any queue work
        // runs.
        val ready = when (val prep = prepareRemoteRun(applicationContext)) {
            is RemoteRunPreparation.Ready -> prep
            is RemoteRunPreparation.Stop -> return@withContext prep.result
        }

        val gate = resolveNightlyBatchGate(
            isOnWifi = wifiChecker.isConnectedViaWifi(),
            nightlyConfigured = nightlyLaneActive(ready.mediaPolicy),
            runAttemptCount = runAttemptCount,
            nowZoned = nowZoned,
            lastNightlyBatchLocalDate = ready.settings.lastNightlyBatchLocalDate,
            triggeredByAlarm = inputData.getBoolean(KEY_TRIGGERED_BY_ALARM, false)
        )
        // Every skip ends in success rather than retry, leaving the next periodic run to try
        // again.
        when (gate) {
            NightlyBatchGate.SkipOutsideWindow,
            NightlyBatchGate.SkipNoWifi,
            NightlyBatchGate.SkipNightlyDisabled,
            NightlyBatchGate.SkipAlreadyRanToday -> return@withContext Result.success()
            // ClaimAndProceed stores today's ISO date, such as 2024-05-01, before uploading, so
            // the gate can later see the day as already used; ProceedContinuation uploads without
            // rewriting it.
            NightlyBatchGate.ProceedContinuation -> Unit
            is NightlyBatchGate.ClaimAndProceed -> settingsStore
                .setLastNightlyBatchLocalDate(nowZoned.toLocalDate().toString())
        }

        // shouldStop polls isStopped so the queue can end early on cancellation, and preCheck
        // returns false for every media type.
        processRemoteQueue(
            appContext = applicationContext,
            ready = ready,
            shouldStop = { isStopped },
            preCheck = { _: MediaType, _: MediaPolicy -> false },
            eligibilityFilter = ::isEligibleForNightlyUpload
        )
    }

    companion object {
        const val CHARGING_WORK_NAME = "dalvorio-nightly-batch-charging"
        const val IDLE_WORK_NAME = "dalvorio-nightly-batch-idle"
        const val KEY_TRIGGERED_BY_ALARM: String = "dalvorio.nightly.triggeredByAlarm"

        /**
         * With KEEP, an existing schedule under this name stays unchanged; the call suspends until
         * WorkManager finishes the enqueue.
         */
        suspend fun scheduleChargingAwait(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                CHARGING_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildNightlyRequest(NIGHTLY_CHARGING_SPEC)
            ).awaitOperation()
        }

        suspend fun scheduleIdleAwait(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                IDLE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildNightlyRequest(NIGHTLY_IDLE_SPEC)
            ).awaitOperation()
        }

        suspend fun cancelAllAwait(context: Context) {
            val wm = WorkManager.getInstance(context)
            // Both names are cancelled in turn, each awaited before the next.
            wm.cancelUniqueWork(CHARGING_WORK_NAME).awaitOperation()
            wm.cancelUniqueWork(IDLE_WORK_NAME).awaitOperation()
        }
    }
}
