/*
 * Picks one status line from three flags held as constructor fields and shows it in the primary
 * colour when the instance is invoked as a composable.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ConnectionStatusLabel(
    private val expired: Boolean,
    private val connected: Boolean,
    private val connecting: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Expired wins over connected, which wins over connecting; for example, expired and
        // connected both true gives the expired text, and all false gives the idle text.
        val text = if (expired) "Доступ закончился" else if (connected) "Подключено" else if (connecting) "Подключаем…" else "Готово к подключению"
        Text(text, Modifier.padding(horizontal = 15.dp, vertical = 7.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
