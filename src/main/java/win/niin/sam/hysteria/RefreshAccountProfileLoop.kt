/*
 * Suspend function object whose every run calls refreshAccountProfile on the held service.
 */
package win.niin.sam.hysteria

internal class RefreshAccountProfileLoop(
    private val service: TunnelService,
) : suspend () -> Unit {
    override suspend fun invoke() {
        service.refreshAccountProfile()
    }
}
