/*
 * Keeps local state in one private shared-preferences file and talks to a JSON backend over HTTPS.
 * The stored subscription link is sent by bootstrap, promo and order calls and replaced by
 * activateCode. Custom keys and a profile cache sit beside it as JSON arrays. Every suspend call
 * switches to the IO dispatcher and goes through request, which throws the server's detail text on
 * a non-2xx status. pay chains createPayment, the browser and repeated paymentCompleted checks.
 */
package ru.cydatro.app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val API_URL = "https://cydatro.example"

class AppRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("cydatro_local", Context.MODE_PRIVATE)
    /**
     * Reads as empty when nothing is stored, and writes are applied asynchronously.
     */
    var subscription: String
        get() = prefs.getString("subscription", "") ?: ""
        set(value) = prefs.edit().putString("subscription", value).apply()

    /**
     * A malformed stored entry throws here, unlike cachedProfiles, which falls back to an empty
     * list.
     */
    fun customKeys(): List<CustomKey> {
        val array = JSONArray(prefs.getString("custom_keys", "[]") ?: "[]")
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CustomKey(item.getString("id"), item.getString("name"), item.getString("value"))
        }
    }

    fun addCustomKey(name: String, value: String) {
        // nanoTime gives the entry the id that removeCustomKey matches later, and the whole list
        // is rewritten on each add.
        val updated = customKeys() + CustomKey(System.nanoTime().toString(), name, value)
        saveCustomKeys(updated)
    }

    /**
     * Drops every entry with that id, and an unknown id rewrites the list unchanged.
     */
    fun removeCustomKey(id: String) = saveCustomKeys(customKeys().filterNot { it.id == id })

    private fun saveCustomKeys(keys: List<CustomKey>) {
        val array = JSONArray()
        keys.forEach { key -> array.put(JSONObject().put("id", key.id).put("name", key.name).put("value", key.value)) }
        prefs.edit().putString("custom_keys", array.toString()).apply()
    }

    fun cachedProfiles(source: String): List<VpnProfile> {
        // The cache counts only for the subscription it was built from, so a blank source or a
        // different hash returns an empty list.
        if (source.isBlank() || prefs.getString("profiles_source", "") != source.sha256()) return emptyList()
        // Corrupt cache JSON is treated as no cache instead of throwing.
        return runCatching {
            val array = JSONArray(prefs.getString("profiles_cache", "[]") ?: "[]")
            (0 until array.length()).map { i -> val o = array.getJSONObject(i); VpnProfile(o.getString("id"), o.getString("name"), o.getString("raw")) }
        }.getOrDefault(emptyList())
    }

    fun cacheProfiles(source: String, profiles: List<VpnProfile>) {
        // An empty list never overwrites an existing cache, so the old profiles stay.
        if (profiles.isEmpty()) return
        val array = JSONArray(); profiles.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("raw", it.raw)) }
        // The hash and the profiles are written in one edit so they stay paired.
        prefs.edit().putString("profiles_source", source.sha256()).putString("profiles_cache", array.toString()).apply()
    }

    // Hex SHA-256 of the source, used to tie the profile cache to its subscription
    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    suspend fun bootstrap(): AccessInfo = withContext(Dispatchers.IO) {
        val json = request("/api/app/bootstrap", JSONObject().put("subscription_url", subscription))
        // Required fields throw if they are absent, while devices_used falls back to 0 and
        // app_code to empty.
        AccessInfo(json.getString("status"), json.getInt("days_left"), json.getString("expires_at"), json.getInt("device_limit"), json.optInt("devices_used"), json.optString("app_code"))
    }

    suspend fun activateCode(code: String): Pair<String, AccessInfo> = withContext(Dispatchers.IO) {
        // Removes all whitespace and uppercases, so " ab 12-cd " becomes "AB12-CD".
        val normalized = code.filterNot(Char::isWhitespace).uppercase()
        val json = request("/api/app/activate", JSONObject().put("code", normalized))
        // The returned link replaces the stored subscription first, so later calls send it.
        subscription = json.getString("subscription_url")
        subscription to AccessInfo(json.getString("status"), json.getInt("days_left"), json.getString("expires_at"), json.getInt("device_limit"), json.optInt("devices_used"), json.optString("app_code"))
    }

    suspend fun redeemPromo(code: String): PromoResult = withContext(Dispatchers.IO) {
        val json = request("/api/app/promo", JSONObject().put("code", code.trim()).put("subscription_url", subscription))
        // already_active counts as false when the reply leaves it out.
        PromoResult(json.getInt("days_added"), json.optBoolean("already_active"))
    }

    suspend fun config(): AppConfig = withContext(Dispatchers.IO) {
        val json = request("/api/app/config", null, "GET")
        val update = json.optJSONObject("updates")?.optJSONObject("android")?.let { AppUpdate(it.optString("version"), it.optString("url"), it.optString("notes")) }
        // The interval never drops below 300 seconds, so 60 becomes 300, and an update is kept
        // only with a version and an https link.
        AppConfig(json.optInt("refresh_seconds", 300).coerceAtLeast(300), update?.takeIf { it.version.isNotBlank() && it.url.startsWith("https://") })
    }

    suspend fun news(): List<NewsItem> = withContext(Dispatchers.IO) {
        val array = request("/api/app/news", null, "GET").getJSONArray("news")
        (0 until array.length()).map { i -> val o = array.getJSONObject(i); NewsItem(o.getInt("id"), o.getString("text"), o.getString("created_at")) }
    }

    suspend fun createPayment(tariff: String, method: String, email: String): Pair<String, String> = withContext(Dispatchers.IO) {
        val json = request("/api/site/order", JSONObject().put("tariff", tariff).put("payment_method", method).put("email", email).put("legal_consent", true).put("subscription_url", subscription))
        json.getString("order_id") to json.getString("payment_url")
    }

    suspend fun paymentCompleted(orderId: String): Boolean = withContext(Dispatchers.IO) {
        // Any status other than completed counts as not yet paid.
        request("/api/site/order/$orderId", null, "GET").getString("status") == "completed"
    }

    // Opens the order's payment page, then checks every 5 seconds for up to 5 minutes that it is
    // paid; returns once it is, and throws a readable message when it is not.
    suspend fun pay(tariff: String, method: String, email: String, context: Context) {
        val (orderId, paymentUrl) = createPayment(tariff, method, email)
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
        repeat(60) {
            delay(5_000)
            // Because repeat is inline, this return leaves pay itself as soon as the order is
            // completed.
            if (paymentCompleted(orderId)) return
        }
        throw IllegalStateException("Оплата не подтверждена. Если вы оплатили, нажмите «Обновить» позже")
    }

    /**
     * A non-null payload is written as a JSON body, while GET calls pass null. Timeouts are 15 s
     * to connect and 20 s to read.
     */
    private fun request(path: String, payload: JSONObject?, method: String = "POST"): JSONObject {
        val connection = (URL("https://backend.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("Accept", "application/json"); payload?.let {
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(payload.toString().toByteArray()) }
            }
        }
        // Reading the body of a failed reply from the error stream lets the server's detail reach
        // the caller.
        val response = connection.useErrorStream().bufferedReader().readText()
        val json = JSONObject(response)
        // Non-2xx replies throw with the server's detail, or a fixed fallback message when detail
        // is missing.
        if (connection.responseCode !in 200..299) throw IllegalStateException(json.optString("detail", "Ошибка сервера"))
        return json
    }
    /**
     * HttpURLConnection's inputStream throws for error statuses, so those replies are read from
     * errorStream instead.
     */
    private fun HttpURLConnection.useErrorStream() = if (responseCode in 200..299) inputStream else errorStream
}
