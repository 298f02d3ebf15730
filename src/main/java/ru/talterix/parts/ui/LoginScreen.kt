package ru.talterix.parts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Вход: адрес сервера, логин, пароль или PIN. После входа Root сам покажет вкладки. */
@Composable
fun LoginScreen(vm: MainViewModel, state: UiState, onShowLog: () -> Unit) {
    // Поля берут сохранённые значения, когда настройки прочитаны.
    var server by remember(state.settings.baseUrl) { mutableStateOf(state.settings.baseUrl) }
    var login by remember(state.settings.login) { mutableStateOf(state.settings.login) }
    var secret by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Склад — вход", style = MaterialTheme.typography.headlineSmall)
        BannerBar(vm, state)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(),
            label = { Text("Адрес сервера") }, singleLine = true)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(),
            label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(secret, { secret = it }, Modifier.fillMaxWidth(),
            label = { Text("Пароль или PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button(
            onClick = {
                // Адрес сохраняется до входа: вход читает его из настроек.
                scope.launch { vm.saveServer(server).join(); vm.login(login, secret) {} }
            },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Войти") }
        TextButton(onClick = onShowLog) { Text("Журнал") }
    }
}
