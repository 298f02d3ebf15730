/*
 * Records stock receipt and issue operations in the local pending_ops table before sending them to
 * the server through PartsApi, then keeps each row's status in step with the server's answer.
 * enqueue stores a new operation and tries it at once, while flush replays every waiting row in
 * the order the DAO returns. When a failure can be retried, a single unique WorkManager job
 * running SyncWorker is scheduled. Each successful send also copies the returned balance into the
 * catalog table.
 */
package ru.talterix.parts.data

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

import ru.talterix.parts.data.db.AppDatabase
import ru.talterix.parts.data.db.CatalogDao
import ru.talterix.parts.data.db.OpKind
import ru.talterix.parts.data.db.OpStatus
import ru.talterix.parts.data.db.PendingOp
import ru.talterix.parts.data.db.PendingOpDao
import ru.talterix.parts.data.model.ApiResult
import ru.talterix.parts.data.model.Outcome
import ru.talterix.parts.sync.SyncWorker

/**
 * Пишущие операции: каждая сначала попадает в Room pending_ops, и лишь потом
 * пытается уйти на сервер.
 */
class OperationRepository(private val context: Context, private val api: PartsApi) {

    /**
     * Both DAOs come from the same AppDatabase, so the queue and the catalog balances are stored
     * in one database.
     */
    private val dao: PendingOpDao = AppDatabase.get(context).ops()
    private val catalog: CatalogDao = AppDatabase.get(context).catalog()

    /**
     * These are Room-style Flows that the UI can observe, so counts and recent rows refresh as
     * trySend updates statuses.
     */
    val pendingCount: Flow<Int> = dao.pendingCount()
    val failedCount: Flow<Int> = dao.failedCount()
    val recent: Flow<List<PendingOp>> = dao.recent()

    /** Записать операцию в очередь и сразу попытаться отправить. */
    suspend fun enqueue(op: PendingOp): ApiResult<Outcome> {
        AppLog.i("очередь", "новая операция ${op.kind} ${op.qty} «${op.label}» opId=${op.opId.take(8)}")
        dao.insert(op)
        val result = trySend(op)
        // Only retryable failures start background sync, because a server refusal has already
        // moved the row to FAILED.
        if (result is ApiResult.Failure && result.retryable) scheduleSync()
        return result
    }

    /** Попытка отправить одну операцию; итог пишет в pending_ops. */
    suspend fun trySend(passed: PendingOp): ApiResult<Outcome> {
        // Uses the stored row rather than the caller's copy, so a repeat call sees the current
        // status and attempt count.
        val op = dao.byId(passed.opId) ?: passed
        if (op.status == OpStatus.SENT) {
            // Уже отправлена: повторно не шлём, возвращаем сохранённый остаток.
            return ApiResult.Success(Outcome(op.label, "шт", op.resultBalance ?: 0.0, false, false))
        }
        val res = when (op.kind) {
            OpKind.RECEIVE -> api.receive(op.opId, op.code.orEmpty(), op.qty, op.newName, op.newManufacturer)
            OpKind.ISSUE -> api.issue(op.opId, op.partId ?: 0, op.qty, op.reason, op.allowNegative)
        }
        when (res) {
            is ApiResult.Success -> {
                AppLog.i("очередь", "отправлено opId=${op.opId.take(8)}, остаток ${res.value.balanceAfter}")
                // sentAt is the timestamp that flush later compares against when purging.
                dao.update(
                    op.copy(
                        status = OpStatus.SENT,
                        attempts = op.attempts + 1,
                        lastError = null,
                        sentAt = System.currentTimeMillis(),
                        resultBalance = res.value.balanceAfter,
                    ),
                )
                // The catalog balance changes only when the operation has a partId.
                op.partId?.let { catalog.setBalance(it, res.value.balanceAfter) }
            }
            is ApiResult.Failure -> {
                val note = if (res.retryable) "повторим" else "ОТКЛОНЕНО сервером"
                AppLog.w("очередь", "не отправлено opId=${op.opId.take(8)}: ${res.code} ($note) ${res.message}")
                // Attempts go up on every failure as well as on success.
                dao.update(
                    op.copy(
                        // Неповторяемая ошибка (отказ сервера) — в «не получилось».
                        status = if (res.retryable) OpStatus.PENDING else OpStatus.FAILED,
                        attempts = op.attempts + 1,
                        lastError = "${res.code}: ${res.message}",
                    ),
                )
            }
        }
        return res
    }

    /** Дослать всё ждущее по порядку; на повторяемой ошибке останавливаемся.
     *  Затем удаляются отправленные старше недели. */
    suspend fun flush(): Int {
        var sent = 0
        // Stops at the first retryable failure, leaving it and every later row PENDING for the
        // next run. Server refusals are skipped, and only successes are counted.
        for (op in dao.pending()) {
            val r = trySend(op)
            when {
                r is ApiResult.Success -> sent++
                r is ApiResult.Failure && r.retryable -> break
                else -> Unit // отказ сервера — переходим к следующей
            }
        }
        // The cutoff is one week: 7 × 24 × 3600 × 1000 = 604,800,000 ms before now.
        dao.purgeSentBefore(System.currentTimeMillis() - 7L * 24 * 3600 * 1000)
        AppLog.i("очередь", "досылка завершена, отправлено $sent")
        return sent
    }

    /** «Не получилось» → обратно в ожидание и сразу в фоновую отправку. */
    suspend fun retry(opId: String) {
        dao.retry(opId)
        scheduleSync()
    }

    suspend fun discard(opId: String) {
        dao.discardFailed(opId)
    }

    /** Поставить отложенную досылку: сработает при появлении сети. KEEP —
     *  уже поставленная досылка не заменяется. */
    fun scheduleSync() {
        // The job runs only while the device has a network connection. Backoff is exponential,
        // starting from 15 seconds.
        val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        // With KEEP, this request is dropped if work named SyncWorker.NAME is already queued.
        WorkManager.getInstance(context).enqueueUniqueWork(SyncWorker.NAME, ExistingWorkPolicy.KEEP, req)
    }
}
