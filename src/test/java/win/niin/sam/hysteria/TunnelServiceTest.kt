/*
 * Runs TunnelService through Robolectric's service controller against the stub server and the
 * libbox stub. The tests cover connecting, stopping, recovery of a core that stops by itself,
 * refusal without a plan, loss of access found by a refresh, and config refresh and node switching
 * while connected. The service reports through TunnelRuntime's shared status and error, which
 * resetRuntime clears before each test. await polls those values while draining the main looper.
 */
package win.niin.sam.hysteria

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun resetRuntime() {
        TunnelRuntime.status = TunnelStatus.STOPPED
        TunnelRuntime.error = null
    }

    private fun intent(action: String) =
        Intent(context, TunnelService::class.java).setAction(action)

    /**
     * Creates the service, delivers ACTION_START with start id 1, then waits until it connects or
     * records an error; callers check which of the two happened.
     */
    private fun connect(): TunnelService {
        val service = Robolectric
            .buildService(TunnelService::class.java, intent(TunnelService.ACTION_START))
            .create().startCommand(0, 1).get()
        await { TunnelRuntime.status == TunnelStatus.CONNECTED || TunnelRuntime.error != null }
        return service
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, running posted main-looper work between checks,
     * and fails the test on timeout.
     */
    private fun await(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun connectRecoversTheCoreAndDisconnects() {
        useHost(18081)
        signIn(context, "paid#1001", "paid-password")
        val service = connect()
        assertEquals(TunnelStatus.CONNECTED, TunnelRuntime.status)
        val first = service.box!!
        // The core stops by itself: a new one starts; a late call from the old core is stale.
        first.listener.onStopped()
        val second = service.box!!
        assertNotSame(first, second)
        first.listener.onStopped()
        assertSame(second, service.box)
        // Stops with start id 2; after that, onStopped from the current core must not start a new
        // one, so box stays null.
        service.onStartCommand(intent(TunnelService.ACTION_STOP), 0, 2)
        await { TunnelRuntime.status == TunnelStatus.STOPPED }
        second.listener.onStopped()
        assertNull(service.box)
    }

    @Test
    fun connectWithoutActivePlanIsRefused() {
        useHost()
        signIn(context, "demo#9178", "demo-password")
        connect()
        assertEquals("未挂载有效套餐，请前往 United Portal", TunnelRuntime.error)
        assertEquals(TunnelStatus.STOPPED, TunnelRuntime.status)
    }

    @Test
    fun accountRefreshWhileConnectedStopsATunnelThatLostAccess() {
        useHost(18081)
        val session = signIn(context, "paid#1001", "paid-password")
        // Replaces the stored account session with a token the server rejects, so the tunnel
        // starts from a session that has lost access.
        val lost = session.copy(accountSession = AccountSessionInfo("revoked", "2099-01-01T00:00:00Z"))
        SessionStore(context).commitRefreshedSession(session, lost)
        connect()
        // The first periodic refresh gets a 401, which marks the login required and stops the tunnel.
        await { TunnelRuntime.status == TunnelStatus.STOPPED }
        assertEquals(accessError(AccessInfo(false, "login_required")), TunnelRuntime.error)
    }

    @Test
    fun refreshAndSwitchWhileConnected() {
        useHost(18081)
        val signedIn = signIn(context, "paid#1001", "paid-password")
        val store = SessionStore(context)
        // An older config of the same node, so the refresh brings the running core a newer one.
        store.clear()
        // The stored config is version 2 with a different server, older than the server's current
        // version 3 for this node.
        val old = signedIn.connection.copy(server = "old.node.example:443", configVersion = 2)
        store.save(signedIn.copy(connection = old))
        val service = connect()
        TunnelService.refresh()
        await { store.load()!!.connection.configVersion == 3 }
        // The port range 17729:17749 in the running core's config shows that the core received the
        // refreshed config.
        assertTrue("17729:17749" in service.box!!.config)

        // switchNode gives null on success and something non-null on failure; a success stores the
        // new node.
        assertNull(runBlocking { TunnelService.switchNode("sg-edge") })
        assertEquals("sg-edge", store.load()!!.connection.nodeId)
        val running = service.box
        // A target whose config fails the core's check leaves the old core running.
        assertNotNull(runBlocking { TunnelService.switchNode("no-port") })
        assertSame(running, service.box)
        assertEquals("sg-edge", store.load()!!.connection.nodeId)
    }
}
