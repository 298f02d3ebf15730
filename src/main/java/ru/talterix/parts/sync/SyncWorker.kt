/*
 * Runs as a WorkManager job that flushes queued operations first and then syncs the catalog, both
 * through the PartsApp application object.
 */
package ru.talterix.parts.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import ru.talterix.parts.PartsApp

/** Фоновый синк очереди. */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as PartsApp
        return try {
            app.operations.flush()
            app.catalog.sync()
            val pending = app.operations.pendingCount.first()
            // If any operations are still pending after the flush, the job asks WorkManager to run
            // it again later.
            if (pending > 0) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Errors also lead to a retry, never to failure.
            Result.retry()
        }
    }

    companion object {
        const val NAME = "partsdb-sync"
    }
}
