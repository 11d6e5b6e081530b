/*
 * Three states a tunnel reports: stopped, starting or connected.
 */
package win.niin.sam.hysteria

enum class TunnelStatus {
    STOPPED,
    STARTING,
    CONNECTED,
}
