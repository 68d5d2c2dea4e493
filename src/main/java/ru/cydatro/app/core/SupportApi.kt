/*
 * Sends a support request with one screenshot as JSON over HTTP and returns a string from the
 * reply. submit runs on the IO dispatcher. It checks the image type and size, then packs the
 * trimmed form fields and the image, as a base64 data URL, into one JSON object. It POSTs that
 * object and parses the response body.
 */
package ru.cydatro.app.core

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SupportApi {
    private const val ENDPOINT = "https://support.example/api/site/support"
    suspend fun submit(context: Context, email: String, network: String, issue: String, location: String, tried: String, description: String, screenshot: Uri): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // When the resolver reports no MIME type, the image is treated as JPEG, so it passes the
        // type check below.
        val type = resolver.getType(screenshot) ?: "image/jpeg"
        if (type !in setOf("image/png", "image/jpeg", "image/webp")) throw IllegalArgumentException("Выберите PNG, JPG или WebP")
        val bytes = resolver.openInputStream(screenshot)?.use { it.readBytes() } ?: throw IllegalArgumentException("Не удалось прочитать скриншот")
        // The limit applies to the raw bytes, and base64 makes the sent field about a third
        // larger: 6,000,000 bytes become 8,000,000 characters.
        if (bytes.isEmpty() || bytes.size > 7_000_000) throw IllegalArgumentException("Скриншот должен быть не больше 7 МБ")
        val body = JSONObject().apply {
            put("email", email.trim()); put("device", "Android"); put("app", "CydaTro")
            put("network", network.trim()); put("issue", issue.trim()); put("location", location.trim())
            put("tried", tried.trim()); put("description", description.trim()); put("screenshot_name", "cydatro-screenshot")
            // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks in it.
            put("screenshot_type", type); put("screenshot_data", "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
            put("website", "CydaTro Android")
        }
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 20000; readTimeout = 45000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // A non-2xx reply is read from the error stream before the exception below is thrown.
            val text = (if (status in 200..299) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
            if (status !in 200..299) throw IllegalStateException("Сервис временно недоступен ($status)")
            // This throws a JSONException if the body is not JSON or lacks this string key, and
            // disconnect still runs in finally.
            JSONObject(text).getString("ticket")
        } finally { conn.disconnect() }
    }
}
