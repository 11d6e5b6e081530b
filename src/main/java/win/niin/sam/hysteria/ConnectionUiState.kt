/*
 * Display state for the connection screen, with labels derived from the tunnel status.
 */
package win.niin.sam.hysteria

data class ConnectionUiState(
    val status: TunnelStatus = TunnelStatus.STOPPED,
    val download: String = "—",
    val upload: String = "—",
) {
    val connected: Boolean get() = status == TunnelStatus.CONNECTED
    /**
     * Exhaustive when: a new TunnelStatus value fails compilation until it gets a label here and
     * in action.
     */
    val statusText: String
        get() = when (status) {
            TunnelStatus.STOPPED -> "未连接"
            TunnelStatus.STARTING -> "连接中"
            TunnelStatus.CONNECTED -> "已连接"
        }
    val action: String
        get() = when (status) {
            TunnelStatus.STOPPED -> "连接"
            TunnelStatus.STARTING -> "稍候"
            TunnelStatus.CONNECTED -> "断开"
        }
}
