// Stand-in for sing-box's libbox: it checks configs as the core would but carries no traffic.
package io.nekohasekai.libbox

/** Called by a core that stopped by itself. */
fun interface StopListener {
    fun onStopped()
}

/** A core running [config] on the TUN descriptor [tunFd]. */
class BoxService(val config: String, val tunFd: Int, val listener: StopListener) {
    fun start() = Libbox.checkConfig(config)

    fun close() {
    }
}
