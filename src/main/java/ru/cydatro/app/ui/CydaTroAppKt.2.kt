package ru.cydatro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.cydatro.app.model.ServerLocation

@Composable
private fun LocationsScreen(
    locations: List<ServerLocation>,
    selectedId: String,
    refreshing: Boolean,
    onSelect: (ServerLocation) -> Unit,
    onBest: () -> Unit,
    onPing: () -> Unit,
    onRefresh: () -> Unit,
) {
    ScreenColumn {
        ScreenHeader(
            "Локации",
            "Серверы загружены из вашей подписки"
        )
        // Best-server and ping need at least one location and stay disabled while a refresh runs,
        // so they never work on a list that is being replaced.
        Button(
            onClick = onBest,
            modifier = Modifier.fillMaxWidth(),
            enabled = locations.isNotEmpty() && refreshing.not(),
            shape = RoundedCornerShape(18.dp)
        ) {
            // The icon has no content description because the text next to it already labels the
            // button.
            Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Выбрать лучший сервер")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onPing,
            modifier = Modifier.fillMaxWidth(),
            enabled = locations.isNotEmpty() && refreshing.not(),
            shape = RoundedCornerShape(18.dp)
        ) {
            Icon(Icons.Rounded.Speed, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Проверить пинг")
        }
        Spacer(Modifier.height(8.dp))
        // Refresh stays enabled on an empty list because it is the only way to load locations; it
        // is disabled only while a refresh is already running.
        OutlinedButton(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
            enabled = refreshing.not(),
            shape = RoundedCornerShape(18.dp)
        ) {
            Icon(Icons.Rounded.Refresh, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (refreshing) "Обновление..." else "Обновить подписку и трафик")
        }
        Spacer(Modifier.height(18.dp))
        // Each card's route label comes from the first keyword the lowercased country name
        // contains, so order matters: a name with both "транзит 2" and "hy2" gets "Транзит 2".
        // Locale.ROOT keeps lowercasing the same on every device locale. An empty list renders no
        // cards.
        locations.forEach { location ->
            val active = location.id == selectedId
            // The route label is derived from keywords in the country name
            val route = when {
                "прям" in location.country.lowercase(Locale.ROOT) -> "Прямое подключение"
                "транзит 1" in location.country.lowercase(Locale.ROOT) -> "Транзит 1"
                "транзит 2" in location.country.lowercase(Locale.ROOT) -> "Транзит 2"
                "hy2" in location.country.lowercase(Locale.ROOT) -> "Hysteria 2 · Транзит 2"
                else -> "Через транзит"
            }
            // The whole card is the tap target for selecting a location. The active flag, a match
            // of id against selectedId, lets the card highlight the current choice.
            GlassCard(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clickable { onSelect(location) },
                active
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(location.flag, fontSize = 34.sp)
                    Spacer(Modifier.width(12.dp))
                    // The 1f weight gives the text column all the remaining width, pushing the
                    // chip to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(location.city, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        Text(route, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        // The note line is drawn only when a note exists.
                        location.note?.let {
                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                    if (active) {
                        AssistChip(
                            onClick = {},
                            label = { Text("Выбран") },
                            leadingIcon = { Icon(Icons.Rounded.Bolt, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        )
                    } else {
                        AssistChip(
                            onClick = {},
                            label = { Text("Отлично") },
                            leadingIcon = { Icon(Icons.Rounded.Speed, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        )
                    }
                }
            }
        }
        Text(
            "Проверка пинга последовательно измеряет реальную задержку всех серверов и подключает самый быстрый.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
