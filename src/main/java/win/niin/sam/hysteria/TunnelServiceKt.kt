package win.niin.sam.hysteria

/**
 * Recover only when not stopping, still connected, and the callback's generation matches the
 * current one. The default values of 0 always match.
 */
internal fun shouldRecoverCore(
    stopping: Boolean,
    connected: Boolean,
    callbackGeneration: Long = 0L,
    currentGeneration: Long = 0L,
): Boolean =
    !stopping && connected && callbackGeneration == currentGeneration

// Switches to the target core; on failure after the old core is stopped, closes the target
// and tries to restart the old core.
internal fun <T> runSwitchTransaction(
    fetchTarget: () -> T,
    checkTarget: (T) -> Unit,
    stopOld: () -> Unit,
    startTarget: (T) -> Unit,
    commitTarget: (T) -> Unit,
    closeTarget: () -> Unit,
    restartOld: () -> Unit,
): SwitchTransactionResult {
    val target = runCatching {
        fetchTarget().also { checkTarget(it) }
    }.getOrElse {
        // A fetch or check failure returns before stopOld, so the old core keeps running.
        return SwitchTransactionResult(ActiveCore.OLD, it)
    }
    try {
        stopOld()
        startTarget(target)
        commitTarget(target)
        return SwitchTransactionResult(ActiveCore.TARGET)
    } catch (sourceError: Throwable) {
        runCatching(closeTarget)
        return try {
            restartOld()
            SwitchTransactionResult(ActiveCore.OLD, sourceError, restored = true)
        } catch (restoreError: Throwable) {
            SwitchTransactionResult(ActiveCore.NONE, sourceError, restoreError, true)
        }
    }
}
