package ru.cydatro.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.CydaTroVpnService
import ru.cydatro.host.VpnHost
import ru.cydatro.stub.BackendStub

// MainActivity opened as a user opens it, against the backend stand-in.
abstract class UiTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startBackend() {
        BackendStub.start()
        app.getSharedPreferences("cydatro_local", 0).edit().clear().commit()
    }

    // The tunnel's state lives in the service's companion: every test ends disconnected.
    @After fun disconnect() {
        app.startService(Intent(app, CydaTroVpnService::class.java).setAction("ru.cydatro.app.STOP"))
        VpnHost.runStartedServices(app)
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(subscription: String = "", deepLink: String? = null, dismissUpdate: Boolean = true) {
        AppRepository(app).subscription = subscription
        val intent = Intent(app, MainActivity::class.java)
        deepLink?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        scenario = ActivityScenario.launch(intent)
        if (dismissUpdate) click("Позже")
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) {
        waitFor(text)
        tap(compose.onNodeWithText(text))
    }

    // Scrolls a node into view first, where a scrolling screen holds it, as a user would.
    fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun onActivity(block: (MainActivity) -> Unit) = scenario.onActivity(block)

    fun nextStartedUri(): Uri? = shadowOf(app).nextStartedActivity?.data
}
