/*
 * Pairs an id with an auth string as an immutable value with data-class equality.
 */
package win.niin.sam.hysteria

data class PendingDevice(
    val id: String,
    val auth: String,
)
