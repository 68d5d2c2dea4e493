/*
 * Builds the Compose UI of a VPN client. It has one root composable that owns the shared state and
 * runs the background effects, several screens (home, access and payment, own keys, help request)
 * and small layout helpers. CydaTroApp passes its MutableState holders themselves into
 * CydaTroAppContent and the import routine so they can write back, and it mirrors the service's
 * tunnel state flow into the label and the selection. A config loop bumps configRevision on each
 * pass, and that counter restarts the profile and access effects keyed on it. Connecting goes
 * through connectTo, which stores the chosen source, profile and best flag before any permission
 * prompt so the launcher callback can use them.
 */
package ru.cydatro.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.cydatro.app.core.CustomKey
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import android.util.Patterns
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

// The CydaTroApp screen: its remembered state, the effects that handle an
// imported link and refresh the tunnel state, config updates, profiles and
// access info, and the update dialog with the main scaffold.

@Composable
fun CydaTroApp(importedLink: String = "") {
    // Saved across configuration changes and compared with each mainTabs entry's name, so "Home"
    // must match a tab name for the first tab to show as selected.
    val selectedTabState = rememberSaveable { mutableStateOf("Home") }
    var selectedTab by selectedTabState
    // Written from three places: the permission callback, connectTo and the tunnel-state effect.
    // The effect wins on each new service state.
    val connectionTextState = rememberSaveable { mutableStateOf("Disconnected") }
    var connectionText by connectionTextState
    // Empty means nothing has been chosen yet. selectedProfile then falls back to the first loaded
    // profile.
    val selectedProfileIdState = rememberSaveable { mutableStateOf("") }
    var selectedProfileId by selectedProfileIdState
    val selectedKeyIdState = rememberSaveable { mutableStateOf("") }
    var selectedKeyId by selectedKeyIdState
    // Saveable, so an open import dialog stays open after rotation.
    val importDialogState = rememberSaveable { mutableStateOf(false) }
    var importDialog by importDialogState
    val importProgressState = rememberSaveable { mutableStateOf(false) }
    var importProgress by importProgressState
    // Set by the caller's refresh action. The access effect below reads it, shows one snackbar and
    // resets it. Because it is also that effect's key, each change restarts the effect.
    val refreshWantedState = rememberSaveable { mutableStateOf(false) }
    var refreshWanted by refreshWantedState
    // These three use plain remember, so they survive recomposition but not activity recreation.
    // They only carry the connect choice from connectTo to the permission callback.
    val pendingSourceState = remember { mutableStateOf("") }
    var pendingSource by pendingSourceState
    val pendingProfileState = remember { mutableStateOf("") }
    var pendingProfile by pendingProfileState
    val pendingBestState = remember { mutableStateOf(false) }
    var pendingBest by pendingBestState
    val context = LocalContext.current
    // Created once per composition with the current context, and shared with the effects and the
    // screens.
    val repository = remember { AppRepository(context) }
    // Seeded from the stored subscription once. Later changes arrive only through writes to
    // linkState, for example from the import routine.
    val linkState = remember { mutableStateOf(repository.subscription) }
    var link by linkState
    // Placeholder until bootstrap succeeds. accessStatusLabel maps its "unknown" status to "Нет
    // данных".
    val accessState = remember { mutableStateOf(AccessInfo("unknown", 0)) }
    var access by accessState
    // Read from the repository once. Later additions and removals must write customKeysState for
    // the list to change.
    val customKeysState = remember { mutableStateOf(repository.customKeys()) }
    var customKeys by customKeysState
    // Null when selectedKeyId is empty or matches no key. The subscription link is then the
    // profile source.
    val selectedKey = customKeys.firstOrNull { it.id == selectedKeyId }
    val profilesState = remember { mutableStateOf(emptyList<VpnProfile>()) }
    var profiles by profilesState
    // The State object itself is also passed to CydaTroAppContent, so the screens read the same
    // live value.
    val tunnel = CydaTroVpnService.state.collectAsState()
    val tunnelState by tunnel
    val measurements = CydaTroVpnService.measurements.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Its value is never read for content. It only serves as an effect key that changes on every
    // config pass.
    val configRevisionState = remember { mutableStateOf(0) }
    var configRevision by configRevisionState
    // Non-null shows the update dialog. Clearing it hides the dialog until the next config pass
    // sets it again.
    var appUpdate by remember { mutableStateOf<AppUpdate?>(null) }
    // If the id matches no profile, the first profile is used. For example, id "" with profiles
    // [A, B] gives A, and an empty list gives null.
    val selectedProfile = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.firstOrNull()
    // Without a profile the id is "" and the title is "Добавьте доступ". The two trailing zeros
    // are passed as they are.
    val selected = ServerLocation(
        selectedProfile?.id.orEmpty(),
        selectedProfile?.name?.let(::displayLocationName) ?: "Добавьте доступ",
        locationFlag(selectedProfile?.name.orEmpty()),
        0,
        0
    )

    // Any result other than RESULT_OK resets the text to "Disconnected". On RESULT_OK the service
    // starts with whatever pendingSource, pendingProfile and pendingBest hold at that moment.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The extra keys "source", "profile" and "best" must match those used in connectTo,
            // because both paths start the same service.
            context.startForegroundService(Intent(context, CydaTroVpnService::class.java)
                .putExtra("source", pendingSource)
                .putExtra("profile", pendingProfile)
                .putExtra("best", pendingBest))
            connectionText = "Connecting"
        } else {
            connectionText = "Disconnected"
        }
    }

    // Keyed on importedLink, so a new incoming link reruns it. An https link pre-fills the dialog.
    // Any other value opens the empty dialog only when no subscription is stored, for example on
    // first launch.
    LaunchedEffect(importedLink) {
        if (importedLink.startsWith("https://")) {
            link = importedLink
            importDialog = true
        } else if (repository.subscription.isBlank()) {
            importDialog = true
        }
    }

    // Reruns on each new tunnel state. A newer state cancels a snackbar that is still waiting
    // here.
    LaunchedEffect(tunnelState) {
        connectionText = when (tunnelState) {
            is TunnelState.Connected -> "Connected"
            is TunnelState.Connecting -> "Connecting"
            else -> "Disconnected"
        }
        // Keeps the shown selection on the server the service reports as connected, even if the
        // user had picked another one.
        if (tunnelState is TunnelState.Connected) selectedProfileId = (tunnelState as TunnelState.Connected).serverId
        val error = tunnelState as? TunnelState.Error
        // showSnackbar suspends until the snackbar is dismissed or times out.
        if (error != null) snackbar.showSnackbar(error.publicReason)
    }

    // Keyed on Unit, so a single loop runs for as long as CydaTroApp stays composed. It is
    // cancelled when CydaTroApp leaves.
    LaunchedEffect(Unit) {
        // The default is 5 × 60 000 = 300 000 ms. It stays in use until a config arrives, and
        // after a failed pass the last good value is kept.
        var refreshDelayMillis = 5 * 60_000L
        while (true) {
            try {
                val config = repository.config()
                // Seconds become milliseconds here. For example, refreshSeconds 120 gives a 120
                // 000 ms wait.
                refreshDelayMillis = config.refreshSeconds * 1_000L
                // A null versionName counts as "0" in the comparison.
                val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
                // takeIf yields null when the offered version is not newer or no update is
                // offered. A pass can therefore also hide a dialog that is already shown.
                appUpdate = config.update?.takeIf { newerVersion(it.version, current) }
            } catch (failure: Exception) {
                // Only the exception class is logged, not its message.
                Log.w("CydaTroConfig", "Config refresh failed: ${failure.javaClass.simpleName}")
            }
            // Incremented after failures too, so the profile and access effects still rerun once
            // per period.
            configRevision++
            delay(refreshDelayMillis)
        }
    }

    // Restarts when the link, the chosen key or the config tick changes. A restart cancels a fetch
    // that is still running.
    LaunchedEffect(link, selectedKeyId, configRevision) {
        // A selected custom key's value takes precedence over the subscription link.
        val source = selectedKey?.value ?: link
        // Cached profiles are shown before the network call, so the list appears at once when a
        // cache exists.
        val cachedProfiles = repository.cachedProfiles(source)
        if (cachedProfiles.isNotEmpty()) {
            profiles = cachedProfiles
            // Repairs a stale selection. For example, selected "x" with cached [a, b] switches the
            // selection to "a".
            if (cachedProfiles.none { it.id == selectedProfileId }) selectedProfileId = cachedProfiles.first().id
        }
        // Checked after the cache lookup, so a blank source still shows whatever the cache
        // returned for it.
        if (source.isBlank()) return@LaunchedEffect

        try {
            // On success, the fresh list replaces the shown one even when it is empty.
            val fresh = TunnelConfig.profiles(source)
            profiles = fresh
            // Stored under the same source string used for the lookup above, so the next run finds
            // it.
            repository.cacheProfiles(source, fresh)
            // An empty fresh list leaves selectedProfileId unchanged, because there is no first
            // element to take.
            if (fresh.isNotEmpty() && fresh.none { it.id == selectedProfileId }) selectedProfileId = fresh.first().id
        } catch (failure: Exception) {
            // Unlike the other logs, this one includes the exception message.
            Log.e("CydaTroProfiles", "Profile refresh failed: ${failure.javaClass.simpleName}: ${failure.message}")
            // When a cache exists, the failure stays silent and the cached list remains on screen.
            if (cachedProfiles.isEmpty()) {
                snackbar.showSnackbar("Не удалось загрузить локации. Проверьте интернет")
            }
        }
    }


    // Resetting refreshWanted to false below changes a key, so the effect runs once more. On that
    // run bootstrap is called again without a snackbar.
    LaunchedEffect(link, selectedKeyId, refreshWanted, configRevision) {
        // Bootstrap runs only for subscription access: no custom key is selected and a link
        // exists. With a custom key it goes straight to the refresh message.
        if (selectedKey == null && link.isNotBlank()) {
            try {
                access = repository.bootstrap()
            } catch (failure: Exception) {
                Log.w("CydaTroAccess", "Access refresh failed: ${failure.javaClass.simpleName}")
                // On failure during a user refresh, it shows the failure message and returns. This
                // prevents the success message below from also appearing.
                if (refreshWanted) {
                    snackbar.showSnackbar("Срок доступа пока не обновлён")
                    refreshWanted = false
                    return@LaunchedEffect
                }
            }
        }
        if (refreshWanted) {
            // Chosen by whether profiles is empty at this moment, not by whether bootstrap ran.
            val message = if (profiles.isEmpty()) {
                "Локации пока не загружены"
            } else {
                "Данные обновлены"
            }
            snackbar.showSnackbar(message)
            refreshWanted = false
        }
    }

    // Copied to a local val so the lambdas below see a stable non-null value.
    val pendingUpdate = appUpdate
    if (pendingUpdate != null) {
        // Every dismissal clears appUpdate. A later config pass that still finds a newer version
        // shows the dialog again.
        AlertDialog(
            onDismissRequest = { appUpdate = null },
            confirmButton = { TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpdate.url))); appUpdate = null }) { Text("Скачать") } },
            dismissButton = { TextButton(onClick = { appUpdate = null }) { Text("Позже") } },
            title = { Text("Доступна версия ${pendingUpdate.version}") },
            text = { Text(pendingUpdate.notes.ifBlank { "Скачайте новую версию, установите её поверх текущей и перезапустите CydaTro." }) }
        )
    }

    // The Box stacks AmbientBackground under the Scaffold. The transparent Scaffold container lets
    // the background show through.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AmbientBackground()
        Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp
            ) {
                // One bottom item per mainTabs entry. Selection is matched by name, and tapping a
                // tab stores its name.
                mainTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab.name,
                        onClick = { selectedTab = tab.name },
                        icon = { Icon(tab.icon, null) },
                        label = { Text(tab.title, style = MaterialTheme.typography.labelSmall) },
                        alwaysShowLabel = true,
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
        CydaTroAppContent(selectedTabState, selected, selectedKey, scope, connectionTextState, context, selectedProfile, vpnLauncher, selectedProfileIdState, refreshWantedState, repository, selectedKeyIdState, importDialogState, accessState, tunnel, snackbar, linkState, pendingSourceState, pendingProfileState, pendingBestState, profilesState, measurements, configRevisionState, customKeysState)(padding)
        }
        // The dialog cannot be dismissed while an import is in progress. Confirm hands the typed
        // text and the state holders to importSubscriptionCode, so it can update progress, link,
        // access and the dialog flag.
        if (importDialog) ImportDialog(link, importProgress, { if (!importProgress) importDialog = false }) {
            scope.launch { importSubscriptionCode(it, repository, snackbar, importProgressState, linkState, accessState, importDialogState) }
        }
    }
}

