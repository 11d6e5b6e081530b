/*
 * Immutable record pairing a config version with a node's server and sni.
 */
package win.niin.sam.hysteria

data class KnownNodeConfig(
    val configVersion: Int,
    val server: String,
    val sni: String,
)
