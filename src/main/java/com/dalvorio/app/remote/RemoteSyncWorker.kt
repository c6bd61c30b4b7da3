/*
 * Runs the remote queue pass as a coroutine worker and provides the helpers that schedule it. A
 * one-time request and a periodic request use this same worker class under separate unique names,
 * and both need a connected network and a battery that isn't low. Each run opens a diagnostics
 * pass, then takes the shared mutex through runSerializedRemotePass, prepares the run, and hands
 * the queue to processRemoteQueue on the IO dispatcher. The suspend variants await the returned
 * Operation, so callers can order scheduling before later steps.
 */
package com.dalvorio.app.remote

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

class RemoteSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * The diagnostics pass begins before the lock is tried, so a skipped run still opens and
     * closes a pass.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            RemoteWorkDiagnostics.beginPass(applicationContext, "RemoteSyncWorker", id)
            runSerializedRemotePass(
                mutex = syncMutex,
                // When another pass holds the lock, periodic runs succeed and one-time runs retry.
                skippedResult = {
                    if (tags.contains(PERIODIC_TAG)) {
                        ListenableWorker.Result.success()
                    } else {
                        ListenableWorker.Result.retry()
                    }
                },
            ) {
                doWorkLocked()
            }
        } catch (cancelled: CancellationException) {
            // The stop reason is recorded before rethrowing, and the rethrow lets the cancellation
            // propagate instead of turning into a result.
            RemoteWorkDiagnostics.recordStop(applicationContext, "RemoteSyncWorker", id, stopReasonCompat())
            throw cancelled
        } finally {
            // The pass is closed on success, stop and failure alike.
            RemoteWorkDiagnostics.endPass(applicationContext, "RemoteSyncWorker")
        }
    }

    /**
     * A Stop preparation returns its own result at once and skips the queue, while Ready carries
     * the setup handed to processRemoteQueue.
     */
    private suspend fun doWorkLocked(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        val setup = when (val preparation = prepareRemoteRun(applicationContext)) {
            is RemoteRunPreparation.Stop -> return@withContext preparation.result
            is RemoteRunPreparation.Ready -> preparation
        }

        processRemoteQueue(
            appContext = applicationContext,
            ready = setup,
            shouldStop = { isStopped },
            preCheck = ::isEligibleForScan,
            eligibilityFilter = ::isEligibleForNormalUpload,
        )
    }

    companion object {
        const val WORK_NAME = "dalvorio-remote-sync"
        const val PERIODIC_WORK_NAME = "dalvorio-remote-sync-periodic"
        const val QUEUE_FILE_NAME = "remote-queue.json"
        const val CHECKPOINT_FILE_NAME = "remote-upload-checkpoints.json"
        /**
         * Because the lock lives in the companion, every RemoteSyncWorker instance in the process
         * contends for it, whether one-time or periodic.
         */
        internal val syncMutex = Mutex()
        /**
         * Used both as the repeat interval and as the initial delay of the periodic request.
         */
        internal val PERIODIC_INTERVAL: Pair<Long, TimeUnit> = RemoteTestMode.scanInterval
        // Tag carried by periodic requests; doWork uses it to tell periodic runs from one-time runs.
        const val PERIODIC_TAG = "dalvorio-remote-sync-periodic-tag"

        const val PERIODIC_SCHEDULE_VERSION = 3

        internal fun buildEnqueueRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            // Exponential backoff from 30 seconds doubles per retry: about 30 s after the first
            // attempt, 60 s after the second and 120 s after the third.
            return OneTimeWorkRequestBuilder<RemoteSyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS,
                )
                .build()
        }

        internal fun buildPeriodicRequest(): PeriodicWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            return PeriodicWorkRequestBuilder<RemoteSyncWorker>(
                PERIODIC_INTERVAL.first,
                PERIODIC_INTERVAL.second,
            )
                .addTag(PERIODIC_TAG)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .setInitialDelay(PERIODIC_INTERVAL.first, PERIODIC_INTERVAL.second)
                .build()
        }

        fun enqueue(context: Context) {
            // With KEEP, an already enqueued or running one-time request stays and the new one is
            // dropped, so repeated calls don't stack runs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                buildEnqueueRequest(),
            )
        }

        fun schedulePeriodic(context: Context) {
            // KEEP leaves an existing periodic schedule untouched, so a changed PERIODIC_INTERVAL
            // only reaches it through updatePeriodicAwait or after cancelling.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest(),
            )
        }

        suspend fun enqueueAwait(context: Context) {
            val operation =
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.KEEP,
                    buildEnqueueRequest(),
                )
            operation.awaitOperation()
        }

        suspend fun schedulePeriodicAwait(context: Context) {
            val operation =
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    buildPeriodicRequest(),
                )
            operation.awaitOperation()
        }

        // UPDATE re-applies the current periodic request to the existing unique work.
        suspend fun updatePeriodicAwait(context: Context) {
            val operation =
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    buildPeriodicRequest(),
                )
            operation.awaitOperation()
        }

        fun cancelPeriodic(context: Context) {
            // Only the periodic work is cancelled, and a pending one-time request under WORK_NAME
            // stays queued.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }

        // Cancels the one-time and the periodic unique work, awaiting each cancel Operation.
        suspend fun cancelAllKnownWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME).awaitOperation()
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME).awaitOperation()
        }
    }
}
