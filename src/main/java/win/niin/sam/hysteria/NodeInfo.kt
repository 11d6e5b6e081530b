/*
 * Holds one node's display and usage data; the init block throws IllegalArgumentException for any
 * out-of-range field, and canSelect requires both selectable and available.
 */
package win.niin.sam.hysteria

data class NodeInfo(
    val nodeId: String,
    val displayName: String,
    val lineDescription: String,
    val accentToken: String,
    val usageMultiplierTenths: Int,
    val isDefault: Boolean,
    val selectable: Boolean,
    val available: Boolean,
    val status: String,
    val unavailableReason: String?,
) {
    init {
        // Ids are 1 to 64 lowercase letters, digits, underscores or hyphens, so "a" passes and
        // "-a" fails.
        require(nodeId.matches(Regex("^[a-z0-9][a-z0-9_-]{0,63}$"))) { "invalid node" }
        require(displayName.isNotBlank() && displayName.length <= 64) { "invalid node name" }
        require(lineDescription.length <= 128) { "invalid line description" }
        require(accentToken in setOf("gold", "blue", "orange")) { "invalid node accent" }
        require(usageMultiplierTenths in 1..1000) { "invalid usage multiplier" }
    }

    val canSelect: Boolean get() = selectable && available
}
