/*
 * Plain function object that calls closeCoreLocked on the held TunnelService.
 */
package win.niin.sam.hysteria

internal class RefreshRunningCloseOldCore(
    private val receiver: TunnelService,
) : () -> Unit {
    override fun invoke(): Unit = receiver.closeCoreLocked()
}
