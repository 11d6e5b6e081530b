package win.niin.sam.hysteria

/**
 * What Android's build would generate, plus the two server settings: production by default, and
 * pointed at this machine by a run or a test through the system properties named here.
 */
object BuildConfig {
    const val VERSION_CODE = 210
    const val VERSION_NAME = "0.2.10"
    val CONTROL_API_URL: String
        get() = System.getProperty("sam.control_api_url", "https://api.client.example")
    val RELEASE_MANIFEST_URL: String
        get() = System.getProperty("sam.release_manifest_url", "https://download.client.example/release.json")
}
