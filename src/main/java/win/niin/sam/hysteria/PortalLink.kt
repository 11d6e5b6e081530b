/*
 * Shows text in the primary colour that opens PORTAL_URL through an ACTION_VIEW intent when
 * tapped. Padding comes after clickable in the modifier chain, so the vertical padding is part of
 * the touch area.
 */
package win.niin.sam.hysteria

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

const val PORTAL_URL = "https://portal.client.example/"

/** Opens the United Portal in the browser. */
@Composable
fun PortalLink(text: String) {
    val context = LocalContext.current
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL_URL))) }
            .padding(vertical = 8.dp),
    )
}
