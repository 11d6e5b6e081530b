/*
 * Decides how a fetched profile result replaces the current session, and runs a refresh loop every
 * ACCOUNT_REFRESH_INTERVAL_MILLIS. Update-required and cancellation errors escape both functions;
 * other failures are absorbed.
 */
package win.niin.sam.hysteria

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

const val ACCOUNT_REFRESH_INTERVAL_MILLIS: Long = 60_000

fun selectAccountProfileRefresh(
    current: ClientSession,
    candidate: Result<ClientSession>,
): ClientSession {
    candidate.exceptionOrNull()?.let { error ->
        if (error is UpdateRequiredException || error is CancellationException) throw error
        // An authorization failure keeps the session but marks access denied with reason
        // login_required.
        if (error is AuthorizationException) {
            return current.copy(
                access = AccessInfo(allowed = false, reason = "login_required"),
            )
        }
        return current
    }
    return candidate.getOrThrow()
}

suspend fun runPeriodicAccountRefresh(
    initialDelayMillis: Long = 0L,
    wait: suspend (Long) -> Unit = { delay(it) },
    onFailure: (Exception) -> Unit = {},
    refresh: suspend () -> Unit,
) {
    require(initialDelayMillis >= 0L)
    if (initialDelayMillis > 0L) wait(initialDelayMillis)
    while (true) {
        try {
            refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: UpdateRequiredException) {
            throw error
        } catch (error: Exception) {
            onFailure(error)
        }
        // Waits after every attempt, whether it succeeded or not. With initialDelayMillis 5000,
        // refreshes start at about 5s, 65s and 125s, plus the time each refresh takes.
        wait(ACCOUNT_REFRESH_INTERVAL_MILLIS)
    }
}
