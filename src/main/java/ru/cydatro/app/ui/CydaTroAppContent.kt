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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.CustomKey
import ru.cydatro.app.core.TunnelState
import ru.cydatro.app.core.VpnProfile
import ru.cydatro.app.model.ServerLocation

/**
 * Screen body for the padded content area. It holds the shared app state and hands all of it to
 * TabContent, animating between tabs.
 */
private class CydaTroAppContent(
    private val selectedTab: MutableState<String>,
    private val server: ServerLocation,
    private val selectedCustom: CustomKey?,
    private val scope: CoroutineScope,
    private val connection: MutableState<String>,
    private val context: Context,
    private val profile: VpnProfile,
    private val vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedServer: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val repository: AppRepository,
    private val selectedCustomId: MutableState<String?>,
    private val showImport: MutableState<Boolean>,
    private val accessInfo: MutableState<AccessInfo?>,
    private val tunnelState: State<TunnelState>,
    private val snackbar: SnackbarHostState,
    private val subscriptionLink: MutableState<String>,
    private val pendingSource: MutableState<String?>,
    private val pendingProfile: MutableState<String?>,
    private val pendingBest: MutableState<Boolean>,
    private val profiles: MutableState<List<VpnProfile>>,
    private val measurements: State<Map<String, Long>>,
    private val refreshTick: MutableState<Int>,
    private val customKeys: MutableState<List<CustomKey>>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(
        innerPadding: PaddingValues,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        // Bits 6 hold no answer for innerPadding yet, so ask the composer and record 4 for changed
        // or 2 for unchanged.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(innerPadding)) 4 else 2)
        }
        // The body runs again unless innerPadding is unchanged and the composer allows skipping;
        // otherwise the previous output is kept.
        if ((changed and 19) != 18 || !composer.skipping) {
            // Trace events are recorded only while a trace runs; start and end must stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    788095867,
                    changed,
                    -1,
                    "ru.cydatro.app.ui.CydaTroApp.<anonymous>.<anonymous> (CydaTroApp.kt:318)",
                )
            }
            // Reading the value here makes this body recompose when the tab changes.
            val selectedTab = this.selectedTab.value
            val padding = Modifier.padding(innerPadding)
            // The spec is remembered once, so AnimatedContent gets the same lambda on every
            // recomposition instead of a new one.
            composer.startReplaceGroup(11459588)
            var remembered = composer.rememberedValue()
            // Empty means first composition; the spec is stored then and reused afterwards.
            if (remembered === Composer.Companion.Empty) {
                // новый экран проявляется с лёгким увеличением, старый просто гаснет
                val spec: AnimatedContentTransitionScope<String>.() -> ContentTransform = {
                    (fadeIn() + scaleIn(initialScale = 0.985f)) togetherWith fadeOut()
                }
                composer.updateRememberedValue(spec)
                remembered = spec
            }
            @Suppress("UNCHECKED_CAST")
            val transitionSpec = remembered as AnimatedContentTransitionScope<String>.() -> ContentTransform
            composer.endReplaceGroup()
            // Keyed by tab name, so a new string starts the fade and scale transition. TabContent
            // gets the state itself, not the read value, so tabs can switch the tab.
            AnimatedContent(
                targetState = selectedTab,
                modifier = padding,
                transitionSpec = transitionSpec,
                label = "screen",
                content =
                    rememberComposableLambda(-1758903643, true, TabContent(server, selectedCustom, this.selectedTab, scope, connection, context, profile, vpnPermission, selectedServer, refreshing, repository, selectedCustomId, showImport, accessInfo, tunnelState, snackbar, subscriptionLink, pendingSource, pendingProfile, pendingBest, profiles, measurements, refreshTick, customKeys), composer, 54),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
