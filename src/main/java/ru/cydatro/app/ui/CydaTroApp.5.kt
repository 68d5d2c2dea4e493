package ru.cydatro.app.ui

import android.net.Uri
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.cydatro.app.core.CustomKey

@Composable
private fun CustomKeysScreen(keys: List<CustomKey>, onAdd: (String, String) -> Unit, onRemove: (String) -> Unit, onUse: (CustomKey) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var value by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    // Only a hint: this prefix check never blocks saving. It is case-sensitive, and a pasted
    // WireGuard/AmneziaWG config matches no prefix, so it saves with no hint shown.
    val supported = listOf("vless://", "vmess://", "trojan://", "ss://", "hysteria2://", "hy2://", "https://").any { value.startsWith(it) }
    ScreenColumn {
        ScreenHeader("Свои ключи", "Ключи других сервисов хранятся только на этом устройстве")
        GlassCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Название") },
                placeholder = { Text("Мой VLESS / WireGuard / AmneziaWG") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = value,
                onValueChange = { value = it; error = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Ссылка импорта") },
                placeholder = { Text("vless://, vmess://, trojan://, ss://, hysteria2://, https://... или полный WireGuard/AmneziaWG config") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            if (supported) {
                Text("Определена универсальная ссылка импорта. Она будет открыта отдельным подтверждением перед подключением.", color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            Button(shape = RoundedCornerShape(18.dp), onClick = {
                when {
                    // The error holds a code, but the user only sees the fixed text below, so only
                    // whether it is blank matters.
                    name.isBlank() || value.isBlank() -> error = "UNSUPPORTED_KEY_FORMAT"
                    else -> runCatching {
                        onAdd(name, value)
                        // The fields are cleared only after onAdd returns. If onAdd fails, the
                        // input stays so the user can fix it.
                        name = ""
                        value = ""
                    }.onFailure { error = "UNSUPPORTED_KEY_FORMAT" }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Проверить и сохранить на устройстве") }
            // Editing either field resets the error to "", so this message disappears on the next
            // keystroke.
            if (error.isNotBlank()) Text("Проверьте формат ключа и заполните название.", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(18.dp))
        if (keys.isEmpty()) Text("Здесь появятся ваши ключи", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        keys.forEach { key ->
            GlassCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Key, contentDescription = null, tint = VioletLead, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(key.title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The list shows the value only through maskCustomKey, never key.value
                        // directly.
                        Text(maskCustomKey(key.value), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { onUse(key) }) { Icon(Icons.Rounded.ContentCopy, contentDescription = "Копировать") }
                    // Removal goes by id, so two keys with the same title stay distinct.
                    IconButton(onClick = { onRemove(key.id) }) { Icon(Icons.Rounded.Delete, contentDescription = "Удалить", tint = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HelpScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var network by rememberSaveable { mutableStateOf("") }
    var issue by rememberSaveable { mutableStateOf("") }
    var location by rememberSaveable { mutableStateOf("") }
    var tried by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Unlike the text fields, this uses plain remember. After the activity is recreated the chosen
    // screenshot resets to null while the typed text is restored.
    var screenshot by remember { mutableStateOf<Uri?>(null) }
    // While true the send button is disabled, so repeated taps cannot start a second sendEmail.
    var sending by rememberSaveable { mutableStateOf(false) }
    var result by rememberSaveable { mutableStateOf("") }
    // GetContent returns null when the user cancels the picker, so cancelling also drops a
    // screenshot chosen earlier.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { screenshot = it }

    ScreenColumn {
        ScreenHeader("Помощь", "Оформите заявку — ответ придёт на вашу почту")
        GlassCard(Modifier.fillMaxWidth()) {
            // These strings are stored verbatim in issue and go into the mail subject. "Что-то
            // ещё" is also compared literally in the send checks, so renaming it changes that
            // rule.
            val subjectOptions = listOf(
                "Отсутствует подключение",
                "Мобильная сеть или Wi-Fi",
                "Продлить срок подписки",
                "Не удалось применить ключ",
                "Не показывается ключ",
                "Отсутствует доступ в интернет",
                "Проблема с поддержкой",
                "Что-то ещё",
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; result = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Электронная почта") },
                placeholder = { Text("например, name@mail.example") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            var showSubjectPicker by rememberSaveable { mutableStateOf(false) }
            // The field is read-only and its onValueChange ignores input. issue changes only
            // through the bottom sheet below.
            OutlinedTextField(
                value = issue,
                onValueChange = {},
                readOnly = true,
                shape = RoundedCornerShape(20.dp),
                label = { Text("Тип обращения") },
                placeholder = { Text("Выберите причину обращения") },
                trailingIcon = { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showSubjectPicker = true },
            )
            if (showSubjectPicker) {
                ModalBottomSheet(onDismissRequest = { showSubjectPicker = false }) {
                    LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        items(subjectOptions) { option ->
                            Text(
                                option,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Picking a subject clears any old status or validation
                                        // text and closes the sheet in the same tap.
                                        issue = option
                                        result = ""
                                        showSubjectPicker = false
                                    }
                                    .padding(vertical = 14.dp),
                            )
                        }
                        // Bottom padding so the last option is not flush with the sheet edge.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = network,
                onValueChange = { network = it; result = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Сеть") },
                placeholder = { Text("Мобильная сеть или Wi‑Fi") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = location,
                onValueChange = { location = it; result = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Где возникла ошибка") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = tried,
                onValueChange = { tried = it; result = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Что уже пробовали") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it; result = "" },
            shape = RoundedCornerShape(20.dp),
                label = { Text("Дополнительно") },
                placeholder = { Text("Опишите вашу проблему подробнее") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                shape = RoundedCornerShape(18.dp),
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.AttachFile, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(if (screenshot == null) "Добавить скрин с ошибкой" else "Скрин добавлен")
            }
            if (screenshot != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = screenshot,
                        contentDescription = "Пример скриншота",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Приложение прикрепит выбранное изображение к письму.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                shape = RoundedCornerShape(18.dp),
                enabled = !sending,
                onClick = {
                    val cleanEmail = email.trim()
                    when {
                        !Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches() -> result = "Укажите действующий email, чтобы мы могли ответить."
                        issue.isBlank() -> result = "Выберите тип обращения."
                        // A description is required only for the "Что-то ещё" subject. For every
                        // other subject it may be empty.
                        issue == "Что-то ещё" && description.trim().isEmpty() -> result = "Укажите доступную проблему."
                        // Whitespace-only input fails here. Network, tried and description are not
                        // checked, and they go into the body untrimmed.
                        location.trim().isEmpty() -> result = "Напишите, где возникла ошибка."
                        else -> {
                            // Set before launching, so the button is already disabled when the
                            // coroutine starts.
                            sending = true
                            // This status stays visible until any field or the subject changes,
                            // because each of those resets result to "".
                            result = "Открываем почтовый клиент для подтверждения отправки."
                            scope.launch {
                                try {
                                    // The subject uses the trimmed email and the chosen issue. The
                                    // body notes only whether a screenshot was picked, as
                                    // true/false.
                                    sendEmail(context, "CydaTro — $cleanEmail — $issue", "Email: $cleanEmail\nСеть: $network\nТип обращения: $issue\nГде возникла ошибка: $location\nЧто уже пробовали: $tried\nДополнительно: $description\nС вложением: ${screenshot != null}")
                                } finally {
                                    // Runs whether sendEmail returns or throws, so the button is
                                    // always re-enabled.
                                    sending = false
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отправить") }
            // One line serves both for validation errors and for the sending status.
            if (result.isNotBlank()) Text(result, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
