package ru.talterix.parts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.talterix.parts.data.LabelParser

/** Списание: найти позицию (код, партномер, название) -> количество и причина -> «Списать». */
@Composable
fun IssueScreen(vm: MainViewModel, state: UiState, onScan: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BannerBar(vm, state)
        OutlinedTextField(state.outQuery, vm::setOutQuery, Modifier.fillMaxWidth(),
            label = { Text("Код, партномер или название") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onScan) { Text("Сканировать") }
            OutlinedButton(onClick = { vm.findOut() }, enabled = !state.busy) { Text("Найти") }
        }
        state.outCandidates.forEach { PartRow(it) { p -> vm.pickOut(p) } }
        val part = state.outPart ?: return@Column
        PartRow(part) {}
        OutlinedTextField(state.outQty, vm::setOutQty, Modifier.fillMaxWidth(),
            label = { Text("Количество") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(state.outReason, vm::setOutReason, Modifier.fillMaxWidth(),
            label = { Text("Причина") }, singleLine = true)
        state.outShortage?.let { (available, requested) ->
            Text(
                "Не хватает: на складе ${LabelParser.trimNum(available)}, " +
                    "списывается ${LabelParser.trimNum(requested)} ${part.unitLabel}",
                color = MaterialTheme.colorScheme.error,
            )
            if (state.account.canForceNegative) {
                Button(onClick = { vm.confirmIssue(force = true) }, enabled = !state.busy) {
                    Text("Списать в минус")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.confirmIssue() }, enabled = !state.busy) { Text("Списать") }
            OutlinedButton(onClick = { vm.clearOut() }) { Text("Сбросить") }
        }
    }
}
