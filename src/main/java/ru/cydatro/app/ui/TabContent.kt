/*
 * Picks one screen composable for the current tab name and connects that screen's callbacks to
 * Compose state owned by the caller. The class keeps no state of its own. Its constructor
 * arguments are MutableState holders that the callbacks write, State values read during
 * composition, and services: repository, context, coroutine scope, snackbar and the VPN permission
 * launcher. Writing selectedTab switches screens. Writes to refreshing, refreshTick, profiles,
 * customKeys and accessInfo are left to whatever code observes them. Connection attempts all go
 * through connectTo, which is passed the permission launcher, the three pending holders and the
 * connection state.
 */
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
class TabContent(
    private val server: ServerLocation,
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
    /**
     * Because this is an operator invoke, an instance can be called like a composable function, as
     * tabContent(scope, name).
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, tabName: String) {
        // Tab.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // so selectedTab must only ever hold a Tab constant's name. Every write in this class uses
        // .name to keep that rule.
        when (Tab.valueOf(tabName)) {
            // connected and connecting come from plain string comparisons, so any other connection
            // value, such as "Disconnected", makes both false. delayMs is -1 unless the tunnel
            // state is Connected. expired is true only when the status is "expired" and no custom
            // key is selected, so a custom key bypasses expiry.
            Tab.Home -> HomeScreen(
            connected = connection.value == "Connected", connecting = connection.value == "Connecting", server = server, customName = selectedCustom?.name,
            daysLeft = accessInfo.value.daysLeft, devicesUsed = accessInfo.value.devicesUsed, deviceLimit = accessInfo.value.deviceLimit, delayMs = (tunnelState.value as? TunnelState.Connected)?.delayMs ?: -1L, expired = accessInfo.value.status == "expired" && selectedCustom == null,
            onConnect = {
                // Expired access without a custom key sends the user to the Access tab
                if (accessInfo.value.status == "expired" && selectedCustom == null) {
                    // The snackbar runs in a launched coroutine because showSnackbar suspends
                    // until the message is dismissed or times out, and the click handler must not
                    // wait for that.
                    selectedTab.value = Tab.Access.name
                    scope.launch {
                        snackbar.showSnackbar(
                            message = "Доступ истёк. Продлите доступ на сайте vpn.example",
                            actionLabel = "OK",
                            withDismissAction = true
                        )
                    }
                } else if (connection.value == "Connected") {
                    // When already connected, the button sends a STOP action to the service. The
                    // connection value is not changed here.
                    context.startService(Intent(context, CydaTroVpnService::class.java).setAction("ru.cydatro.app.STOP"))
                } else {
                    // A selected custom key takes precedence over the subscription link. With a
                    // key selected, its value is used even if a link is also stored.
                    val source = selectedCustom?.value ?: subscriptionLink.value
                    // A connection needs both a non-blank source and the nullable current profile.
                    // If either is missing, only a message is shown.
                    if (source.isNotBlank() && profile != null) connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profile.id)
                    else scope.launch { snackbar.showSnackbar("Сначала примените сервер или ключ") }
                }
            },
            onChooseServer = { selectedTab.value = Tab.Locations.name }
        )
            // Each profile becomes a ServerLocation whose ping is looked up by profile id in
            // measurements. The ping is -1 when no measurement exists and truncated from Long by
            // toInt, for example 87L becomes 87. onRefresh increments refreshTick so each press
            // yields a new value even while refreshing is already true.
            Tab.Locations -> LocationsScreen(
            locations = profiles.value.map { ServerLocation(it.id, displayLocationName(it.name), locationFlag(it.name), measurements.value[it.id]?.toInt() ?: -1, 0) }, selectedId = selectedServer.value, refreshing = refreshing.value,
            onSelect = {
                selectedServer.value = it.id
                val source = selectedCustom?.value ?: subscriptionLink.value
                // While a tunnel is up, picking a server reconnects to it right away
                if (connection.value != "Disconnected" && source.isNotBlank()) {
            // The check is against "Disconnected", so a tunnel that is still "Connecting" also
            // triggers an immediate reconnect to the chosen server.
            connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, it.id)
            selectedTab.value = Tab.Home.name
            scope.launch { snackbar.showSnackbar("Подключено к ${it.country}") }
        } else scope.launch { snackbar.showSnackbar("Выбрано: ${it.country}. Нажмите «Подключиться»", actionLabel = "OK", withDismissAction = true) }
            },
            onBest = {
                val source = selectedCustom?.value ?: subscriptionLink.value
                if (source.isNotBlank() && profiles.value.isNotEmpty()) {
                    // With a blank source or no profiles this does nothing and shows no message.
                    // Otherwise it connects to the first profile with best = true.
                    connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profiles.value.first().id, best = true)
                    selectedTab.value = Tab.Home.name
                    scope.launch { snackbar.showSnackbar("Подключаемся к первому серверу") }
                }
            },
            onPing = {
                val source = selectedCustom?.value ?: subscriptionLink.value
                if (source.isNotBlank() && profiles.value.isNotEmpty()) {
                    // Same behaviour as onBest; only the snackbar text differs.
                    connectTo(context, vpnPermission, pendingSource, pendingProfile, pendingBest, connection, source, profiles.value.first().id, best = true)
                    selectedTab.value = Tab.Home.name
                    scope.launch { snackbar.showSnackbar("Быстрое подключение к первому серверу") }
                }
            },
            onRefresh = { refreshing.value = true; refreshTick.value = refreshTick.value + 1 }
        )
            // onAdd and onRemove write through the repository and then reload the whole key list
            // into customKeys. onRemove also clears selectedCustomId when the removed key was the
            // selected one, so the id never names a deleted key.
            Tab.Custom -> CustomKeysScreen(
            keys = customKeys.value,
            onAdd = { name, value -> repository.addCustomKey(name, value); customKeys.value = repository.customKeys() },
            onRemove = { id -> repository.removeCustomKey(id); customKeys.value = repository.customKeys(); if (selectedCustomId.value == id) selectedCustomId.value = "" },
            onUse = { key ->
            selectedCustomId.value = key.id
            scope.launch { snackbar.showSnackbar(message = "Ключ «${key.name}» применён", actionLabel = "OK", withDismissAction = true) }
            selectedTab.value = Tab.Home.name
        }
        )
            // Unlike the Locations tab, onRefresh here only sets refreshing and leaves refreshTick
            // alone. onRemove clears the link both in state and in the repository, then resets
            // access to a default AccessInfo. onPaid replaces access with the result of
            // repository.bootstrap().
            Tab.Access -> AccessScreen(
            linkAdded = subscriptionLink.value.isNotBlank(), refreshing = refreshing.value, access = accessInfo.value,
            repository = repository,
            onPaid = { accessInfo.value = repository.bootstrap() },
            onRefresh = { refreshing.value = true },
            onAdd = { showImport.value = true },
            onRemove = { subscriptionLink.value = ""; repository.subscription = ""; accessInfo.value = AccessInfo() }
        )
            // MoreScreen gets a single callback that can navigate to any tab by setting its name.
            Tab.More -> MoreScreen({ tab -> selectedTab.value = tab.name }
        )
            // After a promo is applied, access info is reloaded with bootstrap, the same way
            // onPaid does on the Access tab.
            Tab.Promo -> PromoScreen(
            repository = repository,
            linkAdded = subscriptionLink.value.isNotBlank(),
            onApplied = { accessInfo.value = repository.bootstrap() }
        )
            Tab.News -> NewsScreen(repository)
            Tab.Help -> HelpScreen()
        }
    }
}
