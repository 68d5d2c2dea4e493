package ru.cydatro.app

import androidx.compose.ui.test.hasContentDescriptionExactly
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.CydaTroVpnService
import ru.cydatro.app.core.TunnelState
import ru.cydatro.host.ShadowVpnBuilder
import ru.cydatro.host.VpnHost
import xray.XrayCore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnJobsTest : UiTest() {
    // The user allows the VPN, and the device runs the service that the app started.
    private fun allowAndRun() {
        onActivity { VpnHost.grantConsent(it) }
        VpnHost.runStartedServices(app)
    }

    @Test
    fun connectShowsTheLocationAndDisconnectStops() {
        launch(PRO_LINK)
        waitFor("Нидерланды")
        click("Подключить")
        allowAndRun()
        waitFor("Отключить")
        waitFor("Подключено")
        assertTrue(XrayCore.config!!.contains("nl.vpn.example"))
        click("Отключить")
        VpnHost.runStartedServices(app)
        waitFor("Подключить")
        assertEquals(TunnelState.Disconnected, CydaTroVpnService.state.value)
        assertNull(XrayCore.config)
    }

    @Test
    fun bestServerMeasuresAndConnectsTheFastest() {
        launch(PRO_LINK)
        click("Локации")
        click("Выбрать лучший сервер")
        allowAndRun()
        waitFor("Отключить")
        val connected = CydaTroVpnService.state.value as TunnelState.Connected
        assertTrue(connected.delayMs >= 0)
        assertTrue(CydaTroVpnService.measurements.value.values.all { it >= 0 })
    }

    @Test
    fun selectingALocationWhileConnectedReconnects() {
        launch(PRO_LINK)
        click("Подключить")
        allowAndRun()
        waitFor("Отключить")
        click("Локации")
        click("Германия")
        allowAndRun()
        waitFor("Подключено к Германия")
        waitFor("Отключить")
    }

    @Test
    fun aCustomKeyIsTheSourceWhenUsed() {
        AppRepository(app).addCustomKey("Мой ключ", "vless://3f1c0000-0000-4000-8000-000000000001@pl.vpn.example:24441#Мой")
        launch(PRO_LINK)
        click("Ключи")
        tap(compose.onNode(hasContentDescriptionExactly("Копировать")))
        click("OK")
        waitFor("Мой ключ")
        click("Подключить")
        allowAndRun()
        waitFor("Отключить")
        assertTrue(XrayCore.config!!.contains("pl.vpn.example"))
    }

    @Test
    fun aSubscriptionThatCannotBeBuiltEndsInTheErrorSnackbar() {
        launch("https://links.example/sub/ssk33bad66")
        waitFor("Латвия")
        click("Подключить")
        allowAndRun()
        waitFor("Не удалось собрать конфигурацию", substring = true)
        waitFor("Подключить")
        assertNull(XrayCore.config)
    }
}
