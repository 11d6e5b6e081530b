package win.niin.sam.hysteria

import android.content.Context
import kotlinx.coroutines.runBlocking
import win.niin.sam.hysteria.stubs.AndroidKeyStoreStub

/** Registers the key store stand-in and points the control API at the stub server on [port]. */
internal fun useHost(port: Int = 18080) {
    AndroidKeyStoreStub.install()
    System.setProperty("sam.control_api_url", "http://127.0.0.1:$port")
}

/** Logs in a new device as the app's login() does and stores the session. */
internal fun signIn(context: Context, identity: String, password: String): ClientSession = runBlocking {
    val store = SessionStore(context)
    val device = store.pendingDevice()
    store.save(ControlApi.login(identity, password, device), device.id)
}
