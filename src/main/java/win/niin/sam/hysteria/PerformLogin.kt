/*
 * Signs in with a password. It loads the stored session on the IO dispatcher, then either finishes
 * a claimed migration for an existing account session or logs in through the control API with the
 * pending device and commits that login. On success it clears the account notice, publishes the
 * updated session and reports null. Any failure except cancellation is reported as a message
 * instead.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 已认领的账户迁移优先于普通登录。 */
suspend fun performLogin(
    password: String,
    store: SessionStore,
    onResult: (String?) -> Unit,
    accountNoticeState: MutableState<String?>,
    sessionState: MutableState<ClientSession?>,
) {
    try {
        val current = withContext(Dispatchers.IO) { loadCurrentSession(store) }
            ?: error("需要重新登录")
        val migration = current.migration
        val updated = if (
            current.accountSession != null &&
            migration?.claimed == true
        ) {
            store.update(commitUpdate(store, password))
        } else {
            val device = withContext(Dispatchers.IO) { loadPendingDeviceForCommit(store) }
            val loginSession = ControlApi.login(current.account.identity, password, device)
            withContext(Dispatchers.IO) {
                commitCandidateLogin(store, current, loginSession, device)
            }
        }
        setAccountNotice(accountNoticeState, null)
        setSession(sessionState, updated)
        onResult(null)
    } catch (cause: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than being shown as a login
        // error.
        if (cause is CancellationException) throw cause
        onResult(cause.message ?: "登录失败，请重试")
    }
}
