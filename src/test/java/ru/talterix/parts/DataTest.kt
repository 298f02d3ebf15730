package ru.talterix.parts

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.talterix.parts.data.db.AppDatabase
import ru.talterix.parts.data.db.OpKind
import ru.talterix.parts.data.db.OpStatus
import ru.talterix.parts.data.db.PendingOp
import ru.talterix.parts.data.model.ApiResult
import ru.talterix.parts.sync.SyncWorker

/** Правила, на которых стоят работы: опознание без связи, ошибки сервера, очередь, фоновая досылка. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    @get:Rule val env = AppRule()
    private val app get() = env.app

    private suspend fun login() {
        env.point(env.server.url)
        assertTrue(app.api.login("sklad", "sklad123") is ApiResult.Success)
    }

    private fun issue(id: String, partId: Int, qty: Double, at: Long) =
        PendingOp(opId = id, kind = OpKind.ISSUE, qty = qty, partId = partId, label = id, createdAt = at)

    @Test fun resolvesAndSearchesOfflineAfterCatalogSync() = runBlocking {
        login()
        assertEquals(6, app.catalog.sync())
        env.point(DEAD_URL)
        val exact = app.catalog.resolve("4600000000017")
        assertEquals("exact" to 1, exact.confidence to exact.part?.id)
        assertTrue(exact.offline)
        val byMpn = app.catalog.resolve("[)>\u001E06\u001D1Pne555p\u001DQ7\u001E\u0004")
        assertEquals(Triple("mpn", 2, 7.0), Triple(byMpn.confidence, byMpn.part?.id, byMpn.suggestedQty))
        assertEquals("none", app.catalog.resolve("XYZ-1").confidence)
        val (found, offline) = app.catalog.search("bc84")
        assertEquals(listOf(3, 4) to true, found.map { it.id } to offline)
    }

    @Test fun serverErrorsMapToCodesAndRetry() = runBlocking {
        login()
        val short = app.api.issue("op1", 2, 100.0) as ApiResult.Failure
        assertEquals(listOf("insufficient", false, 40.0, 100.0),
            listOf(short.code, short.retryable, short.details["available"], short.details["requested"]))
        assertEquals("Недостаточно на складе", short.message)

        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        html.createContext("/") { ex ->
            val b = "<html>Bad gateway</html>".toByteArray()
            ex.sendResponseHeaders(502, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        html.start()
        env.point("http://127.0.0.1:${html.address.port}")
        val bad = app.api.search("x") as ApiResult.Failure
        html.stop(0)
        assertEquals("http_502" to true, bad.code to bad.retryable)

        env.point(DEAD_URL)
        val off = app.api.search("x") as ApiResult.Failure
        assertEquals("network" to true, off.code to off.retryable)

        // Пароль из одних цифр сначала уходит как PIN, затем как пароль.
        env.point(env.server.url)
        assertTrue(app.api.login("ivanov", "24680") is ApiResult.Success)
        assertEquals("auth", (app.api.login("ivanov", "0000") as ApiResult.Failure).code)
    }

    @Test fun flushKeepsOrderStopsOnRetryableAndRefusedCanBeRetried() = runBlocking {
        login()
        env.point(DEAD_URL)
        app.operations.enqueue(issue("a", 1, 5.0, 1))
        app.operations.enqueue(issue("b", 1, 1000.0, 2))
        app.operations.enqueue(issue("c", 1, 2.0, 3))
        assertEquals(0, app.operations.flush())
        val dao = AppDatabase.get(app).ops()
        assertEquals(listOf(2, 1, 1), listOf("a", "b", "c").map { dao.byId(it)!!.attempts })

        env.point(env.server.url)
        assertEquals(2, app.operations.flush())
        assertEquals(20.0, dao.byId("a")!!.resultBalance)
        assertEquals(18.0, dao.byId("c")!!.resultBalance)
        assertEquals(OpStatus.FAILED, dao.byId("b")!!.status)
        assertEquals(1, app.operations.failedCount.first())

        app.operations.retry("b")
        assertEquals(OpStatus.PENDING to 0, dao.byId("b")!!.let { it.status to it.attempts })
    }

    @Test fun syncWorkerSendsQueueWhenServerIsBack() = runBlocking {
        login()
        env.point(DEAD_URL)
        app.operations.enqueue(issue("w", 2, 4.0, 1))
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork(SyncWorker.NAME).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        driver.setAllConstraintsMet(id)
        assertEquals(WorkInfo.State.ENQUEUED, awaitWork(wm, id) { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED }.state) // сервер недоступен: повтор

        env.point(env.server.url)
        driver.setAllConstraintsMet(id)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(wm, id) { it.state.isFinished }.state)
        assertEquals(OpStatus.SENT to 36.0, AppDatabase.get(app).ops().byId("w")!!.let { it.status to it.resultBalance })
        assertEquals(6, app.catalog.partCount.first())
    }

    private fun awaitWork(wm: WorkManager, id: UUID, done: (WorkInfo) -> Boolean): WorkInfo {
        repeat(100) {
            val info = wm.getWorkInfoById(id).get()!!
            if (done(info)) return info
            Thread.sleep(50)
        }
        error("работа не завершилась")
    }
}
