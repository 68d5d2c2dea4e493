package ru.cydatro.app.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cydatro.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private lateinit var context: Context
    private lateinit var repo: AppRepository

    private val direct = "https://links.example/sub/pro88npb39"
    private val fallback = "https://links.example/cydatro/fbk44cyd55"

    @Before
    fun setUp() {
        BackendStub.start()
        context = ApplicationProvider.getApplicationContext()
        context.getSharedPreferences("cydatro_local", Context.MODE_PRIVATE).edit().clear().commit()
        repo = AppRepository(context)
    }

    private fun <T> fails(type: Class<out Throwable>, block: suspend () -> T): Throwable =
        assertThrows(type) { runBlocking { block() } }

    @Test
    fun activationStoresSubscriptionAndBootstrapReportsAccess() = runBlocking {
        val (link, access) = repo.activateCode(" ch-pro88- npb39\t")
        assertEquals(direct, link)
        assertEquals(direct, repo.subscription)
        assertEquals(direct, AppRepository(context).subscription)
        assertEquals("active", access.status)
        assertEquals(3, access.deviceLimit)

        val boot = repo.bootstrap()
        assertEquals("active", boot.status)
        assertTrue(boot.daysLeft > 0)
        // Promo codes of other test classes may already have moved the end date later.
        assertTrue(boot.expiresAt, boot.expiresAt >= "2030-12-31")
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(boot.expiresAt)).toInt(), boot.daysLeft)

        repo.activateCode("CH-OLD22-EXP77")
        val expired = repo.bootstrap()
        assertEquals("expired", expired.status)
        assertEquals(0, expired.daysLeft)

        val unknown = fails(IllegalStateException::class.java) { repo.activateCode("CH-NOPE0-NOPE0") }
        assertEquals("Код не найден", unknown.message)
    }

    @Test
    fun promoAddsDaysOnceAndRejectsUnknownCodes() = runBlocking {
        repo.activateCode("CH-CYD55-FBK44")
        val first = repo.redeemPromo(" WINTER30 ")
        assertEquals(30, first.daysAdded)
        assertFalse(first.alreadyActive)
        val again = repo.redeemPromo("WINTER30")
        assertTrue(again.alreadyActive)
        assertEquals(0, again.daysAdded)
        val unknown = fails(IllegalStateException::class.java) { repo.redeemPromo("NOSUCHPROMO") }
        assertEquals("Промокод не найден", unknown.message)
    }

    @Test
    fun newsAndConfigAreRead() = runBlocking {
        val news = repo.news()
        assertTrue(news.isNotEmpty())
        assertTrue(news.all { it.text.isNotBlank() })
        val config = repo.config()
        assertEquals(600, config.refreshSeconds)
        assertEquals("0.8", config.update?.version)
        assertTrue(config.update!!.url.startsWith("https://"))
        // Refresh is never under 300 s, and an update needs a version and an https url.
        val served = BackendStub.data.getJSONObject("config")
        val original = JSONObject(served.toString())
        try {
            served.put("refresh_seconds", 60).getJSONObject("updates").getJSONObject("android").put("url", "http://downloads.example/a.apk")
            assertEquals(300, repo.config().refreshSeconds)
            assertNull(repo.config().update)
            served.getJSONObject("updates").getJSONObject("android").put("url", original.getJSONObject("updates").getJSONObject("android").getString("url")).put("version", "")
            assertNull(repo.config().update)
        } finally {
            BackendStub.data.put("config", original)
        }
    }

    @Test
    fun orderIsCreatedAndCompletionIsPolled() = runBlocking {
        repo.activateCode("CH-PRO88-NPB39")
        val (id, url) = repo.createPayment("1m", "sbp", "a@b.ru")
        assertTrue(id.isNotBlank())
        assertTrue(url, url.startsWith("https://"))
        assertFalse(repo.paymentCompleted(id))
        BackendStub.ORDERS[id]!!.put("status", "completed")
        assertTrue(repo.paymentCompleted(id))
        val bad = fails(IllegalStateException::class.java) { repo.createPayment("2m", "sbp", "a@b.ru") }
        assertEquals("Неизвестный тариф", bad.message)
    }

    @Test
    fun supportTicketNeedsScreenshotAndValidEmail() = runBlocking {
        val png = File(context.cacheDir, "shot.png")
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        png.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        assertTrue(png.length() > 0)
        val shot = Uri.fromFile(png)
        suspend fun send(email: String, uri: Uri) =
            SupportApi.submit(context, email, "Wi-Fi", "Не подключается", "Германия", "Перезапуск", "Описание", uri)

        assertTrue(send(" user@mail.ru ", shot).startsWith("CT-"))

        val empty = File(context.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        val tooSmall = fails(IllegalArgumentException::class.java) { send("user@mail.ru", Uri.fromFile(empty)) }
        assertEquals("Скриншот должен быть не больше 7 МБ", tooSmall.message)

        val rejected = fails(IllegalStateException::class.java) { send("no-at-sign", shot) }
        assertTrue(rejected.message, rejected.message!!.contains("422"))
    }

    @Test
    fun profilesComeFromLinksOrApiFallbackAndBuildIntoConfigs() = runBlocking {
        val shared = TunnelConfig.profiles(direct)
        assertEquals(setOf("Нидерланды", "Германия", "Финляндия"), shared.map { it.name }.toSet())
        assertEquals(3, shared.size)
        assertTrue(shared.all { it.raw.matches(Regex("(vless|trojan|hysteria2)://.+@.+:\\d+#.*")) })
        val protocols = shared.map { profile ->
            val config = JSONObject(TunnelConfig.build(profile))
            assertTrue(config.getJSONArray("inbounds").length() > 0)
            val proxy = config.getJSONArray("outbounds").getJSONObject(0)
            assertEquals(profile.raw.substringAfter('@').substringBefore(':'), proxy.toString().let {
                Regex("\"address\":\"([^\"]+)\"").find(it)!!.groupValues[1]
            })
            proxy.getString("protocol")
        }
        assertEquals(setOf("vless", "trojan", "hysteria"), protocols.toSet())

        val viaApi = TunnelConfig.profiles(fallback)
        assertEquals(setOf("Польша", "Нидерланды"), viaApi.map { it.name }.toSet())
        assertTrue(viaApi.all { it.raw.startsWith("{") })
        val built = JSONObject(TunnelConfig.build(viaApi.first()))
        assertTrue(built.getJSONArray("inbounds").length() > 0)
        assertTrue(built.getJSONArray("outbounds").length() > 0)
        assertFalse(built.has("remarks"))

        val gone = fails(IllegalStateException::class.java) { TunnelConfig.profiles("https://links.example/sub/nope") }
        assertEquals("Подписка недоступна", gone.message)
        val text = fails(IllegalStateException::class.java) { TunnelConfig.profiles("just some words") }
        assertEquals("В доступе нет поддерживаемых ключей", text.message)

        val ss = TunnelConfig.profiles("https://links.example/sub/ssk33bad66")
        assertTrue(ss.single().raw.startsWith("ss://"))
        fails(Exception::class.java) { TunnelConfig.build(ss.single()) }

        // A link's secret is percent-encoded once: "+" and "%" reach the config as they are.
        val secrets = TunnelConfig.profiles("trojan://p%2Bq%25@de.vpn.example:1#a\nhysteria2://p%2Bq%25@fi.vpn.example:2#b")
        assertEquals(2, secrets.count { "\"p+q%\"" in TunnelConfig.build(it) })
        Unit
    }

    @Test
    fun profileCacheIsTiedToItsSource() {
        val list = listOf(VpnProfile("", "Германия", "trojan://p@de.vpn.example:1#x"), VpnProfile("", "Польша", "{}"))
        repo.cacheProfiles("src-a", list)
        assertEquals(list, AppRepository(context).cachedProfiles("src-a"))
        assertTrue(repo.cachedProfiles("src-b").isEmpty())

        repo.cacheProfiles("src-a", emptyList())
        assertEquals(list, repo.cachedProfiles("src-a"))

        repo.cacheProfiles("src-b", list.take(1))
        assertTrue(repo.cachedProfiles("src-a").isEmpty())
        assertEquals(list.take(1), repo.cachedProfiles("src-b"))

        repo.cacheProfiles(" ", list)
        assertTrue(repo.cachedProfiles(" ").isEmpty())
        assertTrue(repo.cachedProfiles("").isEmpty())
    }

    @Test
    fun deepLinkYieldsOnlyEmbeddedHttpsLinks() {
        fun parse(s: String) = SubscriptionDeepLink.parse(Uri.parse(s))
        assertEquals("https://links.example/sub/x", parse("cydatro://add?url=https%3A%2F%2Flinks.example%2Fsub%2Fx"))
        assertNull(parse("cydatro://add?url=http%3A%2F%2Flinks.example%2Fsub%2Fx"))
        assertNull(parse("cydatro://open?url=https%3A%2F%2Flinks.example%2Fsub%2Fx"))
        assertNull(parse("https://add?url=https%3A%2F%2Flinks.example%2Fsub%2Fx"))
        assertNull(parse("cydatro://add"))
        assertNull(parse("cydatro://add?url=https%3A%2F%2F%2Fsub"))
        assertNull(SubscriptionDeepLink.parse(null))
    }
}
