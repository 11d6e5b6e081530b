/*
 * Suspend function object that ignores its scope and returns ControlApi.refresh applied to the
 * held session.
 */
package win.niin.sam.hysteria

import kotlinx.coroutines.CoroutineScope

internal class RefreshRunningCandidate(
    private val session: ClientSession,
) : suspend (CoroutineScope) -> ClientSession {
    override suspend fun invoke(scope: CoroutineScope): ClientSession = ControlApi.refresh(session)
}
