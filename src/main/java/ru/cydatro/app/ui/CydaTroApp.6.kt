package ru.cydatro.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.text.Regex
import kotlin.text.RegexOption

@Composable
private fun ScreenHeader(title: String, subtitle: String) {
    Spacer(Modifier.height(24.dp))
    Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(5.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(24.dp))
}

@Composable
fun SupportField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
}

@Composable
private fun ImportDialog(initial: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on initial, so a new initial value resets the text. Otherwise the text survives
    // recreation.
    var value by rememberSaveable(initial) { mutableStateOf(initial) }
    // Removing inner whitespace lets a code typed as "CH-PRO88 -NPB39" still match.
    val compact = value.filterNot(Char::isWhitespace)
    // Accepts either a subscription link or a key code of the form CH-XXXXX-XXXXX
    val valid = (value.startsWith("https://") && value.length > 12) || compact.matches(Regex("^CH-[A-Z2-9]{5}-[A-Z2-9]{5}$", RegexOption.IGNORE_CASE))
    // The raw value is passed on, not the whitespace-stripped form. While busy, both buttons are
    // disabled so a load can't be started twice or cancelled from the buttons.
    AlertDialog(onDismiss, confirmButton = { TextButton({ onConfirm(value) }, enabled = valid && !busy) { if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Загрузить") } }, dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Отмена") } }, title = { Text("Импорт ключа") }, text = {
        Column {
            Text("Введите код из карточки ключа в боте или вставьте ссылку подписки.")
            Spacer(Modifier.height(14.dp))
            // Each edit is trimmed, so surrounding spaces or a newline from a paste never reach
            // validation. The field is only marked as an error once it is non-empty.
            OutlinedTextField(value, { value = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, isError = value.isNotEmpty() && !valid, label = { Text("Код или ссылка") }, placeholder = { Text("CH-PRO88-NPB39") })
        }
    })
}

private fun helpScreenQuery(state: MutableState<String>) = state.value
private fun helpScreenCode(state: MutableState<String>) = state.value
private fun helpScreenUri(state: MutableState<Uri?>) = state.value
private fun helpScreenFlag(state: MutableState<Boolean>) = state.value
private fun setHelpScreenFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun helpScreenMessage(state: MutableState<String?>) = state.value
