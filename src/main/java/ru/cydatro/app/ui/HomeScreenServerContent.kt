/*
 * Draws the home-screen card for the current server as one clickable row: a leading flag or key
 * icon, a text column with the name and a route and status line, then a trailing arrow. The caller
 * supplies all state, and a tap anywhere on the card only invokes onChooseServer. A non-null
 * customName swaps the flag and country for a key icon and that name.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cydatro.app.model.ServerLocation

@Composable
private fun ColumnScope.HomeScreenServerContent(
    server: ServerLocation,
    connected: Boolean,
    delayMs: Long,
    customName: String?,
    onChooseServer: () -> Unit,
) {
    // clip comes before clickable so the press ripple follows the 24 dp rounded shape, and padding
    // comes after clickable so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = onChooseServer)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null customName marks a catalogue server, shown by its flag text; otherwise the key
        // icon stands for a custom key.
        if (customName == null) {
            Text(server.flag, fontSize = 30.sp)
        } else {
            Icon(
                imageVector = Icons.Rounded.Key,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the icons, which keeps the arrow
        // at the row's end.
        Column(Modifier.weight(1f)) {
            Text(customName ?: server.country, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            // Matched on the lowercased country even when customName is set, first match wins: a
            // country containing both "транзит 2" and "hy2" gets "Транзит 2", not the Hysteria
            // label; no match falls back to the generic label.
            val routeLabel = when {
                server.country.lowercase().contains("прям") -> "Прямое подключение"
                server.country.lowercase().contains("транзит 1") -> "Транзит 1"
                server.country.lowercase().contains("транзит 2") -> "Транзит 2"
                server.country.lowercase().contains("hy2") -> "Hysteria 2 · Транзит 2"
                else -> "Через транзит"
            }
            Text(
                when {
                    // A negative delayMs while connected counts as no measurement and falls to the
                    // next branch; a delay of 85 gives "<label> · 85 мс".
                    connected && delayMs >= 0 -> "$routeLabel · $delayMs мс"
                    connected -> "$routeLabel · соединение активно"
                    // When disconnected, a custom key drops the route label for fixed text.
                    customName == null -> "$routeLabel · пинг после подключения"
                    else -> "Собственный ключ · пинг после подключения"
                },
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            imageVector = Icons.Rounded.ArrowForwardIos,
            contentDescription = "Выбрать локацию",
            modifier = Modifier.size(16.dp),
        )
    }
}
