/*
 * Account name and tag; displayName separates them with a space, while identity joins them
 * directly.
 */
package win.niin.sam.hysteria

data class AccountInfo(
    val name: String,
    val tag: String,
    val expiresAt: String? = null,
) {
    val displayName: String get() = "$name #$tag"
    val identity: String get() = "$name#$tag"
}
