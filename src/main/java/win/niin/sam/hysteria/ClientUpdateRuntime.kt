/*
 * Shares update state between background callers and the Compose UI. The atomic flag is set at
 * once on the calling thread, while the observable fields are written only inside posts to the
 * main looper. Once set, the flag is never cleared here, so later notices are forced mandatory and
 * cannot be dismissed.
 */
package win.niin.sam.hysteria

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicBoolean

object ClientUpdateRuntime {
    private val requiredFlag = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    var required by mutableStateOf(false)
        private set
    var notice by mutableStateOf<ClientUpdateNotice?>(null)
        private set

    fun publish(candidate: ClientUpdateNotice) {
        if (candidate.mandatory) requiredFlag.set(true)
        // The flag is read inside the post, so a requirement raised by an earlier call also marks
        // this candidate mandatory.
        main.post {
            required = requiredFlag.get()
            notice = if (required) candidate.copy(mandatory = true) else candidate
        }
    }

    fun requireUpdate() {
        requiredFlag.set(true)
        main.post {
            required = true
            notice = (notice ?: ClientUpdateNotice(
                version = "新版本",
                notes = UPDATE_REQUIRED_MESSAGE,
                downloadUrl = OFFICIAL_DOWNLOAD_URL,
                mandatory = true,
            )).copy(mandatory = true)
        }
    }

    fun dismissOptional() {
        main.post {
            if (!requiredFlag.get() && notice?.mandatory != true) notice = null
        }
    }

    fun isRequired(): Boolean = requiredFlag.get()
}