/**
 * A null result from VpnService.prepare means permission is already granted, and the service
 * starts at once. Otherwise the system prompt's result reaches the launcher callback in
 * CydaTroApp, which reads the pending values stored here.
 */
fun connectTo(
    context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingSource: MutableState<String>, pendingProfile: MutableState<String>, pendingBest: MutableState<Boolean>,
    connection: MutableState<String>, source: String, profile: String, best: Boolean = false,
) {
    // The source, profile and best flag are saved before the permission check, so they are already
    // set whichever branch runs below.
    pendingSource.value = source
    pendingProfile.value = profile
    pendingBest.value = best
    // Without VPN permission, ask the user first
    val intent = android.net.VpnService.prepare(context)
    if (intent != null) launcher.launch(intent)
    else {
        // Uses the same extras as the permission callback, so both paths start the service with
        // identical input.
        context.startForegroundService(
            Intent(context, CydaTroVpnService::class.java)
                .putExtra("source", source)
                .putExtra("profile", profile)
                .putExtra("best", best),
        )
        // The label is set before the service reports anything. The tunnel-state effect overwrites
        // it on the next state change.
        connection.value = "Connecting"
    }
}

/**
 * Главный экран: облако-индикатор, статус соединения, текущий сервер и основные метрики.
 */
