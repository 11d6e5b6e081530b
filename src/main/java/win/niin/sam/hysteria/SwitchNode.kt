/*
 * Switches the active node. It marks the node as selecting, clears the old error, fetches the
 * node's config for the stored session, builds and checks the sing-box config, and then commits
 * the connection. Only after the commit does it publish the session and close the sheet. Failures
 * other than cancellation become a node error and leave the sheet open.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.MutableState
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 只有校验并提交完整连接事实后，才关闭节点面板。 */
suspend fun switchNode(
    node: NodeInfo,
    selectingNodeIdState: MutableState<String?>,
    nodeErrorState: MutableState<String?>,
    store: SessionStore,
    sessionState: MutableState<ClientSession?>,
    showNodeSheetState: MutableState<Boolean>,
) {
    setSelectingNodeId(selectingNodeIdState, node.nodeId)
    setNodeError(nodeErrorState, null)
    try {
        try {
            val expected = withContext(Dispatchers.IO) { loadExpectedSession(store) }
                ?: error("需要重新登录")
            val connection = ControlApi.nodeConfig(expected, node.nodeId)
            // If checkConfig throws, the commit below is skipped and the error goes to the node
            // error state.
            Libbox.checkConfig(SingBoxConfig.build(connection))
            val updated = withContext(Dispatchers.IO) {
                commitConnection(store, expected, connection)
            }
            setSession(sessionState, updated)
            setShowNodeSheet(showNodeSheetState, false)
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            setNodeError(nodeErrorState, cause.message ?: "切换线路失败")
        }
    } finally {
        // This runs on success, failure and cancellation alike, so the selecting marker is always
        // cleared.
        setSelectingNodeId(selectingNodeIdState, null)
    }
}
