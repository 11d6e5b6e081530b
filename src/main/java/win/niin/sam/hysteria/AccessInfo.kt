/*
 * Access decision: an allowed flag plus an optional reason string.
 */
package win.niin.sam.hysteria

data class AccessInfo(
    val allowed: Boolean,
    val reason: String? = null,
)
