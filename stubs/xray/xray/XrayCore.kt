// Stand-in for the Xray core, which can't be had here: it checks the config and the TUN fd and holds the config as running; no traffic is routed.
package xray

import org.json.JSONObject

object XrayCore {
    /** The config the core runs, null while stopped. */
    @Volatile var config: String? = null
        private set

    @Synchronized
    fun start(config: String, tunFd: Int) {
        val json = runCatching { JSONObject(config) }.getOrNull()
        val valid = json != null && (json.optJSONArray("inbounds")?.length() ?: 0) > 0 && (json.optJSONArray("outbounds")?.length() ?: 0) > 0
        require(valid) { "Ядро Xray отклонило конфигурацию" }
        require(tunFd >= 0) { "Ядро Xray не получило VPN-интерфейс" }
        this.config = config
    }

    @Synchronized
    fun stop() { config = null }
}
