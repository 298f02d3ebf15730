/*
 * A Compose screen that shows the app log held by AppLog. AppLog.entries is collected as state,
 * optionally narrowed to warnings and errors, and rendered as a record counter and a scrolling
 * list that follows the newest entry. The share and clear buttons only call into AppLog. The
 * screen keeps no copy of the log, so a cleared or appended log reaches it only through the next
 * emitted entries value. The screen's only local state is the filter flag and the list scroll
 * position.
 */
package ru.talterix.parts.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import ru.talterix.parts.data.AppLog

/**
 * Экран журнала событий приложения: список записей (автоскролл к последней),
 * чип фильтра «только проблемные» (записи W и E), «Поделиться» (ShareIntent
 * с файлом журнала через FileProvider — системная панель выбора
 * получателя), «Очистить». Кнопка «Назад» вызывает [onBack].
 * Список обновляется через AppLog.entries.
 */
@Composable
fun LogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState with no initial value reads a StateFlow, so every new list AppLog publishes
    // recomposes the screen.
    val entries by AppLog.entries.collectAsState()
    // Фильтр «только проблемные»: при включении остаются лишь записи W и E.
    var problemsOnly by remember { mutableStateOf(false) }
    // Keyed on both inputs, so the filter runs only when the log or the chip changes, not on every
    // recomposition. For example, 10 entries with 3 of level W or E show 3 rows when the chip is
    // on.
    val shown = remember(entries, problemsOnly) {
        if (problemsOnly) entries.filter {
            it.level == AppLog.Level.W || it.level == AppLog.Level.E
        } else {
            entries
        }
    }
    val listState = rememberLazyListState()
    // Автоскролл к последней записи при изменении числа показанных записей.
    LaunchedEffect(shown.size) {
        // Keyed on the shown count, so toggling the filter also scrolls: going from 10 to 3 rows
        // scrolls to index 2. The empty check avoids asking for index -1.
        if (shown.isNotEmpty()) listState.animateScrollToItem(shown.size - 1)
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row {
            OutlinedButton(onClick = onBack) {
                Text("← Назад", maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = problemsOnly,
                onClick = { problemsOnly = !problemsOnly },
                label = { Text("Только ОШ/ПРЕД") }
            )
        }
        // A zero-size spacer padded 4 dp on every side yields an 8 dp gap.
        Spacer(Modifier.padding(4.dp))
        Row {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie in its configured paths. Otherwise getUriForFile throws inside the click
            // handler.
            OutlinedButton(
                onClick = {
                    // Отправка журнала только по нажатию: получателя
                    // выбирает пользователь в системной панели.
                    val file = AppLog.shareFile(context)
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.files", file
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // Sent as plain text, so the chooser offers apps that accept text
                        // attachments.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "Журнал приложения «Склад»")
                        // Without this grant, the receiving app could not open the content URI
                        // passed in EXTRA_STREAM.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(
                        Intent.createChooser(intent, "Отправить журнал")
                    )
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Поделиться", maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            // The list empties only once AppLog emits the cleared entries. Nothing local is reset
            // here.
            OutlinedButton(
                onClick = { AppLog.clear() },
                modifier = Modifier.weight(1f)
            ) {
                Text("Очистить", maxLines = 1)
            }
        }
        // Counts the filtered rows, not the whole log, while the chip is on.
        Text(
            text = "Записей: ${shown.size}",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        Divider()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // Rows have no key, so list position serves as each item's identity.
            items(shown) { e ->
                Text(
                    text = e.format(),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = when (e.level) {
                        // Error and warning colours are fixed values and do not follow the theme.
                        // Levels not matched here, other than D, use the normal surface text
                        // colour.
                        AppLog.Level.E -> Color(0xFFB3261E)
                        AppLog.Level.W -> Color(0xFFB25000)
                        // Диагностика — тусклее обычных записей.
                        AppLog.Level.D ->
                            MaterialTheme.colorScheme.onSurfaceVariant
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    lineHeight = 15.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                )
            }
        }
    }
}
