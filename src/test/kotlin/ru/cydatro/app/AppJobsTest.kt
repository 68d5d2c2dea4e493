package ru.cydatro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cydatro.app.core.AppRepository
import ru.cydatro.host.ShadowVpnBuilder
import ru.cydatro.stub.BackendStub

const val PRO_LINK = "https://links.example/sub/pro88npb39"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppJobsTest : UiTest() {
    @Test
    fun firstStartShowsHomeTheBarAndTheImportDialog() {
        launch()
        waitFor("Подключить")
        listOf("Главная", "Локации", "Ключи", "Доступ", "Ещё").forEach { waitFor(it) }
        waitFor("Импорт ключа")
    }

    @Test
    fun deepLinkFillsTheImportDialogAndARejectedOneDoesNot() {
        launch(deepLink = "cydatro://add?url=$PRO_LINK")
        waitFor(PRO_LINK)
        scenario.close()
        launch(subscription = PRO_LINK, deepLink = "cydatro://add?url=http://links.example/sub/pro88npb39")
        waitFor("Подключить")
        assertTrue(compose.onAllNodes(hasText("Импорт ключа")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun importActivatesACodeAndKeepsTheDialogOnErrors() {
        launch()
        waitFor("Импорт ключа")
        compose.onNode(hasSetTextAction()).performTextInput("abc")
        compose.onNodeWithText("Загрузить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("CH-AAAAA-BBBBB")
        click("Загрузить")
        waitFor("Код не найден")
        compose.mainClock.advanceTimeBy(5_000)
        waitFor("Импорт ключа")
        compose.onNode(hasSetTextAction()).performTextReplacement("ch-pro88-npb39")
        click("Загрузить")
        waitFor("Доступ добавлен. Обновляем локации…")
        waitGone("Импорт ключа")
        assertEquals(PRO_LINK, AppRepository(app).subscription)
    }

    @Test
    fun importStoresAnHttpsLink() {
        launch()
        compose.onNode(hasSetTextAction()).performTextInput(PRO_LINK)
        click("Загрузить")
        waitFor("Доступ добавлен. Обновляем локации…")
        assertEquals(PRO_LINK, AppRepository(app).subscription)
    }

    @Test
    fun locationsAreListedCachedRefreshedAndSelected() {
        launch(PRO_LINK)
        click("Локации")
        listOf("Нидерланды", "Германия", "Финляндия").forEach { waitFor(it) }
        assertEquals(3, AppRepository(app).cachedProfiles(PRO_LINK).size)
        click("Обновить подписку и трафик")
        waitFor("Данные обновлены")
        compose.mainClock.advanceTimeBy(5_000)
        click("Германия")
        waitFor("Выбрано: Германия. Нажмите «Подключиться»")
    }

    @Test
    fun customKeysAreAddedMaskedUsedAndRemoved() {
        launch(PRO_LINK)
        click("Ключи")
        click("Проверить и сохранить на устройстве")
        waitFor("Проверьте формат ключа и заполните название.")
        compose.onNodeWithText("Название").performTextInput("Мой ключ")
        compose.onNodeWithText("Ссылка импорта").performTextInput("vless://secret-uuid-1234@nl.vpn.example:24431#Мой")
        click("Проверить и сохранить на устройстве")
        waitFor("Мой ключ")
        waitFor("vless://••••••#Мой")
        assertTrue(compose.onAllNodes(hasText("secret", substring = true)).fetchSemanticsNodes().isEmpty())
        tap(compose.onNode(hasContentDescriptionExactly("Копировать")))
        waitFor("Ключ «Мой ключ» применён")
        waitFor("Свой")
        click("OK")
        click("Ключи")
        tap(compose.onNode(hasContentDescriptionExactly("Удалить")))
        waitFor("Здесь появятся ваши ключи")
    }

    @Test
    fun accessShowsBootstrapAndItsButtonsWork() {
        launch(PRO_LINK)
        click("Доступ")
        waitFor("Активен")
        val repository = AppRepository(app)
        waitFor(shownExpiry(repository))
        waitFor("1 из 3")
        runBlocking { repository.redeemPromo("SPRING14") }
        click("Обновить")
        waitFor(shownExpiry(repository))
        compose.mainClock.advanceTimeBy(5_000)
        click("Главный кабинет / вход по email")
        compose.waitUntil(5_000) { nextStartedUri()?.also { payment = it } != null }
        assertEquals("https://service.example/#recovery", payment.toString())
        click("Синхронизировать")
        waitFor("Импорт ключа")
        click("Отмена")
        click("Открыть основной кабинет")
        waitFor("Доступ не добавлен")
        assertEquals("", AppRepository(app).subscription)
    }

    @Test
    fun renewalOpensThePaymentAndReportsAnUnpaidOrder() {
        launch(PRO_LINK)
        click("Доступ")
        waitFor("Активен")
        compose.onNodeWithText("Перейти к оплате").assertIsNotEnabled()
        compose.onNodeWithText("Email для чека").performScrollTo().performTextInput("user@mail.example")
        tap(compose.onNode(isToggleable()))
        click("Перейти к оплате")
        waitFor("Создаём платёж…")
        compose.waitUntil(15_000) { nextStartedUri()?.also { payment = it } != null }
        assertTrue(payment.toString().startsWith("https://backend.example/pay/"))
        // The payment is awaited for five minutes of the app's clock.
        compose.waitUntil(60_000) {
            compose.mainClock.advanceTimeBy(5_000)
            compose.onAllNodes(hasText("Оплата не подтверждена", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Перейти к оплате").assertIsEnabled()
    }

    @Test
    fun aPaidOrderReloadsTheAccess() {
        launch(PRO_LINK)
        click("Доступ")
        waitFor("Активен")
        compose.onNodeWithText("Email для чека").performScrollTo().performTextInput("user@mail.example")
        tap(compose.onNode(isToggleable()))
        click("Перейти к оплате")
        compose.waitUntil(15_000) { nextStartedUri()?.also { payment = it } != null }
        // The renewal's days, as the backend adds them once the order is paid.
        val repository = AppRepository(app)
        runBlocking { repository.redeemPromo("AUTUMN21") }
        BackendStub.ORDERS[payment!!.lastPathSegment]!!.put("status", "completed")
        compose.mainClock.advanceTimeBy(5_000)
        waitFor(shownExpiry(repository))
        waitFor("Перейти к оплате")
        assertTrue(compose.onAllNodes(hasText("Оплата не подтверждена", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    private var payment: android.net.Uri? = null

    // The expiry that bootstrap gives now, as the Access screen writes it.
    private fun shownExpiry(repository: AppRepository) = runBlocking { repository.bootstrap() }.expiresAt.split('-').reversed().joinToString(".")
}
