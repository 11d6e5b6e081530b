/*
 * A token paired with its expiry timestamp string.
 */
package win.niin.sam.hysteria

data class AccountSessionInfo(
    val token: String,
    val expiresAt: String,
)
