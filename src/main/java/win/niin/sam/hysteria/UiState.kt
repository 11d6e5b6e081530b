/*
 * Setters that each write one value into a Compose MutableState, replacing what was there; a null
 * argument clears the nullable ones, and Compose recomposes whatever reads that state.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.MutableState

internal fun setSelectingNodeId(state: MutableState<String?>, nodeId: String?) {
    state.value = nodeId
}

internal fun setNodeError(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun setSession(state: MutableState<ClientSession?>, session: ClientSession?) {
    state.value = session
}

internal fun setShowNodeSheet(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

internal fun setAccountNotice(state: MutableState<String?>, notice: String?) {
    state.value = notice
}
