/*
 * Bytes used and allowed, with the period bounds kept as strings.
 */
package win.niin.sam.hysteria

data class SubscriptionInfo(
    val usedBytes: Long,
    val quotaBytes: Long,
    val periodStart: String,
    val periodEnd: String,
)
