package ru.cydatro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AppRepository

// Lists the secondary tabs as clickable cards that open the chosen tab.
@Composable
private fun MoreScreen(onOpen: (Tab) -> Unit) {
    ScreenColumn {
        ScreenHeader("Ещё", "Дополнительные возможности CydaTro")
        listOf(
            Tab.News to "Новости и важные уведомления",
            Tab.Promo to "Активировать бонусные дни",
            Tab.Help to "Инструкции и заявка в поддержку"
        ).forEach { (tab, subtitle) ->
            GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(20.dp)).clickable { onOpen(tab) }) {
                Text(tab.label, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                Spacer(Modifier.height(5.dp))
                Text(subtitle, color = TextMuted, fontSize = 15.sp)
            }
        }
    }
}

// Promo code entry; the entered code, the busy flag and the result message survive recreation.
@Composable
private fun PromoScreen(repository: AppRepository, linkAdded: Boolean, onApplied: suspend () -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    var activating by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ScreenColumn {
        ScreenHeader("Промокод", "Бонусные дни для вашего доступа CydaTro")
        GlassCard(Modifier.fillMaxWidth()) {
            Text("Активация", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            // Without a link only this hint appears; the button is not disabled by it.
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
            PrimaryAction(
                if (activating) "Активируем…" else "Активировать",
                code.trim().isNotEmpty() && !activating
            ) {
                // Set before launching so the button's enabled check turns false at once, blocking
                // a second tap while the request runs.
                activating = true
                scope.launch {
                    // The code is sent exactly as typed; trimming only decides whether the button
                    // is enabled.
                    runCatching { repository.applyPromo(code) }
                        .onSuccess {
                            // Clearing the field also disables the button until a new code is
                            // entered.
                            code = ""
                            message = "Промокод активирован. Дни добавлены к тарифу."
                            onApplied()
                        }
                        .onFailure { message = it.message ?: "Не удалось активировать промокод" }
                    // Runs after either outcome, so the button comes back after a failure too.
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
