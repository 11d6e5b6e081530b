/*
 * Runs the VPN: builds the TUN interface and runs a libbox BoxService with a config from
 * SingBoxConfig. Start, stop, revoke, node switches and refreshes all run on one single-threaded
 * worker and take lock, so tun, box, running, generation and stopping change one step at a time.
 * Switches and refreshes go through runSwitchTransaction, which fetches and checks the new
 * connection before touching the old core, and tries to restart the old core if the new one fails.
 * Status and errors are published to TunnelRuntime.
 */
package win.niin.sam.hysteria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class TunnelService : VpnService() {
    /**
     * Guards the core fields; onCoreStopped and refreshAccountProfile also take it.
     */
    private val lock = Any()

    // One worker runs connect, disconnect, switch and refresh in the order they were asked for.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val worker = Dispatchers.IO.limitedParallelism(1)

    // A failed refresh leaves the tunnel as it is.
    private val scope =
        CoroutineScope(SupervisorJob() + worker + CoroutineExceptionHandler { _, _ -> })
    /**
     * Owns the TUN descriptor; it is closed together with box in closeCoreLocked.
     */
    private var tun: ParcelFileDescriptor? = null
    internal var box: BoxService? = null
    private var running: ConnectionInfo? = null
    /**
     * Increases with each core start; a stop callback carrying an older number is ignored.
     */
    private var generation = 0L
    /**
     * Set by stopLocked so a core that ends during a deliberate stop is not restarted; connect
     * clears it.
     */
    private var stopping = false
    private var accountRefresh: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Lets the companion functions reach the live service; onDestroy clears it.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent that is not ACTION_STOP, including a null intent, connects.
        scope.launch { if (intent?.action == ACTION_STOP) stop() else connect() }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Revoking VPN permission stops the tunnel the same way a user stop does.
        scope.launch { stop() }
    }

    override fun onDestroy() {
        instance = null
        // Cancels queued work and the periodic account refresh.
        scope.cancel()
        super.onDestroy()
    }

    private fun connect(): Unit = synchronized(lock) {
        // A start while a core is running is ignored.
        if (box != null) return
        try {
            // A missing session or an access error becomes the error text through failLocked,
            // which also stops the service.
            val session = SessionStore(this).load() ?: error("需要重新登录")
            sessionAccessError(session)?.let { error(it) }
            TunnelRuntime.status = TunnelStatus.STARTING
            stopping = false
            // The config is checked before the TUN interface is created, so a bad config fails
            // without opening one.
            Libbox.checkConfig(SingBoxConfig.build(session.connection))
            startCoreLocked(session.connection)
            TunnelRuntime.error = null
            TunnelRuntime.status = TunnelStatus.CONNECTED
            val channel = NotificationChannel("tunnel", "VPN", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            val notification = Notification.Builder(this, "tunnel")
                .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("VPN 已连接").build()
            // The service goes to the foreground only after the core has started.
            startForeground(1, notification)
            // Runs on the same scope; stopLocked cancels it.
            accountRefresh = scope.launch {
                runPeriodicAccountRefresh(refresh = RefreshAccountProfileLoop(this@TunnelService))
            }
        } catch (error: Exception) {
            failLocked(error.message)
        }
    }

    private fun startCoreLocked(connection: ConnectionInfo) {
        if (box != null) return
        val fd = Builder()
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish() ?: error("VPN 未获授权")
        tun = fd
        // Captured so the stop callback reports which start it belongs to.
        val current = ++generation
        box = BoxService(SingBoxConfig.build(connection), fd.fd) { onCoreStopped(current) }
            .also { it.start() }
        running = connection
    }

    internal fun closeCoreLocked() {
        // Both fields are nulled, so a later start or close finds nothing left over.
        box?.close()
        box = null
        tun?.close()
        tun = null
    }

    private fun stop() = synchronized(lock) { stopLocked() }

    private fun stopLocked() {
        // Set first so a stop callback from the closing core does not trigger a restart.
        stopping = true
        accountRefresh?.cancel()
        closeCoreLocked()
        running = null
        TunnelRuntime.status = TunnelStatus.STOPPED
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun failLocked(message: String?) {
        stopLocked()
        // Set after stopLocked so the stopped status carries the message; a null message becomes
        // generic text.
        TunnelRuntime.error = message ?: "连接失败"
    }

    private fun onCoreStopped(callbackGeneration: Long): Unit = synchronized(lock) {
        val connected = TunnelRuntime.status == TunnelStatus.CONNECTED
        // For example, a core started as generation 3 stops while generation is 3 and status is
        // CONNECTED, so it restarts. Once a switch has started generation 4, the callback for 3 is
        // ignored.
        if (!shouldRecoverCore(stopping, connected, callbackGeneration, generation)) return
        closeCoreLocked()
        try {
            // Restarts the same running connection, or does nothing when none is recorded.
            startCoreLocked(running ?: return)
        } catch (error: Exception) {
            failLocked(error.message)
        }
    }

    private fun <T> transaction(
        fetch: suspend (CoroutineScope) -> T,
        connection: (T) -> ConnectionInfo,
        stopOld: () -> Unit,
        commit: (T) -> Unit,
        closeTarget: () -> Unit,
    ): String? = synchronized(lock) {
        // With no running core, the error text goes back to the caller.
        val old = running ?: return "VPN 未连接"
        var target: ConnectionInfo? = null
        // When the connection is unchanged, stopOld is skipped and startCoreLocked returns at once
        // because box is still set, so the running core stays.
        val result = runSwitchTransaction(
            fetchTarget = { runBlocking { fetch(this) }.also { target = connection(it) } },
            checkTarget = { Libbox.checkConfig(SingBoxConfig.build(connection(it))) },
            // An unchanged connection keeps the running core.
            stopOld = { if (target != old) stopOld() },
            startTarget = { startCoreLocked(connection(it)) },
            commitTarget = commit,
            closeTarget = closeTarget,
            restartOld = { startCoreLocked(old) },
        )
        // NONE means both the new core and the restart failed, so the service stops and publishes
        // the error.
        if (result.active == ActiveCore.NONE) failLocked(result.error?.message)
        // Returns error text, or null on success; refreshRunning ignores the result.
        result.error?.let { it.message ?: "切换线路失败" }
    }

    /**
     * A switch keeps the stored account and commits only the chosen connection.
     */
    private fun switchTo(nodeId: String): String? {
        val store = SessionStore(this)
        val old = store.load() ?: return "需要重新登录"
        return transaction(
            NodeConfigFetch(old, nodeId), { it }, SwitchCloseOldCore(this),
            { store.commitSelectedConnection(old, it) }, SwitchCloseTargetCore(this),
        )
    }

    private fun refreshRunning() {
        val store = SessionStore(this)
        val old = store.load() ?: return
        transaction(
            // Only a new connection replaces the running core; the refreshed account is committed anyway.
            RefreshRunningCandidate(old), { if (hasNewConnection(old, it)) it.connection else old.connection },
            RefreshRunningCloseOldCore(this),
            { store.commitRefreshedSession(old, it) }, RefreshRunningCloseTargetCore(this),
        )
    }

    /** A session that has lost access stops the tunnel. */
    suspend fun refreshAccountProfile() {
        val session = AccountProfileRefresher.refresh(SessionStore(this))?.session ?: return
        // A session that still has access leaves the tunnel running.
        val message = sessionAccessError(session) ?: return
        synchronized(lock) { failLocked(message) }
    }

    companion object {
        internal const val ACTION_START = "win.niin.sam.hysteria.START"
        internal const val ACTION_STOP = "win.niin.sam.hysteria.STOP"

        @Volatile
        private var instance: TunnelService? = null

        fun start(context: Context) {
            context.startService(Intent(context, TunnelService::class.java).setAction(ACTION_START))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, TunnelService::class.java).setAction(ACTION_STOP))
        }

        fun refresh() {
            // Does nothing when no service instance exists.
            instance?.run { scope.launch { refreshRunning() } }
        }

        suspend fun switchNode(nodeId: String): String? {
            val service = instance ?: return "VPN 未连接"
            // Runs on the worker so the switch is queued behind other commands; an exception
            // becomes error text.
            return withContext(service.worker) {
                runCatching { service.switchTo(nodeId) }.getOrElse { it.message ?: "切换线路失败" }
            }
        }
    }
}

