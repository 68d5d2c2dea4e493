package ru.cydatro.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.AppUpdate
import ru.cydatro.app.core.CydaTroVpnService
import ru.cydatro.app.core.CustomKey
import ru.cydatro.app.core.VpnProfile
import ru.cydatro.app.model.ServerLocation

private fun readString8(state: MutableState<String>): String = state.value

private fun readString12(state: MutableState<String>): String = state.value

private fun readString16(state: MutableState<String>): String = state.value

private fun readString20(state: MutableState<String>): String = state.value

private fun readAccessInfo23(state: MutableState<AccessInfo>): AccessInfo = state.value

private fun readCustomKeys26(state: MutableState<List<CustomKey>>): List<CustomKey> = state.value

private fun readString30(state: MutableState<String>): String = state.value

private fun readFlag35(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag36(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag39(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag40(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag44(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readVpnProfiles46(state: MutableState<List<VpnProfile>>): List<VpnProfile> = state.value

private fun readString53(state: MutableState<String>): String = state.value

private fun readString56(state: MutableState<String>): String = state.value

private fun readFlag59(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag60(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readCount62(state: MutableState<Int>): Int = state.value

private fun writeCount63(state: MutableState<Int>, i: Int) { state.value = i }

private fun readAppUpdate65(state: MutableState<AppUpdate>): AppUpdate = state.value

private fun connectTo(
    context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    deviceId: MutableState<String>, customTun: MutableState<String>, autoConnect: MutableState<Boolean>,
    state: MutableState<String>, tun: String, profile: String, best: Boolean = false,
) {
    // The target, profile and best flag are saved before the permission check, so they are already
    // set whichever branch runs below.
    writeString54(deviceId, tun)
    writeString57(customTun, profile)
    writeFlag60(autoConnect, best)
    // Without VPN permission, ask the user first
    val intent = android.net.VpnService.prepare(context)
    // VpnService.prepare returns null once the user has granted VPN consent. Otherwise the consent
    // screen is launched, the service is not started in this call, and the status stays unchanged.
    if (intent != null) launcher.launch(intent)
    else {
        // A service started this way must call startForeground within the platform's time limit,
        // or Android stops the app.
        context.startForegroundService(
            Intent(context, CydaTroVpnService::class.java)
                .putExtra("source", tun)
                .putExtra("profile", profile)
                .putExtra("best", best),
        )
        // The status changes to "Connecting" only when the service was actually started here.
        setString13(state, "Connecting")
    }
}

private fun onValueSubmitted(
    scope: CoroutineScope, r: AppRepository, snackbar: SnackbarHostState,
    phone: MutableState<*>, phoneCode: MutableState<*>, code: MutableState<*>, token: MutableState<*>,
    value: String) {
    // This returns at once. The action runs in the given scope and ends if that scope is
    // cancelled.
    scope.launch {
        cydaTroAppAction(
            message = value,
            repository = r,
            snackbar = snackbar,
            phone = phone,
            phoneCode = phoneCode,
            code = code,
            token = token,
        )
    }
}

/**
 * Главный экран: облако-индикатор, статус соединения, текущий сервер и основные метрики.
 */
@Composable
private fun HomeScreen(
    connected: Boolean, connecting: Boolean, server: ServerLocation, customName: String?, daysLeft: Int,
    devicesUsed: Int, deviceLimit: Int, delayMs: Long, expired: Boolean, onConnect: () -> Unit,
    onChooseServer: () -> Unit,
) {
    ScreenColumn(Alignment.CenterHorizontally) {
        Spacer(Modifier.height(20.dp))
        Text("CydaTro", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, letterSpacing = (-1).sp)
        Text("Интернет без лишних границ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(22.dp))
        CloudVisual(connected)
        Spacer(Modifier.height(2.dp))
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(alpha = .1f)) {
            Text(
                surfaceContent(expired, connected, connecting),
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(20.dp))
        ConnectButton(connected, connecting, onConnect)
        Spacer(Modifier.height(18.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onChooseServer),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A custom key's name takes precedence over the server name.
                Text(customName ?: server.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The delay shows only while connected and above zero, so a zero or unmeasured
                // value never appears as "0 ms".
                if (connected && delayMs > 0) {
                    Text("$delayMs ms", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // With a custom key, the card shows "Свой" / "ключ" in place of the days left, and
            // daysLeft is ignored.
            StatCard(
                customName?.let { "Свой" } ?: "$daysLeft дней", if (customName == null) "осталось" else "ключ", Modifier.weight(1f),
            )
            // The device count shows only for a non-custom key with a positive limit. For example,
            // 2 used of 3 shows "2 / 3", while a limit of 0 shows "—".
            StatCard(
                if (customName == null && deviceLimit > 0) "$devicesUsed / $deviceLimit" else "—", "устройств подключено", Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Системное VPN-подключение · Xray", color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp, textAlign = TextAlign.Center,
        )
    }
}
