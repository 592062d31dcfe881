/*
 * Resends stored operations in the background through WorkManager. A run loads saved credentials
 * and authenticates. It then sends each retryable operation, recording the accepted document
 * number or the error, and uploads photos after acceptance. If any operation fails, the whole run
 * returns retry. `enqueue` asks for one run soon, and `schedule` keeps a periodic run; both wait
 * for a network connection.
 */
package com.lorvotix.mobile1c.core.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorvotix.mobile1c.App
import java.io.File
import java.util.concurrent.TimeUnit

class OperationRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as App).container
        // With no saved credentials the run returns failure, not retry, so this request gets no
        // backoff attempts.
        val credentials = container.credentialStore.load() ?: return Result.failure()
        val backend = container.backend
        val authResult = backend.auth(
            login = credentials.login,
            password = credentials.password,
            deviceCode = container.deviceCode,
        )
        // A failed auth retries before any operation is touched, so none gets marked as sending.
        if (authResult.isFailure) return Result.retry()

        var hasError = false
        container.draftRepository.retryableOperations().forEach { operation ->
            val submission = container.draftRepository.toSubmission(
                operation.transactionId,
                container.deviceCode,
            ) ?: return@forEach
            container.draftRepository.markSending(operation.transactionId)
            backend.createOperation(submission)
                .onSuccess { accepted ->
                    container.draftRepository.markAccepted(
                        operation.transactionId,
                        accepted.documentNumber,
                    )
                    // Photos go up after the operation, as on the scan screen; their errors don't count.
                    submission.photos.forEach { photo ->
                        runCatching { backend.uploadPhoto(operation.transactionId, File(photo.path), photo.lineNumber) }
                    }
                }
                .onFailure { error ->
                    hasError = true
                    container.draftRepository.markError(
                        operation.transactionId,
                        error.message ?: "Ошибка отправки",
                    )
                }
        }

        // Operations accepted earlier in this loop stay marked accepted even when a later failure
        // makes the run retry.
        return if (hasError) Result.retry() else Result.success()
    }

    companion object {
        private const val IMMEDIATE = "operation-upload-now"
        private const val PERIODIC = "operation-upload-periodic"
        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<OperationRetryWorker>()
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .build(),
            )
        }

        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<OperationRetryWorker>(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build(),
            )
        }
    }
}
