/*
 * Wraps the control server's v2 endpoints as suspend calls. Each public method builds an optional
 * JSON body, passes it with an optional bearer token to request, and turns the JSON reply into a
 * session, a node config or a node list. request opens a new HttpURLConnection for every call, and
 * only a 2xx status returns parsed JSON.
 */
package win.niin.sam.hysteria

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The control server's API at BuildConfig.CONTROL_API_URL. Calls run on Dispatchers.IO, and a
 * failed answer is thrown as controlApiFailure's exception.
 */
object ControlApi {
    /**
     * Login for a new device: sends identity, password and device id plus device_auth, then builds
     * the session from the reply using that same device auth.
     */
    suspend fun login(identity: String, password: String, device: PendingDevice): ClientSession {
        val body = credentials(identity, password, device.id).put("device_auth", device.auth)
        return ClientSession.fromV2(request("POST", "/v2/login", body = body), device.auth)
    }

    /**
     * Logs the existing session in again: the identity comes from the stored account, no
     * device_auth is sent, and the reply only updates that session's profile.
     */
    suspend fun login(session: ClientSession, deviceId: String, password: String): ClientSession {
        val body = credentials(session.account.identity, password, deviceId)
        return session.withV2Profile(request("POST", "/v2/login", body = body))
    }

    suspend fun accountProfile(session: ClientSession): ClientSession =
        session.withV2Account(request("GET", "/v2/account", requireAccountToken(session)))

    /**
     * node_id is always present in the body, as JSON null when selectedNodeConfigId finds no
     * selected node.
     */
    suspend fun refresh(session: ClientSession): ClientSession {
        val body = JSONObject().put("node_id", selectedNodeConfigId(session) ?: JSONObject.NULL)
        return session.withV2Profile(request("POST", "/v2/refresh", requireAccountToken(session), body))
    }

    /**
     * The current connection's auth is passed to parseNodeConfig along with the server reply.
     */
    suspend fun nodeConfig(session: ClientSession, nodeId: String): ConnectionInfo {
        val root = request("GET", "/v2/nodes/$nodeId/config", requireAccountToken(session))
        return parseNodeConfig(root, nodeId, session.connection.auth)
    }

    suspend fun nodes(session: ClientSession): List<NodeInfo> {
        val nodes = request("GET", "/v2/nodes", requireAccountToken(session)).getJSONArray("nodes")
        return List(nodes.length()) { nodes.getJSONObject(it).toNodeInfo() }
    }

    /**
     * Nothing is returned; success means only that no exception was thrown.
     */
    suspend fun createAccount(identity: String, password: String) {
        request("POST", "/v2/accounts", body = JSONObject().put("identity", identity).put("password", password))
    }

    private fun credentials(identity: String, password: String, deviceId: String) =
        JSONObject().put("identity", identity).put("password", password).put("device_id", deviceId)

    private suspend fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(BuildConfig.CONTROL_API_URL + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connect and read each stop after 8 seconds, so a stalled server ends in an exception
            // rather than a hung coroutine.
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            setClientVersionHeader(connection)
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8 by default, which matches the charset in
                // the header.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            // errorStream can be null, and orEmpty then turns the missing body into empty text.
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            if (!ok) {
                // A body that is not JSON gives a null error code, so the HTTP failure is still
                // reported instead of a parse exception.
                val code = runCatching { JSONObject(text).nullableString("error") }.getOrNull()
                val failure = controlApiFailure(connection.responseCode, code)
                // An update-required failure is passed to ClientUpdateRuntime before it is thrown.
                if (failure is UpdateRequiredException) ClientUpdateRuntime.requireUpdate()
                throw failure
            }
            // A 2xx reply that is not a JSON object throws here.
            JSONObject(text)
        } finally {
            // Runs on both success and failure, so each connection is released.
            connection.disconnect()
        }
    }
}
