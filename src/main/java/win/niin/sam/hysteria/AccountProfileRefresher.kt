/*
 * Refreshes the stored session from the account profile endpoint on the IO dispatcher, with only
 * one refresh running at a time. It loads the current session and merges the fetched profile
 * through selectAccountProfileRefresh. It commits only when the result differs, and reports
 * whether the returned session changed. If the commit throws, selectRefreshedSession decides the
 * outcome using the store state reloaded at that moment.
 */
package win.niin.sam.hysteria

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AccountProfileRefresher {
    // Guards against overlapping refreshes; a second caller gets null while one is running.
    private val inFlight = AtomicBoolean(false)

    suspend fun refresh(store: SessionStore): AccountRefreshResult? =
        withContext(Dispatchers.IO) {
            // Returns before the try, so the finally does not clear a flag that belongs to the
            // refresh already running.
            if (!inFlight.compareAndSet(false, true)) return@withContext null
            try {
                val current = store.load() ?: return@withContext null
                val refreshed = selectAccountProfileRefresh(
                    current = current,
                    candidate = runCatching { ControlApi.accountProfile(current) },
                )
                if (refreshed == current) return@withContext AccountRefreshResult(current, false)
                val committed = try {
                    store.commitRefreshedSession(expected = current, target = refreshed)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    selectRefreshedSession(
                        current = current,
                        candidate = Result.success(refreshed),
                        latest = store.load(),
                    )
                }
                AccountRefreshResult(committed, committed != current)
            } finally {
                inFlight.set(false)
            }
        }
}
