/*
 * Holds status, traffic text and the last error as Compose state, so composables reading them
 * recompose on change. sessionChanges only increases, and HysteriaClientApp reloads the session
 * when it changes.
 */
package win.niin.sam.hysteria

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tunnel state the screen observes; TunnelService and SessionStore write it. */
object TunnelRuntime {
    var status by mutableStateOf(TunnelStatus.STOPPED)
    var download by mutableStateOf("—")
    var upload by mutableStateOf("—")
    var error by mutableStateOf<String?>(null)
    var sessionChanges by mutableIntStateOf(0)
        private set

    fun notifySessionChanged() {
        sessionChanges++
    }
}
