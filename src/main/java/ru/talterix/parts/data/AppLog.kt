/*
 * Sends each journal entry to three places: a StateFlow of recent entries for the UI, logcat, and
 * a text file under filesDir/logs. Until init runs, entries reach only memory and logcat. When the
 * file passes its size limit it is rolled into a single backup file. fullText and shareFile join
 * the backup and the current file, and fall back to the in-memory list when both are empty.
 */
package ru.talterix.parts.data

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Журнал приложения. Пишет и в системный logcat, и в файл во внутреннем хранилище.
 *
 * Файл ротируется около 512 КБ. В памяти держим последние 500 записей.
 */
object AppLog {
    enum class Level { D, I, W, E }

    data class Entry(
        val at: Long,
        val level: Level,
        val tag: String,
        val message: String,
    ) {
        /**
         * The tag is padded to 10 characters, but longer tags are not cut; the time is shown in
         * the device's default time zone.
         */
        fun format(): String =
            STAMP.format(Date(at)) + " " + level.name + " " + tag.padEnd(10) + " " + message
    }

    private val STAMP = SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale("ru"))
    private const val TAG = "PartsDB"
    /**
     * The limit is 524288 bytes. It is checked before each write, so the file can go past it by up
     * to one line.
     */
    private const val FILE_LIMIT = 512 * 1024
    private const val MEMORY_LIMIT = 500

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /**
     * Volatile makes the file set in init visible to threads that log later.
     */
    @Volatile
    private var file: File? = null

    /** Вызывается один раз из Application.onCreate — нужен Context для каталога файлов. */
    fun init(context: Context) {
        val dir = File(context.filesDir, "logs")
        dir.mkdirs()
        file = File(dir, "app.log")
        i("app", "запуск приложения")
    }

    fun d(tag: String, message: String) = add(Level.D, tag, message)
    fun i(tag: String, message: String) = add(Level.I, tag, message)
    fun w(tag: String, message: String) = add(Level.W, tag, message)

    fun e(tag: String, message: String, error: Throwable? = null) {
        // An error is folded into the message as "message :: IOException: text"; the extra Log.e
        // below puts its stack trace in logcat as a second line.
        add(Level.E, tag, if (error == null) message else "$message :: ${error.javaClass.simpleName}: ${error.message}")
        if (error != null) Log.e(TAG, "$tag $message", error)
    }

    /**
     * This method is synchronized on AppLog, so concurrent callers neither lose list updates nor
     * interleave file writes.
     */
    @Synchronized
    private fun add(level: Level, tag: String, message: String) {
        val entry = Entry(System.currentTimeMillis(), level, tag, message)
        // A new list is built on each call, and takeLast keeps the newest 500, so the 501st entry
        // drops the oldest.
        _entries.value = (_entries.value + entry).takeLast(MEMORY_LIMIT)

        when (level) {
            Level.D -> Log.d(TAG, "$tag $message")
            Level.I -> Log.i(TAG, "$tag $message")
            Level.W -> Log.w(TAG, "$tag $message")
            Level.E -> Log.e(TAG, "$tag $message")
        }

        val target = file ?: return
        try {
            // On rotation any old backup is deleted and the current file is renamed to it;
            // appendText then creates a fresh current file.
            if (target.length() > FILE_LIMIT) {
                val old = File(target.parentFile, "app.1.log")
                if (old.exists()) old.delete()
                target.renameTo(old)
            }
            target.appendText(entry.format() + "\n")
        } catch (ex: Exception) {
            // Ошибку записи файла журнала только отмечаем в logcat.
            Log.w(TAG, "не смог записать журнал: ${ex.message}")
        }
    }

    /** Полный текст лога: сначала ротированный файл, затем текущий; если пусто — записи из памяти. */
    fun fullText(): String {
        val target = file ?: return _entries.value.joinToString("\n") { it.format() }
        val old = File(target.parentFile, "app.1.log")
        val text = StringBuilder()
        // The backup is read first so the text stays in time order. A failed read is dropped by
        // runCatching and leaves that part out.
        if (old.exists()) runCatching { text.append(old.readText()) }
        if (target.exists()) runCatching { text.append(target.readText()) }
        // If both files are missing or blank, the in-memory entries are used instead.
        return text.toString().ifBlank { _entries.value.joinToString("\n") { it.format() } }
    }

    /** Копия полного лога в кэше приложения для отправки. */
    fun shareFile(context: Context): File {
        val dir = File(context.cacheDir, "share")
        dir.mkdirs()
        val out = File(dir, "sklad-log.txt")
        // The share copy is overwritten on every call and written on the caller's thread.
        out.writeText(fullText())
        return out
    }

    @Synchronized
    fun clear() {
        _entries.value = emptyList()
        val target = file
        if (target != null) {
            // The current file is truncated rather than deleted, so later writes go on using the
            // same path.
            runCatching {
                target.writeText("")
                File(target.parentFile, "app.1.log").delete()
            }
        }
        // This runs inside the synchronized lock, which is re-entrant, so it leaves one fresh
        // entry after the clear.
        i("app", "журнал очищен")
    }
}
