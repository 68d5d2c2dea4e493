/*
 * Turns a subscription source into a list of VPN profiles, and turns one profile into a JSON
 * client configuration. profiles fetches an https source, trying an API endpoint when a cydatro
 * source fails to download. It then reads the text either as a JSON array of complete
 * configurations or as share links found in the text or in its Base64 decoding. build takes one of
 * those profiles back. A JSON profile is kept and given a tun inbound and log level; a link is
 * parsed from its URI and query into one proxy outbound, followed by direct and block outbounds.
 */
package ru.cydatro.app.core

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TunnelConfig {
    /**
     * Matches share links of the listed schemes up to whitespace, angle brackets or quotes; case
     * is ignored, so an uppercase scheme also matches.
     */
    private val linkPattern = Regex(
        "(vless|vmess|trojan|ss|hysteria2|hy2)://[^\\s<>\\\"']+",
        RegexOption.IGNORE_CASE
    )

    suspend fun profiles(source: String): List<VpnProfile> = withContext(Dispatchers.IO) {
        val content = if (source.startsWith("https://")) {
            try { downloadSubscription(source) } catch (error: Exception) {
                // The API fallback is tried only when the source contains cydatro; for any other
                // source the original download error is rethrown.
                if (source.contains("cydatro", ignoreCase = true)) downloadSubscriptionThroughApi(source) else throw error
            }
        } else source
        val trimmed = content.trim()
        // A top-level JSON array is read as complete configurations; entries that are not objects
        // or have no outbounds array are skipped.
        if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            val profiles = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    item.optJSONArray("outbounds") ?: continue
                    add(
                        VpnProfile(
                            id = profileId(item.toString()),
                            name = item.optString("remarks", "CydaTro"),
                            raw = item.toString()
                        )
                    )
                }
            }
            check(profiles.isNotEmpty()) { "В доступе нет поддерживаемых ключей" }
            // A Boolean key sorted descending puts names containing the marker first, and the
            // stable sort keeps the rest in their original order.
            return@withContext profiles.sortedByDescending { it.name.contains("Самая быстрая") }
        }
        // Whitespace is stripped because Base64 payloads are often wrapped across lines; a
        // decoding failure gives an empty string, so plain-text subscriptions still work.
        val decoded = runCatching {
            Base64.decode(content.filterNot { it.isWhitespace() }, Base64.DEFAULT).toString(Charsets.UTF_8)
        }.getOrDefault("")
        // Links are searched in both the raw and the decoded text. Any trailing ',', ')' or ';'
        // picked up by the pattern is trimmed, and duplicates keep their first occurrence; e.g. a
        // link ending in "),", loses both characters.
        val links = (linkPattern.findAll(content) + linkPattern.findAll(decoded))
            .map { it.value.trimEnd(',', ')', ';') }
            .distinct()
            .toList()
        check(links.isNotEmpty()) { "В доступе нет поддерживаемых ключей" }
        links
            .map { item ->
                val uri = URI(item)
                // The display name comes from the percent-decoded fragment; a missing fragment or
                // bad encoding leaves it empty.
                val fragment = runCatching { URLDecoder.decode(uri.rawFragment ?: "", "UTF-8") }.getOrDefault("")
                val branded = fragment.replace(Regex("@examplebot", RegexOption.IGNORE_CASE), "")
                    .replace(Regex(""), "")
                    .trim(*charArrayOf())
                // The name is removed only when it is exactly that word, ignoring case; a blank
                // result then becomes CydaTro.
                val readable = Regex("^Англия$", RegexOption.IGNORE_CASE).replace(branded, "")
                VpnProfile(profileId(item), readable.ifBlank { "CydaTro" }, item)
            }.sortedBy { if (it.raw.startsWith("hysteria2://") || it.raw.startsWith("")) 0 else 1 }
    }

    /**
     * Hashes the raw text with SHA-256 and keeps the first 10 digest bytes, each formatted and
     * joined into the id.
     */
    private fun profileId(raw: String) =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).take(10).joinToString("") { "".format(it) }

    /**
     * Plain GET with an 8 s connect and 12 s read timeout. A status outside 200..299 throws, and
     * the connection is disconnected whether reading succeeds or fails.
     */
    private fun downloadSubscription(source: String): String {
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("User-Agent", "CydaTro/0.7 Android")
        }
        try {
            val code = connection.responseCode
            check(code in 200..299) { "Подписка недоступна" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * POSTs the subscription URL with client version and platform as JSON, and returns the
     * response body as subscription text.
     */
    private fun downloadSubscriptionThroughApi(source: String): String {
        val connection = (URL("https://subscriptions.example/api/app/subscription").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use {
            val payload = JSONObject()
                .put("subscription_url", source)
                .put("client_version", "0.7")
                .put("client_platform", "Android")
                .toString()
            it.write(payload.toByteArray())
        }
        try {
            // The body is written before responseCode is read, because reading the status sends
            // the request.
            val code = connection.responseCode
            check(code in 200..299) { "Локации временно недоступны" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Built fresh on each call, so every configuration gets its own inbound object; sniffing is
     * enabled with destOverride for http, tls and quic.
     */
    private fun tun() = JSONObject()
        .put("tag", "")
        .put("port", 0)
        .put("protocol", "")
        .put("settings", JSONObject().put("name", "").put("", 1500).put("userLevel", 8))
        .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))

    fun build(profile: VpnProfile): String {
        // Raw text starting with '{' is treated as a full configuration. Its inbounds and log are
        // replaced and remarks is dropped; a missing outbounds array throws.
        if (profile.raw.trimStart().startsWith("{")) {
            val template = JSONObject(profile.raw)
            template.optJSONArray("outbounds") ?: error("Некорректная конфигурация сервера")
            return template
                .put("inbounds", JSONArray().put(tun()))
                .put("log", JSONObject().put("loglevel", "warning"))
                .also { it.remove("remarks") }
                .toString()
        }
        val uri = URI(profile.raw)
        // Query pairs without '=' are dropped and values are percent-decoded. A repeated key keeps
        // its last value, because associate overwrites earlier entries.
        val query = (uri.rawQuery ?: "").split(*charArrayOf()).filter { it.contains('=') }.associate {
            val parts = it.split(*charArrayOf(), limit = 2)
            parts[0] to URLDecoder.decode(parts[1], "UTF-8")
        }
        // When the link omits them, type defaults to tcp and security to none.
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        if (security == "reality") {
            stream.put("realitySettings", JSONObject()
                .put("serverName", query[""] ?: "")
                .put("publicKey", query[""] ?: "")
                .put("shortId", query[""] ?: "")
                .put("spiderX", query[""] ?: "/")
                .put("fingerprint", query[""] ?: "chrome"))
        }
        if (security == "tls") {
            // The TLS server name falls back to the link's host.
            stream.put("tlsSettings", JSONObject().put("serverName", query[""] ?: uri.host))
        }
        if (network == "") {
            stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/")
                .put("headers", JSONObject().put("Host", query["host"] ?: "")))
        }
        if (network == "") {
            stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"] ?: ""))
        }
        if (network == "") {
            val xhttpHost = query["host"] ?: query[""] ?: uri.host
            val xhttpSettings = JSONObject()
                .put("path", query["path"] ?: "/")
                .put("host", xhttpHost)
                .put("mode", query["mode"] ?: "auto")
            // extra must hold a JSON object string; invalid JSON throws JSONException and aborts
            // build.
            query["extra"]?.let { xhttpSettings.put("extra", JSONObject(it)) }
            stream.put("xhttpSettings", xhttpSettings)
        }
        val outbound = JSONObject().put("tag", "proxy").put("streamSettings", stream)
        // Scheme matching ignores case, like the link pattern, and an unknown scheme throws.
        when (uri.scheme.lowercase()) {
            "hysteria2", "hy2" -> {
                // Hysteria2 replaces the network and security set above and always uses TLS.
                // insecure=1 turns on allowInsecure, and auth is the user info before any ':'.
                stream
                    .put("network", "hysteria")
                    .put("security", "tls")
                    .put("tlsSettings", JSONObject()
                        .put("serverName", query[""] ?: uri.host)
                        .put("allowInsecure", query["insecure"] == "1")
                        .put("alpn", JSONArray().put("")))
                    .put("hysteriaSettings", JSONObject()
                        .put("version", 2)
                        .put("auth", uri.userInfo.substringBefore(':')))
                // uri.port is -1 when the link gives no port.
                outbound.put("protocol", "hysteria")
                    .put("settings", JSONObject().put("version", 2).put("address", uri.host).put("port", uri.port))
            }
            "vless" -> {
                // The user id is the percent-decoded user info before any ':'. encryption defaults
                // to none, and flow is added only when present.
                val user = JSONObject().put("", URLDecoder.decode(uri.userInfo.substringBefore(':'), "UTF-8"))
                    .put("encryption", query["encryption"] ?: "none")
                query["flow"]?.let { user.put("flow", it) }
                outbound.put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray().put(
                    JSONObject().put("address", uri.host).put("port", uri.port).put("users", JSONArray().put(user))
                )))
            }
            "trojan" -> {
                // The whole decoded user info is used as the password.
                outbound.put("protocol", "trojan").put("settings", JSONObject().put("servers", JSONArray().put(
                    JSONObject().put("address", uri.host).put("port", uri.port).put("password", uri.userInfo)
                )))
            }
            "ss" -> {
                // Shadowsocks user info is either method:password in clear or URL-safe Base64 of
                // it. The first split part becomes the method and the second the password.
                val decoded = if (uri.userInfo.contains(':')) uri.userInfo else String(Base64.decode(uri.userInfo, Base64.URL_SAFE))
                val credentials = decoded.split(*charArrayOf(), limit = 2)
                outbound.put("protocol", "shadowsocks").put("settings", JSONObject().put("servers", JSONArray().put(
                    JSONObject().put("address", uri.host).put("port", uri.port).put("method", credentials[0]).put("password", credentials[1])
                )))
            }
            "vmess" -> {
                // Vmess links carry Base64 JSON after the scheme instead of URI parts, so address,
                // port and ids are read from it. add and port are required, and getString and
                // getInt throw if they are absent.
                val item = JSONObject(String(Base64.decode(profile.raw.substringAfter("://"), Base64.DEFAULT)))
                outbound.put("protocol", "vmess").put("settings", JSONObject().put("vnext", JSONArray().put(
                    JSONObject().put("address", item.getString("add")).put("port", item.getInt("port"))
                        .put("users", JSONArray().put(JSONObject().put("", item.getString("")).put("alterId", item.optInt("")).put("security", item.optString("", "auto"))))
                )))
                // net from the vmess JSON overrides the query-derived network, and a non-blank tls
                // field switches the stream to TLS.
                stream.put("network", item.optString("net", "tcp"))
                if (item.optString("tls").isNotBlank()) stream.put("security", "tls").put("tlsSettings", JSONObject().put("serverName", item.optString("", item.optString("host"))))
            }
            else -> error("")
        }
        // The proxy outbound is listed first, followed by freedom and blackhole outbounds tagged
        // direct and block.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning")).put("inbounds", JSONArray().put(tun()))
            .put("outbounds", JSONArray()
                .put(outbound)
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .toString()
    }
}
