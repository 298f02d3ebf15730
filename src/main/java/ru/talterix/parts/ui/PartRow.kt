package ru.talterix.parts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talterix.parts.data.LabelParser
import ru.talterix.parts.data.model.Part

/** Строка позиции каталога; нажатие отдаёт позицию в [onPart]. */
@Composable
fun PartRow(part: Part, onPart: (Part) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onPart(part) }.padding(vertical = 6.dp)) {
        Text(part.name, style = MaterialTheme.typography.titleSmall)
        Text(
            listOfNotNull(part.mpn, part.manufacturer, part.pkg).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Остаток: ${LabelParser.trimNum(part.balance)} ${part.unitLabel}" + if (part.isLow) " — мало" else "",
            color = if (part.isLow) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        part.storageNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
