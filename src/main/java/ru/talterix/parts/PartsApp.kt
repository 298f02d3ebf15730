/*
 * Builds the app-wide objects once per process in onCreate and exposes them as read-only
 * properties, which Root reaches through the application context. It also gives WorkManager its
 * default configuration.
 */
package ru.talterix.parts

import android.app.Application
import androidx.work.Configuration
import ru.talterix.parts.data.AppLog
import ru.talterix.parts.data.CatalogRepository
import ru.talterix.parts.data.OperationRepository
import ru.talterix.parts.data.PartsApi
import ru.talterix.parts.data.SettingsStore

class PartsApp : Application(), Configuration.Provider {
    /** WorkManager поднимается по первому запросу с настройками по умолчанию. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    lateinit var settings: SettingsStore
        private set
    lateinit var api: PartsApi
        private set
    lateinit var operations: OperationRepository
        private set
    lateinit var catalog: CatalogRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // AppLog is set up first because it has no file until init runs, so any earlier entries
        // would reach only memory and logcat.
        AppLog.init(this)
        settings = SettingsStore(this)
        api = PartsApi(settings)
        operations = OperationRepository(this, api)
        catalog = CatalogRepository(this, api, settings)
        // Because the properties are lateinit, reading any of them before this point throws
        // UninitializedPropertyAccessException.
        operations.scheduleSync()
    }
}
