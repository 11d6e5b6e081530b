/*
 * Hosts the Compose client UI and, while the activity is started, runs two background jobs: an
 * update check that publishes any non-null result, and an account refresh loop. Both jobs live in
 * lifecycleScope, are replaced on each onStart and cancelled in onStop, so they run only between
 * those callbacks.
 */
package win.niin.sam.hysteria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    private var updateCheckJob: Job? = null
    private var accountRefreshJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HysteriaTheme {
                Scaffold { padding -> HysteriaClientApp(Modifier.padding(padding)) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only a connected tunnel is refreshed on start; stopped or starting tunnels are left
        // alone.
        if (TunnelRuntime.status == TunnelStatus.CONNECTED) {
            TunnelService.refresh()
        }
        // Cancelling first keeps at most one check job per field.
        updateCheckJob?.cancel()
        updateCheckJob = lifecycleScope.launch {
            try {
                ClientUpdateChecker(this@MainActivity).checkIfDue()?.let(ClientUpdateRuntime::publish)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed update check is ignored.
            }
        }
        accountRefreshJob?.cancel()
        accountRefreshJob = lifecycleScope.launch {
            try {
                runPeriodicAccountRefresh {
                    // Only refresh while disconnected and no update is required.
                    if (TunnelRuntime.status != TunnelStatus.STOPPED || ClientUpdateRuntime.isRequired()) {
                        return@runPeriodicAccountRefresh
                    }
                    AccountProfileRefresher.refresh(SessionStore(this@MainActivity))
                }
            } catch (_: UpdateRequiredException) {
                // Periodic refresh stops once an update is required.
            }
        }
    }

    /**
     * Jobs are cancelled and cleared before super.onStop so nothing keeps running while stopped.
     */
    override fun onStop() {
        updateCheckJob?.cancel()
        updateCheckJob = null
        accountRefreshJob?.cancel()
        accountRefreshJob = null
        super.onStop()
    }
}
