/*
 * Draws the home screen from its parameters: title and status, update and error notices, a login
 * or create-account form when no usable session exists, and, for a session, usage, the current
 * node, the connect button and the auto-connect switch. A bottom sheet lists the nodes to choose
 * from. The screen keeps only form state (identity, password, create mode and the local form
 * error). Session, tunnel and node selection belong to the caller, and every action goes out
 * through a callback.
 */
package win.niin.sam.hysteria

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** errorKind "load" marks a stored session that could not be read, the one error offering "重试". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(
    session: ClientSession?,
    state: ConnectionUiState,
    errorKind: String?,
    errorMessage: String?,
    onRetry: () -> Unit,
    onLoginResult: (identity: String?, password: String) -> Unit,
    onClearError: () -> Unit,
    nodeInfo: NodeInfo?,
    autoConnectEnabled: Boolean,
    onToggleAutoConnect: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    tip: String? = null,
    accountNotice: String? = null,
    updateNotice: ClientUpdateNotice? = null,
    onDownload: (String) -> Unit = {},
    onLater: () -> Unit = {},
    onCreateAccount: (identity: String, password: String) -> Unit = { _, _ -> },
    onSync: () -> Unit = {},
    onConnect: () -> Unit = {},
    showNodeSheet: Boolean = false,
    onShowNodeSheet: (Boolean) -> Unit = {},
    nodes: List<NodeInfo> = emptyList(),
    selectingNodeId: String? = null,
    nodeError: String? = null,
    onSelectNode: (NodeInfo) -> Unit = {},
) {
    val parts = ComposableSingletonsHomeScreenKt
    // Switches the form between login and account creation; it persists across recompositions.
    var creating by remember { mutableStateOf(false) }
    var identity by remember { mutableStateOf("") }
    // The form also appears for an existing session when accountLoginRequired says it must log in
    // again.
    val showForm = session == null || accountLoginRequired(session)
    // A new form starts with an empty password.
    var password by remember(showForm) { mutableStateOf("") }
    // Holds only the local password-length check; server errors arrive through errorMessage.
    var formError by remember { mutableStateOf<String?>(null) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        parts.headerColumn()
        // AnimatedContent animates a change of text, for example from the default title to the
        // account's display name after a login.
        AnimatedContent(session?.account?.displayName ?: "账号登录", content = parts.animatedTitle)
        // Without a session the subtitle is fixed; with a session it follows state.statusText.
        AnimatedContent(if (session == null) "登录后即可连接" else state.statusText, content = parts.animatedSubtitle)
        tip?.let { Text(it) }
        updateNotice?.let { notice ->
            Text("发现新版本 ${notice.version}：${notice.notes}")
            Row {
                Button(onClick = { onDownload(notice.downloadUrl) }, content = parts.downloadButton)
                // A mandatory update shows only the download button, so the notice cannot be
                // dismissed here.
                if (!notice.mandatory) TextButton(onClick = onLater, content = parts.laterButton)
            }
        }
        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Row {
                if (errorKind == "load") Button(onClick = onRetry, content = parts.retryButton)
                // Every error message can be closed, and closing it calls onClearError.
                TextButton(onClick = onClearError) { Text("关闭") }
            }
        }
        accountNotice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // No session: login or create-account form; a session that needs login: password only.
        if (showForm) {
            if (session == null) {
                // The identity field appears only without a session; a re-login uses the stored
                // identity.
                OutlinedTextField(identity, { identity = it }, Modifier.fillMaxWidth(), label = parts.accountNameTag, singleLine = true)
            }
            OutlinedTextField(
                password,
                { password = it },
                Modifier.fillMaxWidth(),
                label = if (creating && session == null) parts.passwordLabel else parts.accountPasswordLabel,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // A null identity tells the caller that this is a re-login of the current session.
                session != null -> Button(onClick = { onLoginResult(null, password) }, content = parts.reloginButton)
                creating -> Row {
                    // A password under 8 characters sets formError and skips onCreateAccount. For
                    // example, 7 characters shows the error and 8 passes. The identity is not
                    // checked here.
                    Button(
                        onClick = {
                            formError = if (password.length < 8) "密码至少 8 位" else null
                            if (formError == null) onCreateAccount(identity, password)
                        },
                        content = parts.createAccountButton,
                    )
                    // Going back to login also clears a pending length error.
                    TextButton(onClick = { creating = false; formError = null }, content = parts.hasAccountLoginButton)
                }
                else -> Row {
                    // Login sends the typed identity and password without any local check.
                    Button(onClick = { onLoginResult(identity, password) }) { Text("登录") }
                    TextButton(onClick = { creating = true }, content = parts.createAccountButton)
                }
            }
        }
        session?.let { current ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val used = current.subscription
                // Both figures go through gigabytes, so the line reads in GiB units.
                Text("已用 ${gigabytes(used.usedBytes)} / ${gigabytes(used.quotaBytes)}", Modifier.weight(1f))
                // Sync is offered only while the tunnel is stopped.
                if (state.status == TunnelStatus.STOPPED) TextButton(onClick = onSync) { Text("同步") }
            }
            Card(onClick = { onShowNodeSheet(true) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        nodeInfo?.displayName ?: current.connection.nodeId,
                        color = accentColor(nodeInfo?.accentToken),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    nodeInfo?.let { Text("${it.lineDescription} · ${multiplier(it)}") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while STARTING so a second start cannot be sent; the label comes from
                // state.action.
                Button(onClick = onConnect, enabled = state.status != TunnelStatus.STARTING) { Text(state.action) }
                Text("↓ ${state.download}  ↑ ${state.upload}", Modifier.padding(start = 16.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动连接", Modifier.weight(1f))
                // The switch only reports changes; the caller stores the value and passes it back.
                Switch(autoConnectEnabled, onToggleAutoConnect)
            }
        }
    }
    // The sheet sits outside the scrolling Column, so it covers the whole screen.
    if (showNodeSheet) {
        ModalBottomSheet(
            onDismissRequest = { onShowNodeSheet(false) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            nodes.forEach { node ->
                Column(
                    Modifier.fillMaxWidth()
                        .clickable(node.canSelect && selectingNodeId == null) { onSelectNode(node) }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    Text(node.displayName, color = accentColor(node.accentToken))
                    // listOfNotNull drops a missing description or reason, so no empty segments
                    // appear between the " · " separators.
                    Text(listOfNotNull(node.lineDescription, multiplier(node), node.unavailableReason).joinToString(" · "))
                    // Marks the row whose switch is in progress.
                    if (selectingNodeId == node.nodeId) Text("切换中…")
                }
            }
            nodeError?.let { Text(it, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Known tokens map to fixed colours; null or unknown tokens give Color.Unspecified, so Text keeps
 * its default colour.
 */
private fun accentColor(token: String?) = when (token) {
    "gold" -> Color(0xFFC9A227)
    "blue" -> Color(0xFF2F6FED)
    "orange" -> Color(0xFFE8772E)
    else -> Color.Unspecified
}

// Tenths, so 15 shows as 1.5x.
private fun multiplier(node: NodeInfo) = "倍率 %.1fx".format(node.usageMultiplierTenths / 10.0)

/**
 * 1073741824 is 1024³, so 1610612736 bytes shows as "1.5 GB".
 */
private fun gigabytes(bytes: Long) = "%.1f GB".format(bytes / 1073741824.0)
