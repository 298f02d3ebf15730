package ru.talterix.parts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Поиск по каталогу; нажатие на позицию открывает её на вкладке списания. */
@Composable
fun SearchScreen(vm: MainViewModel, state: UiState) {
    val count by vm.partCount.collectAsState(initial = 0)
    val synced = state.settings.syncedAtMillis
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BannerBar(vm, state)
        Text(
            "В локальной копии позиций: $count, " +
                if (synced > 0) "обновлена ${SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(synced))}"
                else "ещё не обновлялась",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(state.query, vm::setQuery, Modifier.fillMaxWidth(),
            label = { Text("Наименование, партномер, производитель") }, singleLine = true)
        Button(onClick = { vm.runSearch() }, enabled = !state.busy) { Text("Искать") }
        if (state.resultsOffline) {
            Text("Нет связи — найдено в локальной копии", color = MaterialTheme.colorScheme.error)
        }
        val item = SearchItemContent(state.results, vm)
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.results.size) { index -> item(this, index) }
        }
    }
}
