package ru.cydatro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cydatro.host.ShadowVpnBuilder
import ru.cydatro.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MoreJobsTest : UiTest() {
    @Test
    fun updateDialogDownloadsOrWaits() {
        launch(PRO_LINK, dismissUpdate = false)
        waitFor("Доступна версия 0.8")
        click("Скачать")
        assertEquals("https://downloads.example/cydatro-0.8.apk", nextStartedUri().toString())
        waitGone("Доступна версия 0.8")
    }

    @Test
    fun expiredAccessSendsConnectToAccess() {
        launch("https://links.example/sub/old22exp77")
        waitFor("Доступ закончился")
        click("Подключить")
        waitFor("Доступ истёк. Продлите доступ на сайте vpn.example")
        waitFor("Мой доступ")
    }

    @Test
    fun moreOpensNewsPromoAndHelp() {
        launch(PRO_LINK)
        click("Ещё")
        click("Новости")
        waitFor("Новостные рассылки CydaTro сохраняются здесь")
        waitFor("Добавлена локация Польша.")
        val news = BackendStub.data.remove("news")
        try {
            click("Обновить")
            waitFor("Не удалось загрузить новости")
        } finally {
            BackendStub.data.put("news", news)
        }
        click("Обновить")
        waitGone("Не удалось загрузить новости")
        click("Ещё")
        click("Промокод")
        compose.onNodeWithText("Ключ").performTextInput("NOPE")
        click("Активировать")
        waitFor("Промокод не найден")
        compose.onNodeWithText("Ключ").performTextReplacement("BONUS7")
        click("Активировать")
        waitFor("Промокод активирован. Дни добавлены к тарифу.")
    }

    @Test
    fun helpValidatesAndSendsThroughSupport() {
        launch(PRO_LINK)
        click("Ещё")
        click("Помощь")
        click("Отправить")
        waitFor("Укажите действующий email, чтобы мы могли ответить.")
        compose.onNodeWithText("Электронная почта").performTextInput("user@mail.example")
        click("Отправить")
        waitFor("Выберите тип обращения.")
        click("Тип обращения")
        waitFor("Проблема с поддержкой")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Что-то ещё"))
        click("Что-то ещё")
        click("Отправить")
        waitFor("Укажите доступную проблему.")
        compose.onNodeWithText("Дополнительно").performTextInput("Не открываются сайты")
        click("Отправить")
        waitFor("Напишите, где возникла ошибка.")
        compose.onNodeWithText("Где возникла ошибка").performTextInput("Нидерланды")
        click("Отправить")
        waitFor("Не удалось отправить заявку")
        val shot = File(app.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click("Добавить скрин с ошибкой")
        onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        }
        waitFor("Скрин добавлен")
        click("Отправить")
        waitFor("Заявка CT-", substring = true)
    }
}
