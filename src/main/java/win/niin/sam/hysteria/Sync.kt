/*
 * Refreshes the session through refreshStoppedSession; on success it clears the account notice,
 * publishes the session and reports null, otherwise reports the error message.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sync(
    onResult: (String?) -> Unit,
    store: SessionStore,
    accountNotice: MutableState<String?>,
    session: MutableState<ClientSession?>,
) {
    try {
        val current = refreshStoppedSession(store)
        accountNotice.value = null
        session.value = current
        onResult(null)
    } catch (error: Exception) {
        // Cancellation propagates instead of being shown as a sync failure.
        if (error is CancellationException) throw error
        onResult(error.message ?: "同步失败，请重试")
    }
}
