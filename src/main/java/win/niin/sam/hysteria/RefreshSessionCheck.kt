/*
 * Suspend function object that ignores its scope, loads the stored session, refreshes it through
 * ControlApi and commits the old and new pair to the store.
 */
package win.niin.sam.hysteria

import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope

internal class RefreshSessionCheck(
    private val store: SessionStore,
) : suspend (CoroutineScope) -> ClientSession {
    override suspend fun invoke(scope: CoroutineScope): ClientSession {
        // With no stored session the call fails at once with IllegalStateException, before any
        // network request.
        val old = store.load() ?: throw IllegalStateException("需要重新登录")
        val refreshed = ControlApi.refresh(old)
        // The config check runs only when the connection changed and comes before the commit, so a
        // failure there leaves the store untouched.
        if (refreshed.connection != old.connection) {
            Libbox.checkConfig(SingBoxConfig.build(refreshed.connection))
        }
        return try {
            store.commitRefreshedSession(old, refreshed)
        } catch (error: Exception) {
            // A session that already reports an access error is returned as is instead of failing.
            sessionAccessError(refreshed)?.let { refreshed } ?: throw error
        }
    }
}
