/*
 * Signs in by reading the pending device and saving the returned session on the IO dispatcher,
 * then publishing it to Compose state and reporting null, or an error message, to onResult.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun login(
    identity: String,
    password: String,
    onResult: (String?) -> Unit,
    store: SessionStore,
    accountNotice: MutableState<String?>,
    session: MutableState<ClientSession?>,
) {
    try {
        val device = withContext(Dispatchers.IO) { store.pendingDevice() }
        val candidate = ControlApi.login(identity, password, device)
        val saved = withContext(Dispatchers.IO) { store.save(candidate, device.id) }
        // Shared state changes only after save succeeds, so a failure leaves notice and session
        // untouched.
        accountNotice.value = null
        session.value = saved
        onResult(null)
    } catch (error: Exception) {
        // Rethrown so coroutine cancellation is never reported as a login error.
        if (error is CancellationException) throw error
        onResult(error.message ?: "登录失败，请重试")
    }
}
