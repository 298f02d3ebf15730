package ru.talterix.parts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talterix.parts.data.LabelParser
import ru.talterix.parts.data.db.OpKind
import ru.talterix.parts.data.db.OpStatus
import ru.talterix.parts.data.db.PendingOp

/** Очередь операций: что ждёт отправки, что отклонено; отправка вручную и журнал. */
@Composable
fun QueueScreen(vm: MainViewModel, state: UiState, queue: List<PendingOp>, onShowLog: () -> Unit) {
    val pending by vm.pendingCount.collectAsState(initial = 0)
    val failed by vm.failedCount.collectAsState(initial = 0)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BannerBar(vm, state)
        Text("${state.settings.fullName} — ${state.account.roleLabel}", style = MaterialTheme.typography.titleSmall)
        Text("Ждут отправки: $pending, не получилось: $failed")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.flush() }) { Text("Отправить") }
            OutlinedButton(onClick = onShowLog) { Text("Журнал") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(queue, key = { it.opId }) { op ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    val kind = if (op.kind == OpKind.RECEIVE) "приход" else "списание"
                    Text("$kind ${LabelParser.trimNum(op.qty)} — ${op.label}")
                    val status = when (op.status) {
                        OpStatus.PENDING -> "ждёт"
                        OpStatus.SENT -> "отправлено"
                        OpStatus.FAILED -> "не получилось"
                    }
                    Text(
                        "$status, попыток: ${op.attempts}" +
                            (op.resultBalance?.let { ", остаток ${LabelParser.trimNum(it)}" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    op.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (op.status == OpStatus.FAILED) {
                        Row {
                            TextButton(onClick = { vm.retry(op.opId) }) { Text("Повторить") }
                            TextButton(onClick = { vm.discard(op.opId) }) { Text("Убрать") }
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
