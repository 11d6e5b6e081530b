package win.niin.sam.hysteria

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes and commits the stored session while the tunnel is stopped.
 */
internal suspend fun refreshStoppedSession(store: SessionStore): ClientSession =
    withContext(Dispatchers.IO) { RefreshSessionCheck(store)(this) }
