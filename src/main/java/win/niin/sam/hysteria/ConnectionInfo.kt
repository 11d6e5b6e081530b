/*
 * Immutable value holding one connection's server, auth, sni, version and nodeId.
 */
package win.niin.sam.hysteria

data class ConnectionInfo(
    val server: String,
    val auth: String,
    val sni: String,
    val configVersion: Int,
    val nodeId: String = "",
)
