/*
 * Submits a help request built from the form's Compose states, then reports the outcome through
 * result and clears sending.
 */
package ru.cydatro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.cydatro.app.core.SupportApi

internal suspend fun submitHelpRequest(
    context: Context,
    email: MutableState<String>,
    network: MutableState<String>,
    issue: MutableState<String>,
    location: MutableState<String>,
    tried: MutableState<String>,
    description: MutableState<String>,
    screenshot: MutableState<Uri?>,
    result: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // A screenshot must be chosen first; a null value throws at the !! inside this try and
        // ends in the catch.
        val requestId = SupportApi.submit(
            context,
            email.value,
            network.value,
            issue.value,
            location.value,
            tried.value,
            description.value,
            screenshot.value!!,
        )
        result.value = "Заявка $requestId отправлена. Ответ придёт на почту."
    } catch (e: Exception) {
        // An exception with no message falls back to generic failure text.
        result.value = e.message ?: "Не удалось отправить заявку"
    } finally {
        // Runs after success and failure alike, so sending is cleared even when submit throws.
        sending.value = false
    }
}
