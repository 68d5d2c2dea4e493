/*
 * Form for adding a key, whose name, key text and error message live in MutableState objects owned
 * by the caller, so the caller can read and reset them. Whether the key format is supported is
 * decided outside and passed in as a flag. The button only checks that flag and that the name is
 * not blank. On success it calls onAdd and then clears all three states. On failure it writes one
 * fixed message, which stays shown under the button until the error is cleared.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the custom keys screen: form for adding a new key.
@Composable
internal fun ColumnScope.CustomKeysFormContent(
    name: MutableState<String>,
    value: MutableState<String>,
    supported: Boolean,
    onAdd: (String, String) -> Unit,
    error: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The name is stored exactly as typed, without the trimming the key field applies.
        SupportField(name.value, { name.value = it }, "Название")
        // The key is trimmed on every edit, so leading or trailing spaces and newlines, for
        // example a pasted trailing newline, never reach value.value. Spaces inside the text are
        // kept.
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text("Ключ")
            },
            minLines = 3,
        )
        Text(
            "VLESS, Hysteria 2, VMess, Trojan и Shadowsocks",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Button(
            onClick = {
                if (supported && name.value.isNotBlank()) {
                    // onAdd runs before the reset because the lambda reads name.value and
                    // value.value at call time. Clearing them first would pass empty strings.
                    onAdd(name.value, value.value)
                    name.value = ""
                    value.value = ""
                    error.value = ""
                } else {
                    // The message is not cleared when the user edits a field. Only a later
                    // successful add resets it.
                    error.value = "Проверьте название и формат ключа"
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            Text("Добавить ключ")
        }
        // An empty error string means no message is shown.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
