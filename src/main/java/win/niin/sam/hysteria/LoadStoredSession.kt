/*
 * Loads the stored session, returning any thrown exception as a failed Result.
 */
package win.niin.sam.hysteria

internal suspend fun loadStoredSession(store: SessionStore): Result<ClientSession?> =
    runCatching { store.load() }
