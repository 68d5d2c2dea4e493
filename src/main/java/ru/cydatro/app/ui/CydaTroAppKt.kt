/*
 * Holds Compose screens for server locations, the extra-features menu, promo code entry and news,
 * plus string helpers for location names, flags and version comparison. LocationsScreen and
 * MoreScreen keep no state of their own: they draw what they are given and report clicks through
 * callbacks. PromoScreen and NewsScreen keep their own state and call AppRepository from
 * coroutines started with rememberCoroutineScope, so that work is tied to the screen's time in
 * composition. The shared colors defined here style secondary text and success messages.
 */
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
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AppRepository
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import ru.cydatro.app.core.NewsItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tab.News, Tab.Promo and Tab.Help are not in this list; MoreScreen is what opens them.
 */
val mainTabs = listOf(Tab.Home, Tab.Locations, Tab.Custom, Tab.Access, Tab.More)

fun displayLocationName(name: String): String {
    // Each symbol in the list is removed from the name in turn, then case-insensitive matches of
    // the pattern are removed, and the result is trimmed.
    val cleaned = listOf("", "", "", "", "", "", "", "", "", "")
        .fold(name) { value, symbol -> value.replace(symbol, "") }
        .replace(Regex("@Cloudhous?vpn_bot", RegexOption.IGNORE_CASE), "")
        .trim(*charArrayOf())
    if (cleaned.equals("", ignoreCase = true)) return ""
    return cleaned.ifBlank { "CydaTro" }
}

/**
 * The name is lowercased first, so the English keywords match whatever the case of the input;
 * branches are tested top to bottom and the first match wins.
 */
fun locationFlag(name: String): String {
    val value = name.lowercase()
    return when {
        "" in value || "netherlands" in value -> ""
        "" in value || "germany" in value -> ""
        "" in value || "bulgaria" in value -> ""
        "" in value || "moldova" in value -> ""
        "" in value || "austria" in value -> ""
        "" in value || "finland" in value -> ""
        "" in value || "poland" in value -> ""
        "" in value || "singapore" in value -> ""
        "" in value || "united states" in value -> ""
        "" in value || "" in value || "united kingdom" in value -> ""
        else -> ""
    }
}

// Compares dotted version numbers part by part; missing or non-numeric parts count as zero.
fun newerVersion(candidate: String, current: String): Boolean {
    val candidateParts = candidate.removePrefix("").split('.').map { it.toIntOrNull() ?: 0 }
    val currentParts = current.removePrefix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
    // The loop runs to the longer list's length and pads the shorter one with zeros; for parts [1,
    // 2] against [1, 3], index 0 gives diff 0, index 1 gives -1, so the result is false.
    repeat(maxOf(candidateParts.size, currentParts.size)) { index ->
        val diff = (candidateParts.getOrElse(index) { 0 }) - (currentParts.getOrElse(index) { 0 })
        if (diff != 0) return diff > 0
    }
    // Every part was equal, so an identical version is not reported as newer.
    return false
}

