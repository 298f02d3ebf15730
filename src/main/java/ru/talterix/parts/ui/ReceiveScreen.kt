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

/** Приход: код (вручную или сканером) -> опознание -> количество -> «Принять». */
@Composable
fun ReceiveScreen(vm: MainViewModel, state: UiState, onScan: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BannerBar(vm, state)
        OutlinedTextField(state.inCode, vm::setInCode, Modifier.fillMaxWidth(),
            label = { Text("Код или этикетка") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onScan) { Text("Сканировать") }
            OutlinedButton(onClick = { vm.resolveIn() }, enabled = !state.busy) { Text("Опознать") }
        }
        val res = state.inResolved
        when {
            res == null -> Unit
            res.part != null -> PartRow(res.part) {}
            state.isNewPart -> {
                Text("Новая позиция — её заведут при приходе", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(state.inName, vm::setInName, Modifier.fillMaxWidth(),
                    label = { Text("Наименование") }, singleLine = true)
                OutlinedTextField(state.inManufacturer, vm::setInManufacturer, Modifier.fillMaxWidth(),
                    label = { Text("Производитель") }, singleLine = true)
            }
            else -> {
                Text("Под код подходят:", style = MaterialTheme.typography.titleSmall)
                res.candidates.forEach { PartRow(it) {} }
            }
        }
        OutlinedTextField(state.inQty, vm::setInQty, Modifier.fillMaxWidth(),
            label = { Text("Количество") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        if (state.account.canReceive) {
            Button(onClick = { vm.confirmReceive() }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Принять")
            }
        } else {
            Text("Приход оформляет кладовщик или администратор, ваша роль — ${state.account.roleLabel}",
                color = MaterialTheme.colorScheme.error)
        }
    }
}
