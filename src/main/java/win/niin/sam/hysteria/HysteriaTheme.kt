/*
 * Supplies the app theme: content runs inside MaterialTheme with the stock colour scheme, and a
 * change in system dark mode recomposes it with the other scheme.
 */
package win.niin.sam.hysteria

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Material 3, light or dark as the system is. */
@Composable
fun HysteriaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
