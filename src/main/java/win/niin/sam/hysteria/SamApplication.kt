/*
 * Sets up Libbox when the process starts, before any component runs, passing the app's file and
 * cache directories and the device locale.
 */
package win.niin.sam.hysteria

import android.app.Application
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.util.Locale

class SamApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val workingDir = filesDir.resolve("sing-box").apply { mkdirs() }
        // A tag such as en-US is passed as en_US.
        Libbox.setLocale(Locale.getDefault().toLanguageTag().replace('-', '_'))
        Libbox.setup(
            SetupOptions().apply {
                basePath = filesDir.path
                workingPath = workingDir.path
                tempPath = cacheDir.path
                logMaxLines = 200
                debug = false
            },
        )
    }
}
