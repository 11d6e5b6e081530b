/*
 * Holds parameterless Compose lambdas as properties of one object, so HomeScreen code can reuse a
 * single instance of each content block instead of writing a new lambda at every call site. Each
 * property is set once, when the object is first used. The header block and the preview use other
 * app types and composables.
 */
package win.niin.sam.hysteria

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * HomeScreen 中使用的无捕获 Composable lambda 单例。
 */
internal object ComposableSingletonsHomeScreenKt {

    /**
     * The RowScope receiver lets these labels fit slots that expect a row-scoped content lambda,
     * such as Material3 button content.
     */
    val retryButton: @Composable RowScope.() -> Unit = @Composable { Text("重试") }

    val downloadButton: @Composable RowScope.() -> Unit = @Composable { Text("下载") }

    val laterButton: @Composable RowScope.() -> Unit = @Composable { Text("稍后") }

    val hasAccountLoginButton: @Composable RowScope.() -> Unit = @Composable { Text("已有账号，返回登录") }

    /**
     * These have no receiver, so they fit plain composable slots such as text field labels.
     */
    val accountNameTag: @Composable () -> Unit = @Composable { Text("账号 name#tag") }

    val passwordLabel: @Composable () -> Unit = @Composable { Text("密码（至少 8 位）") }

    val createAccountButton: @Composable RowScope.() -> Unit = @Composable { Text("创建账号") }

    val accountPasswordLabel: @Composable () -> Unit = @Composable { Text("账号密码") }

    val reloginButton: @Composable RowScope.() -> Unit = @Composable { Text("重新登录") }

    /**
     * The receiver and the String parameter match an AnimatedContent content lambda, so the text
     * shown is the target value being animated.
     */
    val animatedTitle: @Composable AnimatedContentScope.(String) -> Unit =
        @Composable { text -> Text(text, style = MaterialTheme.typography.headlineMedium) }

    val animatedSubtitle: @Composable AnimatedContentScope.(String) -> Unit =
        @Composable { text ->
            Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        }

    /**
     * Fills the available width with 20dp of padding on every side, stacking a title, a subtitle,
     * a link, a divider and a footer line.
     */
    val headerColumn: @Composable () -> Unit = @Composable {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Text("United Portal", style = MaterialTheme.typography.titleMedium)
            Text(
                "账号安全 · 设备订阅 · 使用指南",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            PortalLink("管理账号与订阅 ↗")
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The 12dp top padding keeps this footer line clear of the divider above it.
            Text(
                "全局代理 · 外观跟随系统",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    /**
     * Builds fixed sample data and hands it to HomeScreen with empty callbacks, so nothing in the
     * preview triggers real work.
     */
    val homeScreenPreview: @Composable () -> Unit = @Composable {
        val connection = ConnectionInfo(
            server = "hy2.node.example:17729-17749",
            auth = "hidden",
            sni = "hy2.node.example",
            configVersion = 1,
        )
        // The quota is 2048L × 1024³ = 2,199,023,255,552 bytes (2 TiB). The L suffix keeps the
        // whole product in Long and away from Int overflow. The used value comes to about 68.4
        // GiB, roughly 3.3% of that quota.
        val session = ClientSession(
            account = AccountInfo(name = "demo", tag = "9178"),
            subscription = SubscriptionInfo(
                usedBytes = 73443940762L,
                quotaBytes = 2048L * 1024 * 1024 * 1024,
                periodEnd = "",
                periodStart = "",
            ),
            connection = connection,
            migration = MigrationInfo(true, false),
        )
        // Fixes the status at CONNECTED, so the preview always renders that state.
        val state = ConnectionUiState(TunnelStatus.CONNECTED, "18.6", "4.2")
        val sampleNode = NodeInfo(
            "my-prem",
            "Kuala Lumpur, Malaysia",
            "CN2 GIA 高速跨国专线",
            "gold",
            43,
            true,
            true,
            true,
            "ok",
            null,
        )
        // Both error arguments are null, and every callback either does nothing or ignores its
        // arguments.
        HomeScreen(
            session = session,
            state = state,
            errorKind = null,
            errorMessage = null,
            onRetry = {},
            onLoginResult = { _, _ -> },
            onClearError = {},
            nodeInfo = sampleNode,
            autoConnectEnabled = true,
            onToggleAutoConnect = {},
        )
    }
}
