package win.niin.sam.hysteria

/**
 * Which core runs after a switch, the error that stopped it, and whether the old core was restarted.
 */
data class SwitchTransactionResult(
    val active: ActiveCore,
    val error: Throwable? = null,
    val restoreError: Throwable? = null,
    val restored: Boolean = false,
)
