/*
 * Fetches the release manifest at most about once per interval and turns it into an update notice.
 * checkIfDue reads and stores the last attempt time in private SharedPreferences on the IO
 * dispatcher, then calls fetchAndroidRelease. That method downloads a size-capped body and hands
 * it to parseAndroidReleaseManifest along with this build's version name and code. Network and
 * parse failures both come back as null.
 */
package win.niin.sam.hysteria

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException

class ClientUpdateChecker(context: Context) {
    private companion object {
        /**
         * A getter, so BuildConfig is read on each access rather than stored.
         */
        val MANIFEST_URL get() = BuildConfig.RELEASE_MANIFEST_URL
        const val PREFERENCES = "client_update"
        const val KEY_LAST_ATTEMPT = "last_attempt"
        const val MAX_MANIFEST_BYTES = 64 * 1024
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    suspend fun checkIfDue(nowMillis: Long = System.currentTimeMillis()): ClientUpdateNotice? =
        withContext(Dispatchers.IO) {
            if (!updateCheckDue(preferences.getLong(KEY_LAST_ATTEMPT, 0), nowMillis)) return@withContext null
            // The attempt is recorded before fetching, so failed requests are rate limited too.
            if (!preferences.edit().putLong(KEY_LAST_ATTEMPT, nowMillis).commit()) return@withContext null
            try {
                fetchAndroidRelease()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                null
            }
        }

    private fun fetchAndroidRelease(): ClientUpdateNotice? {
        val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx answer fails the 200 check below and yields null instead
            // of following the new location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // A server that sends no length reports -1 and passes this check; the read loop
            // enforces the cap in that case.
            if (connection.contentLengthLong > MAX_MANIFEST_BYTES) return null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before writing: with 63,000 bytes kept and a 4,096-byte
                    // read, 67,096 exceeds 65,536 and the fetch returns null. This return leaves
                    // the whole method, and finally still disconnects.
                    if (output.size() + read > MAX_MANIFEST_BYTES) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            return parseAndroidReleaseManifest(
                bytes.toString(StandardCharsets.UTF_8),
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE
            )
        } finally {
            connection.disconnect()
        }
    }
}
