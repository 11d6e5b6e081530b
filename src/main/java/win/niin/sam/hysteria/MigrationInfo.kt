/*
 * Immutable pair of flags: whether claimed and whether auto-claim is possible.
 */
package win.niin.sam.hysteria

data class MigrationInfo(val claimed: Boolean, val canAutoClaim: Boolean)
