/*
 * Renders a support request form whose inputs are all caller-owned MutableState, so every edit
 * here is visible to whoever shares those state objects. The send button clears result, sets
 * sending and launches submitHelpRequest in the given scope, handing it the state holders
 * themselves. While sending is true, the button is disabled and relabelled, and any non-blank
 * result is shown beneath it.
 */
package ru.cydatro.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; it only holds the shared fields plus the launcher, scope and context
 * that the send action needs.
 */
private class HelpFormContent(
    private val email: MutableState<String>,
    private val network: MutableState<String>,
    private val issue: MutableState<String>,
    private val location: MutableState<String>,
    private val tried: MutableState<String>,
    private val description: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val result: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val screenshot: MutableState<Uri?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SupportField(email.value, { email.value = it }, "Email для ответа")
            SupportField(network.value, { network.value = it }, "Сеть: Wi-Fi или мобильный интернет")
            SupportField(issue.value, { issue.value = it }, "Что случилось?")
            SupportField(location.value, { location.value = it }, "Локация или «все»")
            SupportField(tried.value, { tried.value = it }, "Что уже пробовали")
            // The description is a plain multi-line field of at least three lines, and it counts
            // toward readiness like the SupportField rows.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Подробное описание") },
                minLines = 3,
            )
            // The button only launches the picker with an image MIME filter; screenshot is not
            // assigned in this class, so the label and readiness rely on the launcher's callback
            // updating it.
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only whether a Uri is set changes the label; the Uri itself is never shown.
                Text(screenshot.value?.let { "Скриншот выбран ✓" } ?: "Прикрепить скриншот")
            }
            // Sending is allowed only when not already sending, the email looks valid,
            // every field is filled in and a screenshot is attached
            val ready = !sending.value && email.value.contains("@") && listOf(
                network.value,
                issue.value,
                location.value,
                tried.value,
                description.value
            ).all { it.isNotBlank() } && screenshot.value != null
            // Clearing result and setting sending before the coroutine starts disables the button
            // on the next recomposition, so a quick second tap cannot launch another request.
            Button(
                onClick = {
                    result.value = ""
                    sending.value = true
                    scope.launch {
                        // The state objects are passed rather than their values, so the call reads
                        // the fields at send time and can write result and sending back into the
                        // form.
                        submitHelpRequest(
                            context,
                            email,
                            network,
                            issue,
                            location,
                            tried,
                            description,
                            screenshot,
                            result,
                            sending,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = ready,
                shape = RoundedCornerShape(18.dp),
            ) { Text(if (sending.value) "Отправка..." else "Отправить обращение") }
            // An empty or whitespace-only result hides the message, so clearing it on send removes
            // the previous outcome.
            if (result.value.isNotBlank()) Text(result.value, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
