package ru.talterix.parts

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.talterix.parts.data.dataStore
import ru.talterix.parts.data.db.AppDatabase
import ru.talterix.parts.stub.WarehouseServer

/** Адрес, где никто не слушает: «нет связи». */
const val DEAD_URL = "http://127.0.0.1:9"

/**
 * Свежая заглушка сервера и тестовый WorkManager на каждый тест. База и настройки живут в
 * синглтонах приложения, поэтому после теста они очищаются.
 */
class AppRule : ExternalResource() {
    lateinit var server: WarehouseServer
    val app: PartsApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = WarehouseServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
    }

    override fun after() {
        server.stop()
        runBlocking { app.dataStore.edit { it.clear() } }
        AppDatabase.get(app).close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun point(url: String) = runBlocking { app.settings.saveServer(url) }
}
