package ru.cydatro.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.CydaTroVpnService
import ru.cydatro.app.core.CustomKey
import ru.cydatro.app.core.TunnelState
import ru.cydatro.app.core.VpnProfile
import ru.cydatro.app.model.ServerLocation

/** Renders the screen for the tab name shown by the app's animated tab container. */
private class TabContent(
    private val server: ServerLocation?,
    private val profile: VpnProfile?,
    private val selectedTab: MutableState<String>,
    private val selectedCustomId: MutableState<String>,
    private val selectedCustom: CustomKey?,
    private val subscriptionLink: MutableState<String>,
    private val selectedServer: MutableState<String>,
    private val connection: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val refreshTick: MutableState<Int>,
    private val profiles: MutableState<List<VpnProfile>>,
    private val customKeys: MutableState<List<CustomKey>>,
    private val accessInfo: MutableState<AccessInfo>,
    private val measurements: State<Map<String, Long>>,
    private val tunnelState: State<TunnelState>,
    private val repository: AppRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingSource: MutableState<String>,
    private val pendingProfile: MutableState<String>,
    private val pendingBest: MutableState<Boolean>,
    private val showImport: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, tabName: String): Unit {
        // Tab.valueOf throws IllegalArgumentException for any name that is not a Tab constant, so
        // tabName must come from Tab.X.name, as every assignment to selectedTab here does.
        when (Tab.valueOf(tabName)) {
            // Ping is -1 unless the tunnel state is Connected. Expired access blocks connecting
            // only while no custom key is selected.
            Tab.Home -> HomeScreen(
            connected = connection.value == "Connected", connecting = connection.value == "Connecting", selected = server, selectedCustom = selectedCustom?.name,
            daysLeft = accessInfo.value.daysLeft, devices = accessInfo.value.devicesUsed, limit = accessInfo.value.deviceLimit, pingMs = (tunnelState.value as? TunnelState.Connected)?.delayMs ?: -1L, accessExpired = accessInfo.value.status == "expired" && selectedCustom == null,
            onConnect = {
                // Expired access without a custom key sends the user to the Access tab
                if (accessInfo.value.status == "expired" && selectedCustom == null) {
                    selectedTab.value = Tab.Access.name
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                    // coroutine and the tab switch above is not held up.
                    scope.launch {
                        snackbar.showSnackbar(
                            message = "Доступ истёк. Продлите доступ на сайте vpn.example",
                            actionLabel = "OK",
                            withDismissAction = true
                        )
                    }
                } else if (connection.value == "Connected") {
                    // Stopping is a STOP action sent to the running service; the button toggles
                    // between connect and disconnect.
                    context.startService(Intent(context, CydaTroVpnService::class.java).setAction("ru.cydatro.app.STOP"))
                } else {
                    // A selected custom key takes precedence over the subscription link.
                    val source = selectedCustom?.value ?: subscriptionLink.value
                    if (source.isNotBlank() && profile != null) connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profile.id)
                    else scope.launch { snackbar.showSnackbar("Сначала примените сервер или ключ") }
                }
            },
            onServers = { selectedTab.value = Tab.Locations.name }
        )
            // A server with no measurement yet shows -1 as its ping. Refresh sets the flag and
            // bumps refreshTick, so each press yields a new value even when one is already
            // running.
            Tab.Locations -> LocationsScreen(
            items = profiles.value.map { ServerLocation(it.id, displayLocationName(it.name), locationFlag(it.name), measurements.value[it.id]?.toInt() ?: -1, 0) }, selected = selectedServer.value, refreshing = refreshing.value,
            onSelect = {
                selectedServer.value = it.id
                val source = selectedCustom?.value ?: subscriptionLink.value
                // While a tunnel is up, picking a server reconnects to it right away
                if (connection.value != "Disconnected" && source.isNotBlank()) {
            // Any state other than "Disconnected", including "Connecting", counts as an active
            // tunnel, so picking a server restarts the connection on the new profile.
            connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, it.id)
            selectedTab.value = Tab.Home.name
            scope.launch { snackbar.showSnackbar("Подключено к ${it.name}") }
        } else scope.launch { snackbar.showSnackbar("Выбрано: ${it.name}. Нажмите «Подключиться»", actionLabel = "OK", withDismissAction = true) }
            },
            onConnectFirst = {
                val source = selectedCustom?.value ?: subscriptionLink.value
                if (source.isNotBlank() && profiles.value.isNotEmpty()) {
                    // With a blank source or no profiles this does nothing and shows no message.
                    // Otherwise it connects to the first profile with makeBest = true.
                    connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profiles.value.first().id, makeBest = true)
                    selectedTab.value = Tab.Home.name
                    scope.launch { snackbar.showSnackbar("Подключаемся к первому серверу") }
                }
            },
            onQuickConnect = {
                val source = selectedCustom?.value ?: subscriptionLink.value
                if (source.isNotBlank() && profiles.value.isNotEmpty()) {
                    // Same behaviour as onConnectFirst; only the snackbar text differs.
                    connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profiles.value.first().id, makeBest = true)
                    selectedTab.value = Tab.Home.name
                    scope.launch { snackbar.showSnackbar("Быстрое подключение к первому серверу") }
                }
            },
            onRefresh = { refreshing.value = true; refreshTick.value = refreshTick.value + 1 }
        )
            // Removing the selected key also clears the selection, so Home falls back to the
            // subscription link.
            Tab.Custom -> CustomKeysScreen(
            items = customKeys.value,
            onAdd = { name, value -> repository.addCustomKey(name, value); customKeys.value = repository.customKeys() },
            onRemove = { id -> repository.removeCustomKey(id); customKeys.value = repository.customKeys(); if (selectedCustomId.value == id) selectedCustomId.value = "" },
            onSelect = { key ->
            selectedCustomId.value = key.id
            scope.launch { snackbar.showSnackbar(message = "Ключ «${key.name}» применён", actionLabel = "OK", withDismissAction = true) }
            selectedTab.value = Tab.Home.name
        }
        )
            // Logout clears the link in memory and in the repository, and resets access info to an
            // empty AccessInfo.
            Tab.Access -> AccessScreen(
            hasSubscription = subscriptionLink.value.isNotBlank(), refreshing = refreshing.value, info = accessInfo.value,
            repository = repository,
            onLoad = { accessInfo.value = repository.loadAccessInfo() },
            onRefresh = { refreshing.value = true },
            onImport = { showImport.value = true },
            onLogout = { subscriptionLink.value = ""; repository.setSubscription(""); accessInfo.value = AccessInfo() }
        )
            Tab.More -> MoreScreen({ tab -> selectedTab.value = tab.name }
        )
            Tab.Promo -> PromoScreen(
            repository = repository,
            hasSubscription = subscriptionLink.value.isNotBlank(),
            onLoad = { accessInfo.value = repository.loadAccessInfo() }
        )
            Tab.News -> NewsScreen(repository)
            Tab.Help -> HelpScreen()
        }
    }
}
