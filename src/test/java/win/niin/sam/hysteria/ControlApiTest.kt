/*
 * Calls ControlApi and AccountProfileRefresher directly against the stub control server that
 * useHost selects, checking first login, re-login by device id, account refresh, config refresh,
 * node configs and the update-required path. The expected node ids, access reasons and configs are
 * what that server returns for demo#9178.
 */
package win.niin.sam.hysteria

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ControlApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance per test, so each test registers a fresh pending device, and the
     * connections must carry that device's auth.
     */
    private val device = newPendingDevice()

    @Before
    fun setUp() = useHost()

    private fun login() = runBlocking { ControlApi.login("demo#9178", "demo-password", device) }

    @Test
    fun firstLoginRegistersTheDeviceAndKeepsItsAuth() {
        val session = login()
        assertEquals("demo#9178", session.account.identity)
        assertEquals(device.auth, session.connection.auth)
        assertEquals("my-prem", session.selectedNodeId)
        assertEquals(AccessInfo(false, "plan_inactive"), session.access)
        assertThrows(AuthorizationException::class.java) {
            runBlocking { ControlApi.login("demo#9178", "wrong-password", newPendingDevice()) }
        }
    }

    @Test
    fun loginAgainNeedsTheRegisteredDevice() {
        val session = login()
        // Re-login by device id must give a new account session yet the same connection; an id
        // that was never registered is refused.
        val again = runBlocking { ControlApi.login(session, device.id, "demo-password") }
        assertNotEquals(session.accountSession, again.accountSession)
        assertEquals(session.connection, again.connection)
        assertThrows(AuthorizationException::class.java) {
            runBlocking { ControlApi.login(session, "unknown-device", "demo-password") }
        }
    }

    @Test
    fun accountRefreshSavesTheProfileAndA401MarksLoginRequired() = runBlocking {
        val store = SessionStore(context)
        val saved = signIn(context, "demo#9178", "demo-password")
        store.clear()
        // The store now holds a copy whose usedBytes is 5, so the refresh reports a change and
        // writes back the server's subscription.
        store.save(saved.copy(subscription = saved.subscription.copy(usedBytes = 5)))
        val refreshed = AccountProfileRefresher.refresh(store)!!
        assertTrue(refreshed.changed)
        assertEquals(saved.subscription, store.load()!!.subscription)

        store.clear()
        // An expired account session gets a 401, which the refresher records as access
        // login_required in the store.
        store.save(saved.copy(accountSession = AccountSessionInfo("expired", "2000-01-01T00:00:00Z")))
        AccountProfileRefresher.refresh(store)
        assertEquals(AccessInfo(false, "login_required"), store.load()!!.access)
    }

    @Test
    fun refreshTakesANewerConfigOfTheSameNode() {
        val session = login()
        // configVersion 2 with no known node configs must make refresh fetch the node's current
        // config, ending on the connection that login gave.
        val stale = session.copy(
            connection = session.connection.copy(configVersion = 2),
            knownNodeConfigs = emptyMap(),
        )
        val refreshed = runBlocking { ControlApi.refresh(stale) }
        assertEquals(session.connection, refreshed.connection)
    }

    @Test
    fun nodeConfigKeepsTheLocalAuthAndRefusesAnUnavailableNode() {
        val session = login()
        val connection = runBlocking { ControlApi.nodeConfig(session, "sg-edge") }
        assertEquals(ConnectionInfo("sg.node.example:443", device.auth, "sg.node.example", 1, "sg-edge"), connection)
        assertThrows(NodeUnavailableException::class.java) {
            runBlocking { ControlApi.nodeConfig(session, "jp-down") }
        }
    }

    @Test
    fun outdatedClientIsToldToUpdate() {
        useHost(18082)
        assertThrows(UpdateRequiredException::class.java) { login() }
        // Drains the main looper so the update notice is published before ClientUpdateRuntime is
        // checked.
        ShadowLooper.idleMainLooper()
        assertTrue(ClientUpdateRuntime.required)
        assertEquals(OFFICIAL_DOWNLOAD_URL, ClientUpdateRuntime.notice!!.downloadUrl)
    }
}