@Composable
fun LocationsScreen(
    locations: List<ServerLocation>,
    selectedId: String,
    refreshing: Boolean,
    onSelect: (ServerLocation) -> Unit,
    onBest: () -> Unit,
    onPing: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Keeps no selection or refresh state of its own; the caller owns selectedId and refreshing,
    // and every button only forwards to a callback.
    ScreenColumn {
        ScreenHeader(
            "Локации",
            "Серверы загружены из вашей подписки"
        )
        // Picking the best server and pinging both need a non-empty list and are blocked during a
        // refresh; the refresh button further down only checks the refreshing flag.
        Button(
            onClick = onBest,
            modifier = Modifier.fillMaxWidth(),
            enabled = locations.isNotEmpty() && refreshing.not(),
            shape = RoundedCornerShape(18.dp)
        ) {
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
        // The active card is the one whose id equals selectedId; if no id matches, no card is
        // marked as selected.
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
            // Tapping anywhere on the card reports the location through onSelect; this screen does
            // not change the selection itself.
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
                    Column(Modifier.weight(1f)) {
                        Text(location.country, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        Text(route, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    if (active) {
                        // The chip's onClick is empty, so selection comes only from the card's
                        // clickable.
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

// Lists the secondary tabs as clickable cards that open the chosen tab.
@Composable
fun MoreScreen(onOpen: (Tab) -> Unit) {
    ScreenColumn {
        ScreenHeader("Ещё", "Дополнительные возможности CydaTro")
        // Each pair is a tab and its subtitle, and cards appear in list order. The clip is applied
        // before clickable, so the press ripple stays inside the rounded shape.
        listOf(
            Tab.News to "Новости и важные уведомления",
            Tab.Promo to "Активировать бонусные дни",
            Tab.Help to "Инструкции и заявка в поддержку"
        ).forEach { (tab, subtitle) ->
            GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(20.dp)).clickable { onOpen(tab) }) {
                Text(tab.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                Spacer(Modifier.height(5.dp))
                // TextMuted is the shared muted color also used for secondary text on the promo
                // screen.
                Text(subtitle, color = TextMuted, fontSize = 15.sp)
            }
        }
    }
}

val VioletLead = Color(0xFF9B8CFF)
val TextMuted = Color(0xFFB4BCD0)
val SoftGreen = Color(0xFF7EE2B8)

// A single-line field with a label, a placeholder and a leading icon.
@Composable
private fun PrettyInput(value: String, onValueChange: (String) -> Unit, placeholder: String, label: String, leadingIcon: ImageVector) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(20.dp), label = { Text(label) }, placeholder = { Text(placeholder) }, leadingIcon = { Icon(leadingIcon, contentDescription = null) })
}

// The screen's main full-width button.
@Composable
private fun PrimaryAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().height(54.dp), enabled = enabled, shape = RoundedCornerShape(18.dp)) { Text(text) }
}

// Promo code entry; the entered code, the busy flag and the result message survive recreation.
@Composable
fun PromoScreen(repository: AppRepository, linkAdded: Boolean, onApplied: suspend () -> Unit) {
    // rememberSaveable keeps these three values across configuration changes and process
    // recreation, so an entered code and a shown result are not lost.
    var code by rememberSaveable { mutableStateOf("") }
    var activating by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ScreenColumn {
        ScreenHeader("Промокод", "Бонусные дни для вашего доступа CydaTro")
        GlassCard(Modifier.fillMaxWidth()) {
            Text("Активация", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            if (!linkAdded) {
                Spacer(Modifier.height(7.dp))
                Text(
                    "Сначала привяжите логин CydaTro. Так мы поймём, к какому продлению прибавить бонусные дни.",
                    color = TextMuted,
                    fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            PrettyInput(
                code,
                { code = it; message = "" },
                "XLyz57X1Jz",
                "Ключ",
                leadingIcon = Icons.Rounded.CardGiftcard
            )
            Spacer(Modifier.height(14.dp))
            // The button is enabled only when the trimmed code is non-empty and no request is
            // running. For example, "   " keeps it disabled, while a second tap during activation
            // is blocked by the busy flag.
            PrimaryAction(
                if (activating) "Активируем…" else "Активировать",
                code.trim().isNotEmpty() && !activating
            ) {
                // The flag is set before the coroutine starts, so the button is disabled on the
                // very next recomposition.
                activating = true
                scope.launch {
                    // runCatching turns any thrown error into a failure result; the code is sent
                    // as typed, without trimming.
                    runCatching { repository.redeemPromo(code) }
                        .onSuccess {
                            code = ""
                            message = "Промокод активирован. Дни добавлены к тарифу."
                            // onApplied is a suspend callback; it runs inside this coroutine after
                            // the input has been cleared and the success text has been set.
                            onApplied()
                        }
                        .onFailure { message = it.message ?: "Не удалось активировать промокод" }
                    // Reached after both the success and the failure branch, so the button becomes
                    // usable again.
                    activating = false
                }
            }
            if (message.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    message,
                    color = if (message.contains("активирован")) SoftGreen else Color(0xFFFFB0B0),
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Экран новостей: список новостных рассылок и кнопка обновления.
 */
@Composable
fun NewsScreen(repository: AppRepository) {
    // The list uses plain remember, so it is not saved, while the loading and error flags use
    // rememberSaveable; after recreation the list starts empty and the LaunchedEffect below loads
    // it again.
    var newsItems by remember { mutableStateOf<List<NewsItem>>(emptyList()) }
    var isLoading by rememberSaveable { mutableStateOf(true) }
    var error by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    /** Загружает новостные рассылки и управляет индикатором загрузки. */
    suspend fun load() {
        // While this is true, the refresh button is disabled and shows a spinner instead of its
        // label.
        isLoading = true
        try {
            // The error text is cleared only after a successful fetch; on failure the previous
            // list stays on screen under the error text.
            newsItems = repository.news()
            error = ""
        } catch (e: Exception) {
            error = "Не удалось загрузить новости"
        } finally {
            // finally clears the loading flag on success and on failure, so the button is enabled
            // again.
            isLoading = false
        }
    }

    // With the constant Unit key, the effect runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    ScreenColumn {
        ScreenHeader("Новости", "Новостные рассылки CydaTro сохраняются здесь")
        OutlinedButton(
            onClick = { scope.launch { load() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Обновить")
            }
        }
        Spacer(Modifier.height(16.dp))
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // The empty-state text appears only when loading has finished, there are no items and
        // there is no error, so it never shows next to an error or during a fetch.
        if (!isLoading && newsItems.isEmpty() && error.isBlank()) {
            Text(
                text = "Новостей пока нет",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Items are drawn in the order the repository returned them, and only their text is shown.
        newsItems.forEach { item ->
            GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                Text(item.text)
            }
        }
    }
}
