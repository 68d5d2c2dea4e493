/*
 * Renders a promo-code column with an input bound to shared state, an apply button, a hint and a
 * result line. Pressing the button launches a coroutine in the caller's scope that sends the code
 * to the repository. On success it clears the code, sets the result text and calls onApplied. On
 * failure it shows the error message. The caller-owned sending flag disables the button and
 * changes its label while a request runs.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AppRepository

/**
 * Holds no state of its own, so every value it shows or changes lives in the MutableState holders
 * passed in.
 */
@Composable
fun PromoColumnContent(
    code: MutableState<String>,
    sending: MutableState<Boolean>,
    result: MutableState<String>,
    scope: CoroutineScope,
    repository: AppRepository,
    linkAdded: Boolean,
    onApplied: suspend () -> Unit
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SupportField(code.value, { code.value = it }, "Промокод")
        // Applying needs an added access link, a non-blank code and no request in flight
        val canApply = linkAdded && code.value.isNotBlank() && !sending.value
        Button(onClick = {
            scope.launch {
                // The coroutine belongs to the caller's scope, so cancelling that scope cancels
                // the request.
                PromoApplyBlock(
                    repository = repository,
                    onApplied = onApplied,
                    code = code,
                    sending = sending,
                    result = result
                )
            }
        }, enabled = canApply, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            PromoButtonLabel(sending = sending)
        }
        // Shown in exactly the case where the missing link keeps canApply false.
        if (!linkAdded) {
            Text(
                "Сначала добавьте доступ через код или ссылку.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        // A blank result means nothing to show, and the last message stays until the next apply
        // overwrites it.
        if (result.value.isNotBlank()) {
            Text(
                result.value,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Activates the code as PromoScreen does and reports the outcome in result.
private suspend fun PromoApplyBlock(repository: AppRepository, onApplied: suspend () -> Unit, code: MutableState<String>, sending: MutableState<Boolean>, result: MutableState<String>) {
    // Set before the suspending call so canApply turns false and the label switches for the whole
    // request.
    sending.value = true
    runCatching { repository.redeemPromo(code.value) }
        .onSuccess {
            // Clearing the code also keeps the button disabled until new text is typed.
            code.value = ""
            result.value = "Промокод активирован. Дни добавлены к тарифу."
            onApplied()
        }
        .onFailure { result.value = it.message ?: "Не удалось активировать промокод" }
    // Reset after both outcomes so the button becomes usable again.
    sending.value = false
}

/**
 * Reads sending itself, so the label recomposes when the flag flips.
 */
@Composable
private fun PromoButtonLabel(sending: MutableState<Boolean>) = Text(if (sending.value) "Активируем…" else "Активировать")
