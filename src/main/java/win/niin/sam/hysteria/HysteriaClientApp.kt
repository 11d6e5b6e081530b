/*
 * Holds the app state and connects HomeScreen to it: the stored session from SessionStore, the
 * node list, error text, the auto-connect flag in the "settings" preferences, and the tunnel
 * through TunnelService and TunnelRuntime. Three LaunchedEffects reload the stored session,
 * auto-connect once on entry, and fetch the node list. Login, account creation, sync and node
 * switches run in the composition's coroutine scope, so that work is cancelled when the composable
 * leaves.
 */
package win.niin.sam.hysteria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Joins HomeScreen to the stored session, the control API, the tunnel and the update notice. */
@Composable
fun HysteriaClientApp(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered so that one store and one preferences object survive recomposition.
    val store = remember { SessionStore(context) }
    val settings = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf<ClientSession?>(null) }
    val accountNotice = remember { mutableStateOf<String?>(null) }
    val selectingNodeId = remember { mutableStateOf<String?>(null) }
    val nodeError = remember { mutableStateOf<String?>(null) }
    val showNodeSheet = remember { mutableStateOf(false) }
    var nodes by remember { mutableStateOf(emptyList<NodeInfo>()) }
    var errorKind by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableIntStateOf(0) }
    // The initial value is read from preferences, and onToggleAutoConnect writes each change back.
    var autoConnect by remember { mutableStateOf(settings.getBoolean("auto_connect", false)) }
    val tip = remember { store.tipForLaunch() }
    // Clears errorKind, so a login or sync message is never treated as a load error; passing null
    // clears the message.
    val onResult: (String?) -> Unit = { errorKind = null; errorMessage = it }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The tunnel starts only if the user granted VPN consent.
        if (it.resultCode == Activity.RESULT_OK) TunnelService.start(context)
    }
    // VpnService.prepare returns null when consent is already granted, so the service starts
    // directly; otherwise the consent screen is shown first.
    val connect = { VpnService.prepare(context)?.let { consent.launch(it) } ?: TunnelService.start(context) }

    // Loaded again on every saved change, on "重试" and once an update is required.
    LaunchedEffect(TunnelRuntime.sessionChanges, reloads, ClientUpdateRuntime.required) {
        // Success clears only an earlier load error; a failure sets errorKind "load", so
        // HomeScreen offers a retry.
        withContext(Dispatchers.IO) { loadStoredSession(store) }.onSuccess {
            session.value = it
            // Recomputed on each load so the notice follows the update-required flag.
            accountNotice.value = accountAccessNotice(it, ClientUpdateRuntime.required)
            if (errorKind == "load") onResult(null)
        }.onFailure {
            errorKind = "load"
            errorMessage = it.message
        }
    }
    LaunchedEffect(Unit) {
        // Runs once on entry, and does nothing when auto-connect is off or the tunnel is already
        // running or starting.
        if (!autoConnect || TunnelRuntime.status != TunnelStatus.STOPPED) return@LaunchedEffect
        // Connects only a session for which sessionAccessError reports nothing.
        withContext(Dispatchers.IO) { loadStoredSession(store) }.getOrNull()
            ?.takeIf { sessionAccessError(it) == null }
            ?.let { connect() }
    }
    // The list also names the current node, so it is fetched for each session and when the sheet opens.
    LaunchedEffect(session.value, showNodeSheet.value) {
        val current = session.value ?: return@LaunchedEffect
        try {
            // An IOException becomes the sheet's error, and the previous list stays.
            nodes = ControlApi.nodes(current)
        } catch (error: IOException) {
            nodeError.value = error.message
        }
    }

    // The screen's error falls back to the tunnel's error, and closing it clears both.
    HomeScreen(
        session = session.value,
        state = ConnectionUiState(TunnelRuntime.status, TunnelRuntime.download, TunnelRuntime.upload),
        errorKind = errorKind,
        errorMessage = errorMessage ?: TunnelRuntime.error,
        onRetry = { reloads++ },
        onLoginResult = { identity, password ->
            scope.launch {
                // A non-null identity comes from the login form; null means a re-login of the
                // current session with only the password.
                if (identity != null) {
                    login(identity, password, onResult, store, accountNotice, session)
                } else {
                    performLogin(password, store, onResult, accountNotice, session)
                }
            }
        },
        onClearError = {
            onResult(null)
            TunnelRuntime.error = null
        },
        nodeInfo = nodes.find { it.nodeId == session.value?.connection?.nodeId },
        autoConnectEnabled = autoConnect,
        onToggleAutoConnect = {
            autoConnect = it
            settings.edit().putBoolean("auto_connect", it).apply()
        },
        modifier = modifier,
        tip = tip,
        accountNotice = accountNotice.value,
        updateNotice = ClientUpdateRuntime.notice,
        onDownload = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
        onLater = dismissOptionalUpdate(ClientUpdateRuntime),
        onCreateAccount = { identity, password ->
            scope.launch {
                try {
                    ControlApi.createAccount(identity, password)
                } catch (error: IOException) {
                    // A failed account creation reports its message and stops; success logs in
                    // with the same credentials.
                    return@launch onResult(error.message)
                }
                login(identity, password, onResult, store, accountNotice, session)
            }
        },
        onSync = { scope.launch { sync(onResult, store, accountNotice, session) } },
        onConnect = {
            if (TunnelRuntime.status == TunnelStatus.CONNECTED) TunnelService.stop(context) else connect()
        },
        showNodeSheet = showNodeSheet.value,
        onShowNodeSheet = {
            showNodeSheet.value = it
            nodeError.value = null
        },
        nodes = nodes,
        selectingNodeId = selectingNodeId.value,
        nodeError = nodeError.value,
        onSelectNode = { node ->
            scope.launch {
                // While stopped, only the stored session changes; while running, the service
                // switches the live core.
                if (TunnelRuntime.status == TunnelStatus.STOPPED) {
                    switchNode(node, selectingNodeId, nodeError, store, session, showNodeSheet)
                } else {
                    selectingNodeId.value = node.nodeId
                    // TunnelService.switchNode returns error text, or null on success, and only
                    // success closes the sheet.
                    nodeError.value = TunnelService.switchNode(node.nodeId)
                    selectingNodeId.value = null
                    if (nodeError.value == null) showNodeSheet.value = false
                }
            }
        },
    )
}
