package ru.cydatro.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.AppUpdate
import ru.cydatro.app.core.CydaTroVpnService
import ru.cydatro.app.core.TunnelConfig
import ru.cydatro.app.core.TunnelState
import ru.cydatro.app.core.VpnProfile
import ru.cydatro.app.model.ServerLocation

// The CydaTroApp screen: its remembered state, the effects that handle an
// imported link and refresh the tunnel state, config updates, profiles and
// access info, and the update dialog with the main scaffold.

@Composable
fun CydaTroApp(importedLink: String = "") {
    var selectedTab by rememberSaveable { mutableStateOf("Home") }
    var connectionText by rememberSaveable { mutableStateOf("Disconnected") }
    var selectedProfileId by rememberSaveable { mutableStateOf("") }
    var selectedKeyId by rememberSaveable { mutableStateOf("") }
    var importDialog by rememberSaveable { mutableStateOf(false) }
    var importProgress by rememberSaveable { mutableStateOf(false) }
    var refreshWanted by rememberSaveable { mutableStateOf(false) }
    // Kept with remember, not rememberSaveable, so these are lost on recreation. They must be set
    // before vpnLauncher is launched, because the result callback reads them.
    var pendingSource by remember { mutableStateOf("") }
    var pendingLabel by remember { mutableStateOf("") }
    var pendingBest by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val repository = remember { AppRepository(context) }
    var link by remember { mutableStateOf(repository.subscription) }
    var access by remember { mutableStateOf(AccessInfo("unknown", 0)) }
    var customKeys by remember { mutableStateOf(repository.customKeys()) }
    // This is null when no key id is selected or the selected key is no longer in customKeys.
    val selectedKey = customKeys.firstOrNull { it.id == selectedKeyId }
    var profiles by remember { mutableStateOf(emptyList<VpnProfile>()) }
    val tunnelState by CydaTroVpnService.state.collectAsState()
    val serverMeasurements by CydaTroVpnService.measurements.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var configRevision by remember { mutableStateOf(0) }
    var appUpdate by remember { mutableStateOf<AppUpdate?>(null) }
    // Falls back to the first profile when selectedProfileId matches none, and is null when there
    // are no profiles.
    val activeTunnel = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.firstOrNull()
    val selected = ServerLocation(
        activeTunnel?.id.orEmpty(),
        activeTunnel?.name?.let(::displayLocationName) ?: "Добавьте доступ",
        locationFlag(activeTunnel?.name.orEmpty()),
        0,
        0
    )

    // Any result other than RESULT_OK resets the text to "Disconnected". On RESULT_OK the service
    // starts with whatever pendingSource, pendingLabel and pendingBest hold at that moment.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            context.startForegroundService(Intent(context, CydaTroVpnService::class.java)
                .putExtra("source", pendingSource)
                .putExtra("profile", pendingLabel)
                .putExtra("best", pendingBest))
            connectionText = "Connecting"
        } else {
            connectionText = "Disconnected"
        }
    }

    // Keyed on importedLink, so this reruns only when a new link arrives. Only https links prefill
    // the dialog. An empty or other link opens the dialog only when no subscription is stored yet.
    LaunchedEffect(importedLink) {
        if (importedLink.startsWith("https://")) {
            link = importedLink
            importDialog = true
        } else if (repository.subscription.isBlank()) {
            importDialog = true
        }
    }

    LaunchedEffect(tunnelState) {
        connectionText = when (tunnelState) {
            is TunnelState.Connected -> "Connected"
            is TunnelState.Connecting -> "Connecting"
            else -> "Disconnected"
        }
        // The tunnel's reported serverId becomes the selection, so the UI follows the server that
        // actually connected.
        if (tunnelState is TunnelState.Connected) selectedProfileId = (tunnelState as TunnelState.Connected).serverId
        val error = tunnelState as? TunnelState.Error
        // showSnackbar suspends until dismissed. A new tunnelState cancels this effect and its
        // snackbar.
        if (error != null) snackbar.showSnackbar(error.publicReason)
    }

    LaunchedEffect(Unit) {
        // Five minutes is used until a config loads. After a success the delay comes from
        // config.refreshSeconds, e.g. 300 s gives 300_000 ms. A failed fetch keeps the previous
        // delay.
        var refreshDelayMillis = 5 * 60_000L
        while (true) {
            try {
                val config = repository.config()
                refreshDelayMillis = (config.refreshSeconds * 1_000L)
                // A null versionName is compared as "0".
                val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
                appUpdate = config.update?.takeIf { newerVersion(it.version, current) }
            } catch (failure: Exception) {
                Log.w("CydaTroConfig", "Config refresh failed: ${failure.javaClass.simpleName}")
            }
            // This increments even after a failure, so the profile and access effects still rerun
            // on every cycle.
            configRevision++
            delay(refreshDelayMillis)
        }
    }

    // Cached profiles are shown first, so the list appears before the network call finishes. A
    // blank source stops after the cache step.
    LaunchedEffect(link, selectedKeyId, configRevision) {
        // A selected custom key takes precedence over the subscription link.
        val source = selectedKey?.value ?: link
        val cachedProfiles = repository.cachedProfiles(source)
        if (cachedProfiles.isNotEmpty()) {
            profiles = cachedProfiles
            if (cachedProfiles.none { it.id == selectedProfileId }) selectedProfileId = cachedProfiles.first().id
        }
        if (source.isBlank()) return@LaunchedEffect

        try {
            val fresh = TunnelConfig.profiles(source)
            // A successful fetch replaces the list even when it is empty. The selection moves only
            // when the fresh list has entries.
            profiles = fresh
            repository.cacheProfiles(source, fresh)
            if (fresh.isNotEmpty() && fresh.none { it.id == selectedProfileId }) selectedProfileId = fresh.first().id
        } catch (failure: Exception) {
            Log.e("CydaTroProfiles", "Profile refresh failed: ${failure.javaClass.simpleName}: ${failure.message}")
            // The error snackbar appears only when nothing cached is on screen.
            if (cachedProfiles.isEmpty()) {
                val message = "Не удалось загрузить локации. Проверьте интернет"
                snackbar.showSnackbar(message)
            }
        }
    }


    LaunchedEffect(link, selectedKeyId, refreshWanted, configRevision) {
        // Access info is fetched only for the subscription link, never for a custom key.
        if (selectedKey == null && link.isNotBlank()) {
            try {
                access = repository.bootstrap()
            } catch (failure: Exception) {
                Log.w("CydaTroAccess", "Access refresh failed: ${failure.javaClass.simpleName}")
                if (refreshWanted) {
                    val message = "Срок доступа пока не обновлён"
                    snackbar.showSnackbar(message)
                }
            }
        }
        if (refreshWanted) {
            val message = if (profiles.isEmpty()) {
                "Локации пока не загружены"
            } else {
                "Данные обновлены"
            }
            snackbar.showSnackbar(message)
            // Clearing refreshWanted changes a key of this effect, so it runs once more and
            // repeats bootstrap without showing messages.
            refreshWanted = false
        }
    }

    // Copied to a local val so the dialog lambdas capture a non-null value even after appUpdate is
    // cleared.
    val pendingUpdate = appUpdate
    if (pendingUpdate != null) {
        AlertDialog(
            onDismissRequest = { appUpdate = null },
            confirmButton = { TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpdate.url))); appUpdate = null }) { Text("Скачать") } },
            dismissButton = { TextButton(onClick = { appUpdate = null }) { Text("Позже") } },
            title = { Text("Доступна версия ${pendingUpdate.version}") },
            text = { Text(pendingUpdate.notes.ifBlank { "Скачайте новую версию, установите её поверх текущей и перезапустите CydaTro." }) }
        )
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AmbientBackground()
        Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp
            ) {
                listOf(
                    "Home" to Icons.Default.Home,
                    "Profiles" to null,
                    "Premium" to Icons.Default.Star,
                    "Settings" to Icons.Default.Settings
                ).forEach {
                    NavigationBarItem(
                        selected = selectedTab == it.first,
                        onClick = { selectedTab = it.first },
                        icon = {
                            if (it.first == "Profiles") {
                                VpnBrandMark(
                                    Modifier.size(25.dp),
                                    tint = LocalContentColor.current
                                )
                            } else {
                                // Only "Profiles" has a null icon, and that branch draws
                                // VpnBrandMark instead of reading it.
                                Icon(it.second!!, null)
                            }
                        },
                        label = { Text(it.first, style = MaterialTheme.typography.labelSmall) },
                        alwaysShowLabel = true,
                        modifier = Modifier.fillMaxHeight(),
                        colors = NavigationBarItemDefaults.colors(
                            indicatorColor = MaterialTheme.colorScheme.primary,
                            selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) { padding ->
        CydaTroAppContent(padding, selectedTab, selected, selectedKey, scope, connectionText, context, activeTunnel, vpnLauncher, selectedProfileId, refreshWanted, repository, selectedKeyId, importDialog, access, tunnelState, snackbar, link, pendingSource, pendingLabel, pendingBest, profiles, serverMeasurements, configRevision, customKeys)
        }
        // Dismissal is ignored while an import is in progress.
        if (importDialog) ImportDialog(link, importProgress, { if (!importProgress) importDialog = false }, { link = it })
    }
}
