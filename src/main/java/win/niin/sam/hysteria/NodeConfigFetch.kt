/*
 * Suspend function object that ignores its scope and returns ControlApi.nodeConfig for the held
 * session and nodeId.
 */
package win.niin.sam.hysteria

import kotlinx.coroutines.CoroutineScope

internal class NodeConfigFetch(
    private val old: ClientSession,
    private val nodeId: String,
) : suspend (CoroutineScope) -> ConnectionInfo {
    override suspend fun invoke(scope: CoroutineScope): ConnectionInfo = ControlApi.nodeConfig(old, nodeId)
}