/**
 * Recover only when not stopping, still connected, and the callback's generation matches the
 * current one. The default values of 0 always match.
 */
internal fun shouldRecoverCore(
    stopping: Boolean,
    connected: Boolean,
    callbackGeneration: Long = 0L,
    currentGeneration: Long = 0L,
): Boolean =
    !stopping && connected && callbackGeneration == currentGeneration

// Switches to the target core; on failure after the old core is stopped, closes the target
// and tries to restart the old core.
internal fun <T> runSwitchTransaction(
    fetchTarget: () -> T,
    checkTarget: (T) -> Unit,
    stopOld: () -> Unit,
    startTarget: (T) -> Unit,
    commitTarget: (T) -> Unit,
    closeTarget: () -> Unit,
    restartOld: () -> Unit,
): SwitchTransactionResult {
    // Fetch and check run before anything is stopped.
    val target = runCatching {
        fetchTarget().also { checkTarget(it) }
    }.getOrElse {
        // A fetch or check failure returns before stopOld, so the old core keeps running.
        return SwitchTransactionResult(ActiveCore.OLD, it)
    }
    try {
        stopOld()
        startTarget(target)
        // Commits only after the new core starts; a commit failure still rolls back.
        commitTarget(target)
        return SwitchTransactionResult(ActiveCore.TARGET)
    } catch (sourceError: Throwable) {
        // A failure while closing the target is ignored so the restart is still tried.
        runCatching(closeTarget)
        return try {
            restartOld()
            SwitchTransactionResult(ActiveCore.OLD, sourceError, restored = true)
        } catch (restoreError: Throwable) {
            // Carries both errors; NONE tells the caller that no core is running.
            SwitchTransactionResult(ActiveCore.NONE, sourceError, restoreError, true)
        }
    }
}
