/*
 * Gathers the app's shared screen state, the repository, a coroutine scope, the snackbar and the
 * VPN permission launcher into one object. Calling it as a composable draws the current tab inside
 * the scaffold padding. On each composition, invoke builds a TabContent from every held value and
 * runs it with the AnimatedContent scope and the tab string being shown. This class reads only
 * selectedTab itself. All other state holders are passed on unread, so they are read and written
 * further down.
 */
package ru.cydatro.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.CustomKey
import ru.cydatro.app.core.TunnelState
import ru.cydatro.app.core.VpnProfile
import ru.cydatro.app.model.ServerLocation

/**
 * Every field is a val reference, and nothing is copied or remembered here. Plain fields such as
 * server, selectedCustom and profile are fixed for the life of the object. A changed value reaches
 * the tabs only when a new CydaTroAppContent is built.
 */
class CydaTroAppContent(
    private val selectedTab: MutableState<String>,
    private val server: ServerLocation,
    private val selectedCustom: CustomKey?,
    private val scope: CoroutineScope,
    private val connection: MutableState<String>,
    private val context: Context,
    private val profile: VpnProfile?,
    private val vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedServer: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val repository: AppRepository,
    private val selectedCustomId: MutableState<String>,
    private val showImport: MutableState<Boolean>,
    private val accessInfo: MutableState<AccessInfo>,
    private val tunnelState: State<TunnelState>,
    private val snackbar: SnackbarHostState,
    private val subscriptionLink: MutableState<String>,
    private val pendingSource: MutableState<String>,
    private val pendingProfile: MutableState<String>,
    private val pendingBest: MutableState<Boolean>,
    private val profiles: MutableState<List<VpnProfile>>,
    private val measurements: State<Map<String, Long>>,
    private val refreshTick: MutableState<Int>,
    private val customKeys: MutableState<List<CustomKey>>,
) {
    /**
     * Being an invoke operator, the object is called like a function, as content(innerPadding).
     * innerPadding is applied once around AnimatedContent, so every tab gets the same insets.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // remember keeps one spec lambda across recompositions, so AnimatedContent is not handed a
        // new object each time. With initialScale 0.985, the incoming screen starts at 98.5% size
        // and grows to 100%.
        val transitionSpec = remember<AnimatedContentTransitionScope<String>.() -> ContentTransform> {
            // новый экран проявляется с лёгким увеличением, старый просто гаснет
            { (fadeIn() + scaleIn(initialScale = 0.985f)) togetherWith fadeOut() }
        }
        // Keyed by tab name, so a new string starts the fade and scale transition; reading the
        // value here makes this body recompose when the tab changes. TabContent gets the state
        // itself, not the read value, so tabs can switch the tab.
        AnimatedContent(
            targetState = selectedTab.value,
            modifier = Modifier.padding(innerPadding),
            transitionSpec = transitionSpec,
            label = "screen",
        ) { tab ->
            TabContent(server, profile, selectedTab, selectedCustomId, selectedCustom, subscriptionLink, selectedServer, connection, refreshing, refreshTick, profiles, customKeys, accessInfo, measurements, tunnelState, repository, context, scope, snackbar, vpnPermission, pendingSource, pendingProfile, pendingBest, showImport)(this, tab)
        }
    }
}
