/*
 * Session after a refresh, and whether it differs from the one loaded before.
 */
package win.niin.sam.hysteria

data class AccountRefreshResult(
    val session: ClientSession,
    val changed: Boolean,
)
