package ru.cydatro.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository

// Access status card, renewal tariffs, payment method choice, consent and the pay button.
@Composable
private fun AccessScreen(
    linkAdded: Boolean,
    refreshing: Boolean,
    access: AccessInfo,
    repository: AppRepository,
    onPaid: suspend () -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the form entries across configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    // The default must equal one of the tariff codes listed below, or no tariff button appears
    // selected while that value is still sent to pay.
    var tariff by rememberSaveable { mutableStateOf("1m") }
    // Same rule as the tariff: the default has to match a method code in the row below.
    var method by rememberSaveable { mutableStateOf("yookassa") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var processing by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }

    ScreenColumn {
        ScreenHeader("Мой доступ", "Срок, устройства, продление и обновление")
        // The inactive banner appears only for the exact status "expired".
        if (access.status == "expired") {
            GlassCard(Modifier.fillMaxWidth(), true) {
                Text("Доступ неактивен", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Выберите тариф, оплатите и вернитесь в приложение — доступ обновится.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(12.dp))
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Text(accessTitle(linkAdded, access), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(10.dp))
            InfoLine("Статус", accessStatusLabel(access))
            InfoLine("Действует до", formatDate(access.expires_at))
            InfoLine("Осталось", daysText(linkAdded, access))
            // A linked access with no device count reported is shown as one device. An unlinked
            // one always shows zero.
            InfoLine("Устройств", if (!linkAdded) "0" else "${access.devices ?: 1} из 1")
            InfoLine("Последнее обновление", "время устройства")
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Disabled while a refresh is running so refreshes do not overlap.
            Button(
                onClick = onRefresh,
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp),
                enabled = !refreshing
            ) { Text(if (refreshing) "Обновляем…" else "Обновить") }
            OutlinedButton(
                onClick = onAdd,
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
            ) { Text("Синхронизировать") }
        }
        if (linkAdded) {
            TextButton(onClick = onRemove, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Открыть основной кабинет", color = MaterialTheme.colorScheme.primary)
            }
        }
        OutlinedButton(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/#recovery"))) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp)
        ) { Text("Главный кабинет / вход по email") }

        Spacer(Modifier.height(16.dp))
        Text("Продление", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        // chunked(2) lays the four tariffs out as two rows of two. The code half of each pair is
        // what pay receives, and the label is display only.
        listOf(("1m" to "1 месяц · 179 ₽"), ("3m" to "3 месяца · 449 ₽"), ("6m" to "6 месяцев · 799 ₽"), ("12m" to "12 месяцев · 1499 ₽")).chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (code, label) ->
                    OutlinedButton(
                        onClick = { tariff = code },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = if (tariff == code) ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.13f)) else ButtonDefaults.outlinedButtonColors()
                    ) { Text(label, maxLines = 1) }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        SupportField(email, { email = it }, "Email для чека")
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            listOf(("yookassa" to "Карта"), ("sbp" to "СБП"), ("freekassa" to "FreeKassa")).forEach { (code, label) ->
                TextButton(
                    onClick = { method = code },
                    modifier = Modifier.weight(1f),
                    colors = if (method == code) ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.13f)) else ButtonDefaults.textButtonColors()
                ) { Text(label, maxLines = 1) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
            Text("Соглашаюсь с условиями сервиса", fontSize = 12.sp)
        }
        Button(
            onClick = {
                scope.launch {
                    processing = true
                    message = ""
                    try {
                        // onPaid runs only if pay returns without throwing. Any failure skips it
                        // and shows the exception text instead.
                        repository.pay(tariff, method, email, context)
                        onPaid()
                    } catch (e: Exception) {
                        // Falls back to a fixed text when the exception has no message, so the
                        // message line never stays blank after a failure.
                        message = e.message ?: "Не удалось создать платёж"
                    } finally {
                        // Runs after success and failure alike, so the button is re-enabled either
                        // way.
                        processing = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = linkAdded && email.contains("@") && agreed && !processing,
            shape = RoundedCornerShape(18.dp)
        ) { Text(if (processing) "Создаём платёж…" else "Перейти к оплате") }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), textAlign = TextAlign.Center)
    }
}
