/*
 * Shows one saved key as a padded column with its name, a fixed caption in the secondary text
 * color, and a row of two buttons. The caller keeps the key list and decides what happens:
 * connecting gets back the whole CustomKey, while removing gets back only its id.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cydatro.app.core.CustomKey

// Card content for one saved custom key with connect and remove actions.
@Composable
internal fun ColumnScope.CustomKeyRowContent(
    key: CustomKey,
    onUse: (CustomKey) -> Unit,
    onRemove: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text(key.name, fontWeight = FontWeight.SemiBold)
        Text("Локальный ключ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 10.dp)) {
            // Passes the whole key object, so the caller can connect without looking it up again.
            Button(onClick = { onUse(key) }) { Text("Подключить") }
            // Only key.id is passed, so the caller must find the entry to delete by id.
            TextButton(onClick = { onRemove(key.id) }) { Text("Удалить") }
        }
    }
}
