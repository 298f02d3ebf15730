package ru.talterix.parts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Общая для экранов полоса: отметка занятости и сообщение с кнопкой «закрыть». */
@Composable
fun BannerBar(vm: MainViewModel, state: UiState) {
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    val b = state.banner ?: return
    val color = when (b.kind) {
        Banner.Kind.OK -> Color(0xFF2E7D32)
        Banner.Kind.ERROR -> Color(0xFFB3261E)
        Banner.Kind.INFO -> Color(0xFF1565C0)
        Banner.Kind.QUEUED -> Color(0xFFB25000)
    }
    Row(
        Modifier.fillMaxWidth().background(color).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(b.text, color = Color.White, modifier = Modifier.weight(1f))
        TextButton(onClick = { vm.dismissBanner() }) { Text("✕", color = Color.White) }
    }
}
