/*
 * Turns a ConnectionInfo into a sing-box JSON config string with one TUN inbound and one Hysteria2
 * outbound, and routes everything to that outbound; TunnelService checks and runs this string.
 */
package win.niin.sam.hysteria

import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfig {
    /** 全局代理: all traffic from the TUN goes through the Hysteria2 outbound. */
    fun build(connection: ConnectionInfo): String {
        // "host:port" or "host:first-last"; a server without a port gets none.
        val ports = connection.server.substringAfterLast(':', "")
        val outbound = JSONObject()
            .put("type", "hysteria2")
            .put("tag", "proxy")
            .put("server", connection.server.substringBeforeLast(':'))
            .put("password", connection.auth)
            .put("tls", JSONObject().put("enabled", true).put("server_name", connection.sni))
        // For example, "host:20000-30000" gives server_ports ["20000:30000"], "host:443" gives
        // server_port 443, and a non-numeric port is left out.
        if ('-' in ports) {
            outbound.put("server_ports", JSONArray().put(ports.replace('-', ':')))
        } else {
            ports.toIntOrNull()?.let { outbound.put("server_port", it) }
        }
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30"))
            .put("auto_route", true)
            .put("stack", "mixed")
        return JSONObject()
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(outbound))
            .put("route", JSONObject().put("final", "proxy").put("auto_detect_interface", true))
            .toString()
    }
}
