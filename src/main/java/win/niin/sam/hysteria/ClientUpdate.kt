/*
 * Validates a JSON release manifest and decides whether the installed Android build should be told
 * about an update. It also holds the daily rule for when to check. parseAndroidReleaseManifest
 * checks the whole document against a fixed schema through the strict* and requireExactKeys
 * helpers, validates both platform sections, and only then compares version codes and names with
 * the running build. Any failed check throws inside runCatching, so a malformed manifest and an
 * up-to-date build both return null.
 */
package win.niin.sam.hysteria

import org.json.JSONObject
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

const val OFFICIAL_DOWNLOAD_URL = "https://download.client.example/"

private val SEMANTIC_VERSION = Regex("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")

private val SHA256 = Regex("^[0-9a-f]{64}$")

private val UTC_TIMESTAMP = Regex(
    "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z$"
)

/**
 * Twenty-four hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
const val UPDATE_CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000

fun parseAndroidReleaseManifest(
    value: String,
    currentVersion: String,
    currentVersionCode: Int,
): ClientUpdateNotice? = runCatching {
    val root = JSONObject(value)
    root.requireExactKeys("schemaVersion", "publishedAt", "platforms")
    require(root.strictInt("schemaVersion") == 1)
    requireValidUtcTimestamp(root.strictString("publishedAt"))
    val platforms = root.strictObject("platforms")
    val expectedPlatforms = setOf("android-arm64", "windows-x64")
    require(platforms.keysSet() == expectedPlatforms)

    // The Windows section is validated too, so a malformed one rejects the whole manifest.
    validateWindowsRelease(platforms.strictObject("windows-x64"))
    val android = platforms.strictObject("android-arm64")
    android.requireExactKeys(
        "version",
        "versionCode",
        "minimumSupported",
        "mandatory",
        "url",
        "sha256",
        "notes",
    )
    val version = android.strictString("version").toSemanticVersion()
    val minimum = android.strictString("minimumSupported").toSemanticVersion()
    val current = currentVersion.toSemanticVersion()
    val latestCode = android.strictInt("versionCode")
    require(latestCode > 0)
    require(minimum <= version)
    requireOfficialDownload(android.strictString("url"))
    require(SHA256.matches(android.strictString("sha256")))
    val notes = android.strictString("notes").trim()
    // Notes are trimmed before the length check, so whitespace-only notes fail and surrounding
    // padding does not count toward the 1,000 limit.
    require(notes.isNotEmpty() && notes.length <= 1_000)

    // An unchanged or lower version code yields no notice; a higher code must
    // come with a higher version name.
    if (latestCode <= currentVersionCode) return null
    // This is reached only when the code went up. A higher code with an equal or lower version
    // name throws, and the result is null.
    require(version > current)
    ClientUpdateNotice(
        version = version.toString(),
        notes = notes,
        downloadUrl = android.strictString("url"),
        mandatory = android.strictBoolean("mandatory") || current < minimum,
    )
}.getOrNull()

private fun validateWindowsRelease(windows: JSONObject) {
    windows.requireExactKeys(
        "version",
        "minimumSupported",
        "mandatory",
        "url",
        "sha256",
        "notes",
    )
    val version = windows.strictString("version").toSemanticVersion()
    val minimum = windows.strictString("minimumSupported").toSemanticVersion()
    require(minimum <= version)
    // The value is read only so that a non-Boolean type throws.
    windows.strictBoolean("mandatory")
    requireOfficialDownload(windows.strictString("url"))
    require(SHA256.matches(windows.strictString("sha256")))
    val notes = windows.strictString("notes").trim()
    require(notes.isNotEmpty() && notes.length <= 1_000)
}

private fun String.toSemanticVersion(): SemanticVersion {
    require(SEMANTIC_VERSION.matches(this))
    // The regex allows no signs or leading zeros, but a part beyond Int range still throws
    // NumberFormatException here, which runCatching turns into null.
    val parts = split('.').map(String::toInt)
    return SemanticVersion(parts[0], parts[1], parts[2])
}

private fun requireOfficialDownload(value: String) {
    val uri = URI(value)
    // The URL must use https on the official host with the default port (URI reports a missing
    // port as -1) or 443. It must carry no credentials, query or fragment, and must have a
    // non-blank path.
    require(
        uri.scheme == "https" &&
            uri.host == "download.client.example" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.query == null &&
            !uri.path.isNullOrBlank(),
    )
}

private fun requireValidUtcTimestamp(value: String) {
    require(UTC_TIMESTAMP.matches(value))
    // The regex checks only shape. The non-lenient UTC parser also rejects out-of-range fields,
    // such as month 13 or hour 25, by throwing ParseException.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }
    require(formatter.parse(value) != null)
}

// The manifest is a closed schema: any missing or extra key rejects it.
private fun JSONObject.requireExactKeys(vararg expected: String) {
    require(keysSet() == expected.toSet())
}

private fun JSONObject.keysSet(): Set<String> =
    keys().asSequence().toSet()

// A value of the wrong JSON type rejects the manifest instead of being coerced.
private fun JSONObject.strictObject(name: String): JSONObject =
    get(name) as? JSONObject ?: error("invalid $name")

private fun JSONObject.strictString(name: String): String =
    get(name) as? String ?: error("invalid $name")

private fun JSONObject.strictInt(name: String): Int =
    get(name) as? Int ?: error("invalid $name")

private fun JSONObject.strictBoolean(name: String): Boolean =
    get(name) as? Boolean ?: error("invalid $name")

/**
 * A check is due when no attempt was recorded (0 or less), when the clock reads earlier than the
 * last attempt, or when a full interval has passed: with last at 1,000, now 86,401,000 is due and
 * now 86,400,999 is not.
 */
fun updateCheckDue(lastAttemptMillis: Long, nowMillis: Long): Boolean =
    lastAttemptMillis <= 0 ||
        nowMillis < lastAttemptMillis ||
        nowMillis - lastAttemptMillis >= UPDATE_CHECK_INTERVAL_MILLIS
