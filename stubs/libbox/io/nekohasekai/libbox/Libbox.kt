// Stand-in for sing-box's libbox: it checks configs as the core would but carries no traffic.
package io.nekohasekai.libbox

import org.json.JSONObject

object Libbox {
    @JvmStatic
    fun setLocale(locale: String) {
    }

    @JvmStatic
    fun setup(options: SetupOptions) {
    }

    /** Throws when the core could not run the config. */
    @JvmStatic
    fun checkConfig(config: String) {
        val outbound = JSONObject(config).optJSONArray("outbounds")?.optJSONObject(0)
            ?: throw Exception("missing outbound")
        when {
            outbound.optString("server").isEmpty() -> "missing server address"
            !outbound.has("server_port") && !outbound.has("server_ports") -> "missing server port"
            outbound.optString("password").isEmpty() -> "missing password"
            outbound.optJSONObject("tls")?.optString("server_name").isNullOrEmpty() ->
                "missing TLS server name"
            else -> null
        }?.let { throw Exception("outbound[0]: $it") }
    }
}