@Composable
fun HomeScreen(
    connected: Boolean, connecting: Boolean, server: ServerLocation, customName: String?, daysLeft: Int,
    devicesUsed: Int, deviceLimit: Int, delayMs: Long, expired: Boolean, onConnect: () -> Unit,
    onChooseServer: () -> Unit,
) {
    // Stateless: every value and action comes from the caller, so this screen never talks to the
    // service itself.
    ScreenColumn(Alignment.CenterHorizontally) {
        Spacer(Modifier.height(20.dp))
        Text("CydaTro", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, letterSpacing = (-1).sp)
        Text("Интернет без лишних границ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(22.dp))
        CloudVisual(connected)
        Spacer(Modifier.height(2.dp))
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(alpha = .1f)) {
            // ConnectionStatusLabel returns a composable lambda, and the trailing () invokes it
            // here.
            ConnectionStatusLabel(expired, connected, connecting)()
        }
        Spacer(Modifier.height(20.dp))
        ConnectButton(connected, connecting, onConnect)
        Spacer(Modifier.height(18.dp))
        // The whole row is clickable and opens the server choice through onChooseServer.
        GlassCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onChooseServer),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A custom key's name replaces the server's country text.
                Text(customName ?: server.country, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The delay is shown only while connected and when it is positive. A value of 0
                // counts as no measurement.
                if (connected && delayMs > 0) {
                    Text("$delayMs ms", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // For a subscription, daysLeft 12 gives "12 дней", which StatCard splits into a large
            // "12" and a smaller "дней" above "осталось". With a custom key it shows "Свой" above
            // "ключ".
            StatCard(
                customName?.let { "Свой" } ?: "$daysLeft дней", if (customName == null) "осталось" else "ключ", Modifier.weight(1f),
            )
            // Shown only for a subscription with a positive limit. For example, 2 of 5 gives "2 /
            // 5", shown as "2" and "/ 5" after StatCard's split. Otherwise "—".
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

@Composable
private fun ConnectButton(connected: Boolean, connecting: Boolean, onClick: () -> Unit) {
    // Animates between a fixed connected colour and the theme primary when connected flips.
    val color by animateColorAsState(if (connected) Color(0xFF62DDB1) else MaterialTheme.colorScheme.primary, label = "connect-color")
    // Shrinks slightly to 0.98 while connecting. The 0.55 damping gives a small bounce on the way
    // back to 1.
    val scale by animateFloatAsState(if (connecting) 0.98f else 1f, spring(dampingRatio = 0.55f), label = "connect-scale")

    // Disabled while connecting, so a second tap cannot start another attempt. The same onClick
    // serves both connect and disconnect, and the caller decides which it does.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        enabled = !connecting,
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color(0xFF07121B))
    ) {
        // While connecting, a spinner in the button's content colour replaces the icon and the
        // text.
        if (connecting) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07121B), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Rounded.PowerSettingsNew, null)
            Spacer(Modifier.width(10.dp))
            Text(if (connected) "Отключить" else "Подключить", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun StatCard(value: String, label: String, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        Column(modifier = Modifier.padding(17.dp)) {
            // Number first, the rest (unit) shown smaller beside it
            val parts = value.split(" ", limit = 2)
            Row(verticalAlignment = Alignment.Bottom) {
                // split always returns at least one element, so parts[0] exists even for an empty
                // value.
                Text(parts[0], color = MaterialTheme.colorScheme.primary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                // A value without a space, such as "Свой" or "—", is shown only as the large text.
                if (parts.size > 1) {
                    Spacer(Modifier.width(5.dp))
                    Text(parts[1], fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

// Access status card, renewal tariffs, payment method choice, consent and the pay button.
@Composable
fun AccessScreen(
    linkAdded: Boolean,
    refreshing: Boolean,
    access: AccessInfo,
    repository: AppRepository,
    onPaid: suspend () -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit
) {
    // Saveable state keeps the form through rotation. The coroutine scope runs the payment call.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    // Tariff and method codes must match the codes in the button lists below. The defaults are the
    // first entries of those lists.
    var tariff by rememberSaveable { mutableStateOf("1m") }
    var method by rememberSaveable { mutableStateOf("yookassa") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // It disables the pay button and changes its label while a payment is being created.
    var processing by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }

    ScreenColumn {
        ScreenHeader("Мой доступ", "Срок, устройства, продление и обновление")
        // The inactive banner depends only on status "expired", whether or not a link is added.
        if (access.status == "expired") {
            GlassCard(Modifier.fillMaxWidth(), true) {
                Text("Доступ неактивен", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Выберите тариф, оплатите и вернитесь в приложение — доступ обновится.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(12.dp))
        }

        GlassCard(Modifier.fillMaxWidth()) {
            // accessTitle checks linkAdded before status, so an unlinked access never shows the
            // expired title.
            Text(accessTitle(linkAdded, access), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(10.dp))
            InfoLine("Статус", accessStatusLabel(access))
            // formatDate turns a Y-M-D prefix into D.M.Y and shows "—" for a blank value.
            InfoLine("Действует до", formatDate(access.expiresAt))
            InfoLine("Осталось", daysText(linkAdded, access))
            // A linked access shows the used devices of its limit. An unlinked one always shows
            // zero.
            InfoLine("Устройств", if (!linkAdded) "0" else "${access.devicesUsed} из ${access.deviceLimit}")
            // The value is fixed text, not a timestamp.
            InfoLine("Последнее обновление", "время устройства")
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Disabled while refreshing. The refreshing flag and onRefresh both come from the
            // caller.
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
        // Shown only when a link is added, and it calls onRemove.
        if (linkAdded) {
            TextButton(onClick = onRemove, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Открыть основной кабинет", color = MaterialTheme.colorScheme.primary)
            }
        }
        // Opens the page through ACTION_VIEW with whatever app handles the link.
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
        // chunked(2) turns the four tariffs into two rows of two. Equal weights split each row in
        // half, and the selected code gets a tint at alpha 0.13.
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
        // The email is checked only for containing "@" when the pay button's enabled state is
        // worked out.
        SupportField(email, { email = it }, "Email для чека")
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // All three methods sit in one row with equal weight. The chosen code gets the same
            // tint as the tariffs.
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
        // Enabled only with a link, an email containing "@", consent given and no payment in
        // progress. For example, "a@b" with the box ticked passes.
        Button(
            onClick = {
                scope.launch {
                    // Clears the previous error before each attempt.
                    processing = true
                    message = ""
                    try {
                        // onPaid runs only if pay returns without throwing.
                        repository.pay(tariff, method, email, context)
                        onPaid()
                    } catch (e: Exception) {
                        // Shows the exception's own message, or a fixed text when it has none.
                        message = e.message ?: "Не удалось создать платёж"
                    } finally {
                        // finally resets processing on both success and failure, so the button is
                        // enabled again.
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
        // Only a non-blank message takes space below the button.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), textAlign = TextAlign.Center)
    }
}

// One label/value row of the access card.
@Composable
private fun InfoLine(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Order matters: the unlinked case is checked first, so it wins over "expired".
 */
private fun accessTitle(linkAdded: Boolean, access: AccessInfo) = when {
    !linkAdded -> "Доступ не добавлен"
    access.status == "expired" -> "Доступ закончился"
    else -> "Доступ CydaTro"
}

/**
 * Any other status, including the initial "unknown", gives "Нет данных".
 */
private fun accessStatusLabel(access: AccessInfo) = when (access.status) {
    "active" -> "Активен"
    "expired" -> "Истёк"
    else -> "Нет данных"
}

// "2030-01-31" (or a timestamp starting with it) becomes "31.01.2030"; other text stays as it is.
private fun formatDate(value: String) = value.take(10).split('-').takeIf { it.size == 3 }?.reversed()?.joinToString(".") ?: value.ifBlank { "—" }

/**
 * Linked access shows the day count, for example 30 gives "30 дней". Without a link it shows "—".
 */
private fun daysText(linkAdded: Boolean, access: AccessInfo) = if (linkAdded) "${access.daysLeft} дней" else "—"

/**
 * Keys are kept by the caller. onAdd may throw, and the save button catches that as a format
 * error.
 */
@Composable
fun CustomKeysScreen(keys: List<CustomKey>, onAdd: (String, String) -> Unit, onRemove: (String) -> Unit, onUse: (CustomKey) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var value by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    // Only drives the hint text below. Saving does not require a known prefix, so a pasted config
    // without one is passed to onAdd as well.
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
                    // A blank name or value sets the error flag. The flag's text is never shown,
                    // only checked for being non-blank.
                    name.isBlank() || value.isBlank() -> error = "UNSUPPORTED_KEY_FORMAT"
                    else -> runCatching {
                        // If onAdd throws, the clearing lines below are skipped, so the inputs
                        // stay for correction and onFailure sets the error.
                        onAdd(name, value)
                        name = ""
                        value = ""
                    }.onFailure { error = "UNSUPPORTED_KEY_FORMAT" }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Проверить и сохранить на устройстве") }
            // The same message is shown for every kind of failure.
            if (error.isNotBlank()) Text("Проверьте формат ключа и заполните название.", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(18.dp))
        // The hint appears only when the list is empty. The loop below then draws nothing.
        if (keys.isEmpty()) Text("Здесь появятся ваши ключи", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        keys.forEach { key ->
            GlassCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Key, contentDescription = null, tint = VioletLead, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(key.name, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only the masked form is displayed. The full value is never put on
                        // screen.
                        Text(maskCustomKey(key.value), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Passes the whole key object to onUse.
                    IconButton(onClick = { onUse(key) }) { Icon(Icons.Rounded.ContentCopy, contentDescription = "Копировать") }
                    // Removal is by id, so keys that share a name are still told apart.
                    IconButton(onClick = { onRemove(key.id) }) { Icon(Icons.Rounded.Delete, contentDescription = "Удалить", tint = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

// Shows the scheme and at most the last four characters, never the whole key.
private fun maskCustomKey(value: String) = value.substringBefore("://", "").let { if (it.isEmpty()) "" else "$it://" } + "••••••" + (if (value.length > 12) value.takeLast(4) else "")

/**
 * The opt-in is needed for ModalBottomSheet used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var network by rememberSaveable { mutableStateOf("") }
    var issue by rememberSaveable { mutableStateOf("") }
    var location by rememberSaveable { mutableStateOf("") }
    var tried by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Held with plain remember, so a chosen screenshot is dropped on activity recreation, unlike
    // the text fields.
    var screenshot by remember { mutableStateOf<Uri?>(null) }
    // While true the send button is disabled, so repeated taps cannot start a second request.
    val sendingState = rememberSaveable { mutableStateOf(false) }
    var sending by sendingState
    val resultState = rememberSaveable { mutableStateOf("") }
    var result by resultState
    // GetContent delivers null when the picker is cancelled, which clears an earlier choice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { screenshot = it }

    ScreenColumn {
        ScreenHeader("Помощь", "Оформите заявку — ответ придёт на вашу почту")
        GlassCard(Modifier.fillMaxWidth()) {
            // These strings are stored verbatim in issue and sent as the ticket's issue. "Что-то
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
            // Every field clears result when edited, so a stale status or error disappears as soon
            // as the user types.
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
            // Declared inside the card, and saveable so an open sheet stays open after rotation.
            var showSubjectPicker by rememberSaveable { mutableStateOf(false) }
            // The text field consumes the tap itself, so the sheet opens on its released press.
            val subjectTaps = remember { MutableInteractionSource() }
            // Keyed on the remembered source, so one collector runs for as long as this card is
            // composed.
            LaunchedEffect(subjectTaps) { subjectTaps.interactions.collect { if (it is PressInteraction.Release) showSubjectPicker = true } }
            // Read-only with a no-op change handler: issue is set only from the sheet below.
            OutlinedTextField(
                value = issue,
                onValueChange = {},
                readOnly = true,
                interactionSource = subjectTaps,
                shape = RoundedCornerShape(20.dp),
                label = { Text("Тип обращения") },
                placeholder = { Text("Выберите причину обращения") },
                trailingIcon = { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showSubjectPicker = true },
            )
            if (showSubjectPicker) {
                // Dismissing the sheet closes it without changing issue.
                ModalBottomSheet(onDismissRequest = { showSubjectPicker = false }) {
                    LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        items(subjectOptions) { option ->
                            Text(
                                option,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Stores the option text verbatim, clears result and
                                        // closes the sheet.
                                        issue = option
                                        result = ""
                                        showSubjectPicker = false
                                    }
                                    .padding(vertical = 14.dp),
                            )
                        }
                        // Adds room under the last option at the bottom of the sheet.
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
            // The picker is limited to image MIME types.
            OutlinedButton(
                shape = RoundedCornerShape(18.dp),
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.AttachFile, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(if (screenshot == null) "Добавить скрин с ошибкой" else "Скрин добавлен")
            }
            // The preview appears only after an image is chosen. AsyncImage loads it from the Uri.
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
            // Checks run in order and the first failure wins. For example, a valid email with
            // "Что-то ещё" and a blank description reports the description even if the location is
            // also empty.
            Button(
                shape = RoundedCornerShape(18.dp),
                enabled = !sending,
                onClick = {
                    val cleanEmail = email.trim()
                    when {
                        // The email is trimmed before matching, and the trimmed form is what gets
                        // sent.
                        !Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches() -> result = "Укажите действующий email, чтобы мы могли ответить."
                        issue.isBlank() -> result = "Выберите тип обращения."
                        issue == "Что-то ещё" && description.trim().isEmpty() -> result = "Укажите доступную проблему."
                        location.trim().isEmpty() -> result = "Напишите, где возникла ошибка."
                        else -> {
                            // Set before the coroutine starts, so the button is already disabled
                            // in the frame after the tap.
                            sending = true
                            // This status stays visible until the request ends or any field or the
                            // subject changes, because each of those resets result to "".
                            result = "Отправляем обращение…"
                            // The field values are wrapped in new State objects, so the request
                            // gets their values at tap time. Only resultState and sendingState are
                            // the screen's own holders.
                            scope.launch {
                                // The request goes through SupportApi; submitHelpRequest writes the
                                // ticket or the error into result and re-enables the button.
                                submitHelpRequest(context, mutableStateOf(cleanEmail), mutableStateOf(network), mutableStateOf(issue), mutableStateOf(location), mutableStateOf(tried), mutableStateOf(description), mutableStateOf(screenshot), resultState, sendingState)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отправить") }
            // Shows both validation errors and the send status in the same place.
            if (result.isNotBlank()) Text(result, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Emits into the caller's column with 24 dp of space above and below.
 */
@Composable
fun ScreenHeader(title: String, subtitle: String) {
    Spacer(Modifier.height(24.dp))
    Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(5.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(24.dp))
}

/**
 * A single-line field at full width with a floating label. The caller owns the value.
 */
@Composable
fun SupportField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
}

/**
 * rememberSaveable is keyed on initial, so a new imported link replaces whatever was typed.
 */
@Composable
private fun ImportDialog(initial: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var value by rememberSaveable(initial) { mutableStateOf(initial) }
    val compact = value.filterNot(Char::isWhitespace)
    // Accepts either a subscription link or a key code of the form CH-XXXXX-XXXXX
    val valid = (value.startsWith("https://") && value.length > 12) || compact.matches(Regex("^CH-[A-Z2-9]{5}-[A-Z2-9]{5}$", RegexOption.IGNORE_CASE))
    // Confirm sends the typed value, not compact, and is enabled only when valid and not busy.
    // While busy, the button shows a spinner and cancel is disabled.
    AlertDialog(onDismiss, confirmButton = { TextButton({ onConfirm(value) }, enabled = valid && !busy) { if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Загрузить") } }, dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Отмена") } }, title = { Text("Импорт ключа") }, text = {
        Column {
            Text("Введите код из карточки ключа в боте или вставьте ссылку подписки.")
            Spacer(Modifier.height(14.dp))
            // Each change is trimmed, so surrounding spaces are never stored. The error outline
            // appears only for non-empty invalid text, so an empty field is not marked.
            OutlinedTextField(value, { value = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, isError = value.isNotEmpty() && !valid, label = { Text("Код или ссылка") }, placeholder = { Text("CH-PRO88-NPB39") })
        }
    })
}

/** Прокручиваемая колонка на весь экран с отступами 20 по горизонтали и 8 по
 *  вертикали. Контент идёт сверху. */
@Composable
fun ScreenColumn(
    horizontal: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before padding, so the padding is inside the scrolled area and scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = horizontal,
        verticalArrangement = Arrangement.Top, // без промежутков между элементами
        content = content,
    )
}

/** Карточка: фон + тонкая рамка, скруглённый угол. При [selected]
 *  фон берётся из surfaceVariant, а рамка окрашена в основной цвет темы. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for clipping and border, so the fill and the outline follow one
    // curve.
    val shape = RoundedCornerShape(20.dp)
    val fill = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
    val border = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.outline
    // Clip comes before background, so the fill takes the rounded corners. GlassCard adds no inner
    // padding, so callers such as StatCard pad their own content.
    Column(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}
