/*
 * Decides which ClientSession survives when a refreshed, a stored and the current session compete,
 * and guards connection configs with a per-node map of the last known version, server and sni.
 * Parsed connections come in through toConnection or parseNodeConfig. selectExplicitConnection
 * then seeds that map with the current connection (withCurrent), checks the target against it
 * (validate) and records the target (withConnection). Access state becomes a user-facing message
 * through accessError, then a quota check, then accountLoginRequired. The toJson and to*
 * extensions write and read the same JSON keys, and controlApiFailure maps HTTP failures to typed
 * exceptions.
 */
package win.niin.sam.hysteria

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal const val UPDATE_REQUIRED_MESSAGE = "当前客户端版本已停用，请更新后继续使用"

/**
 * Pairs a dashless UUID (32 hex characters) with 32 SecureRandom bytes encoded as unpadded
 * URL-safe Base64, which comes to 43 characters.
 */
internal fun newPendingDevice() = ByteArray(32).also(SecureRandom()::nextBytes).let {
    PendingDevice(
        UUID.randomUUID().toString().replace("-", ""),
        Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
    )
}

/**
 * Update-required and cancellation errors are rethrown. An authorization failure falls back to a
 * differing stored session, or marks current as login_required so that accountLoginRequired
 * reports true. Any other failure with latest null returns current.
 */
internal fun selectRefreshedSession(
    current: ClientSession,
    candidate: Result<ClientSession>,
    latest: ClientSession?
): ClientSession {
    when (val error = candidate.exceptionOrNull()) {
        is UpdateRequiredException, is CancellationException -> throw error
        is AuthorizationException -> return latest?.takeIf { it != current }
            ?: current.copy(access = AccessInfo(false, "login_required"))
    }
    // A newer stored session wins; a refreshed session is only preferred when it reports an access problem
    return latest?.takeIf { it != current }
        ?: candidate.getOrNull()?.takeIf { sessionAccessError(it) != null }
        ?: latest
        ?: candidate.getOrNull()
        ?: current
}

/**
 * True when the stored session should win. For example, if existing is on node a at version 3 and
 * candidate is on node a at version 2, without an explicit node change, the result is true. If
 * existing has no account session, the result is always false.
 */
internal fun keepStoredSession(existing: ClientSession, candidate: ClientSession) =
    existing.accountSession != null && (candidate.accountSession == null
        || !isExplicitNodeChange(existing, candidate)
        && (existing.connection.nodeId != candidate.connection.nodeId
        || existing.connection.configVersion > candidate.connection.configVersion
        || existing.connection.configVersion == candidate.connection.configVersion &&
            existing.connection != candidate.connection))

/**
 * True when the candidate gains an account session, moves to the node it selected, or raises
 * configVersion on the same node (for example 2 to 3).
 */
internal fun hasNewConnection(current: ClientSession, candidate: ClientSession) =
    current.accountSession == null && candidate.accountSession != null
        || current.connection.nodeId != candidate.connection.nodeId &&
            candidate.selectedNodeId == candidate.connection.nodeId
        || current.connection.nodeId == candidate.connection.nodeId &&
            candidate.connection.configVersion > current.connection.configVersion

/**
 * An explicit change means the candidate is connected to the node it selected, and that selection
 * differs from the existing one.
 */
private fun isExplicitNodeChange(existing: ClientSession, candidate: ClientSession) =
    candidate.selectedNodeId != null &&
        candidate.selectedNodeId == candidate.connection.nodeId &&
        candidate.selectedNodeId != existing.selectedNodeId

/**
 * The target's auth is replaced by the current one. An empty nodeId fails require with
 * IllegalArgumentException, and a stale or conflicting config throws IOException before anything
 * is changed.
 */
internal fun selectExplicitConnection(current: ClientSession, target: ConnectionInfo): ClientSession {
    require(target.nodeId.isNotEmpty()) { "线路配置无效" }
    val authenticated = target.copy(auth = current.connection.auth)
    val known = current.knownNodeConfigs.withCurrent(current.connection)
    known.validate(authenticated)
    return current.copy(
        connection = authenticated,
        selectedNodeId = authenticated.nodeId,
        knownNodeConfigs = known.withConnection(authenticated)
    )
}

/**
 * Adds the current connection only if its node is unknown, so an entry already recorded for that
 * node is never overwritten.
 */
internal fun Map<String, KnownNodeConfig>.withCurrent(connection: ConnectionInfo) =
    if (connection.nodeId.isEmpty() || containsKey(connection.nodeId)) this
    else withConnection(connection)

/**
 * Returns a new map in which the node's entry is replaced. An empty nodeId leaves the map
 * unchanged.
 */
internal fun Map<String, KnownNodeConfig>.withConnection(connection: ConnectionInfo) =
    if (connection.nodeId.isEmpty()) this else this + (connection.nodeId to KnownNodeConfig(
        connection.configVersion,
        connection.server,
        connection.sni
    ))

/**
 * Any exception from validate counts as rejection. A node missing from the map is always accepted.
 */
internal fun Map<String, KnownNodeConfig>.accepts(connection: ConnectionInfo) =
    runCatching { validate(connection) }.isSuccess

/**
 * Given a known entry at version 3, an incoming version 2 throws "expired", version 3 with a
 * different server or sni throws "conflict", and version 4 passes.
 */
private fun Map<String, KnownNodeConfig>.validate(connection: ConnectionInfo) {
    this[connection.nodeId]?.let {
        if (connection.configVersion < it.configVersion) throw IOException("线路配置已过期")
        if (connection.configVersion == it.configVersion &&
            (connection.server != it.server || connection.sni != it.sni)
        ) throw IOException("线路配置冲突，请重试")
    }
}

/**
 * The server's auth field is ignored in favour of localAuth. A response for a different node than
 * the one requested throws IOException.
 */
internal fun parseNodeConfig(
    root: JSONObject,
    requestedNodeId: String,
    localAuth: String
) = root.getJSONObject("connection").toConnection(localAuth).also {
    if (it.nodeId != requestedNodeId) throw IOException("服务器返回了错误的线路")
}

/**
 * A null migration counts as not claimed, so it also requires login.
 */
internal fun accountLoginRequired(session: ClientSession) =
    session.accountSession == null || session.migration?.claimed != true ||
        session.access.reason == "login_required"

/**
 * The checkNotNull cannot fail, because accountLoginRequired already returned false only when
 * accountSession is non-null.
 */
internal fun requireAccountToken(session: ClientSession) =
    (if (accountLoginRequired(session)) throw AuthorizationException() else checkNotNull(session.accountSession)).token

/**
 * An allowed access yields null whatever its reason. An unlisted or null reason gets the generic
 * message.
 */
internal fun accessError(access: AccessInfo) = if (access.allowed) null else when (access.reason) {
    "login_required" -> "请重新登录账号；未设置密码请前往 United Portal"
    "plan_inactive", "expired" -> "未挂载有效套餐，请前往 United Portal"
    "quota_exhausted" -> "当前套餐流量已用完"
    "disabled" -> "账号已停用"
    else -> "账号暂时不可用"
}

/**
 * Checks run in order: access first, then quota, then login. With quotaBytes 0 and usedBytes 0, 0
 * >= 0 reports the quota as used up.
 */
internal fun sessionAccessError(session: ClientSession): String? = accessError(session.access)
    ?: if (session.subscription.usedBytes >= session.subscription.quotaBytes)
        "当前套餐流量已用完"
    else if (accountLoginRequired(session))
        "请使用账号密码登录；未设置密码请前往 United Portal"
    else null

/**
 * The update-required notice takes precedence over any session state, and a null session yields
 * null.
 */
internal fun accountAccessNotice(
    session: ClientSession?,
    updateRequired: Boolean
) = if (updateRequired) UPDATE_REQUIRED_MESSAGE else session?.let(::sessionAccessError)

/**
 * Optional fields are left out rather than written as JSON null.
 */
internal fun AccountInfo.toJson() = JSONObject()
    .put("name", name)
    .put("tag", tag)
    .apply { expiresAt?.let { put("expires_at", it) } }

internal fun SubscriptionInfo.toJson() = JSONObject()
    .put("used_bytes", usedBytes)
    .put("quota_bytes", quotaBytes)
    .put("period_start", periodStart)
    .put("period_end", periodEnd)

/**
 * node_id is omitted when empty, and toConnection's optString reads a missing key back as an empty
 * string.
 */
internal fun ConnectionInfo.toJson() = JSONObject()
    .put("server", server)
    .put("auth", auth)
    .put("sni", sni)
    .put("config_version", configVersion)
    .apply { if (nodeId.isNotEmpty()) put("node_id", nodeId) }

internal fun AccountSessionInfo.toJson() = JSONObject()
    .put("token", token)
    .put("expires_at", expiresAt)

internal fun MigrationInfo.toJson() = JSONObject()
    .put("claimed", claimed)
    .put("can_auto_claim", canAutoClaim)

internal fun AccessInfo.toJson() = JSONObject()
    .put("allowed", allowed)
    .apply { reason?.let { put("reason", it) } }

/**
 * Keyed by node id, with the same per-entry fields that toKnownNodeConfigs reads back.
 */
internal fun Map<String, KnownNodeConfig>.toJson(): JSONObject {
    val json = JSONObject()
    forEach { (nodeId, config) ->
        json.put(
            nodeId,
            JSONObject()
                .put("config_version", config.configVersion)
                .put("server", config.server)
                .put("sni", config.sni)
        )
    }
    return json
}

/**
 * A selection is reported only while the session has no access error.
 */
internal fun selectedNodeConfigId(session: ClientSession) =
    session.selectedNodeId?.takeIf { sessionAccessError(session) == null }

internal fun JSONObject.toAccount() = AccountInfo(
    getString("name"),
    getString("tag"),
    nullableString("expires_at")
)

internal fun JSONObject.toSubscription() = SubscriptionInfo(
    getLong("used_bytes"),
    getLong("quota_bytes"),
    getString("period_start"),
    getString("period_end")
)

/**
 * localAuth, when given, overrides the server's auth. config_version must be positive, or require
 * throws IllegalArgumentException.
 */
internal fun JSONObject.toConnection(localAuth: String? = null): ConnectionInfo {
    val server = getString("server")
    val auth = localAuth ?: getString("auth")
    // If a tls object is present but lacks sni, getString throws instead of falling back to the
    // top-level sni.
    val sni = optJSONObject("tls")?.getString("sni") ?: getString("sni")
    val version = getInt("config_version")
    require(version > 0)
    return ConnectionInfo(
        server,
        auth,
        sni,
        version,
        optString("node_id")
    )
}

internal fun JSONObject.toAccountSession() = AccountSessionInfo(
    getString("token"),
    getString("expires_at")
)

internal fun JSONObject.toMigration() = MigrationInfo(
    getBoolean("claimed"),
    getBoolean("can_auto_claim")
)

internal fun JSONObject.toAccess() = AccessInfo(
    getBoolean("allowed"),
    nullableString("reason")
)

/**
 * Node ids must be 1 to 64 characters of lowercase letters, digits, underscore or hyphen, starting
 * with a letter or digit. One bad entry fails the whole parse.
 */
internal fun JSONObject.toKnownNodeConfigs() = keys().asSequence().associate { nodeId ->
    require(Regex("^[a-z0-9][a-z0-9_-]{0,63}$").matches(nodeId)) { "invalid node" }
    val it = getJSONObject(nodeId)
    val version = it.getInt("config_version")
    require(version > 0)
    nodeId to KnownNodeConfig(
        configVersion = version,
        server = it.getString("server"),
        sni = it.getString("sni")
    )
}

/**
 * Treats both a missing key and an explicit JSON null as null.
 */
internal fun JSONObject.nullableString(key: String) =
    if (has(key) && !isNull(key)) getString(key) else null

internal fun setClientVersionHeader(connection: HttpURLConnection) =
    connection.setRequestProperty("X-Sam-Client-Version", BuildConfig.VERSION_NAME)

/**
 * Any 401 maps to AuthorizationException whatever its error code. A 409 or 426 needs its matching
 * code, so a 409 with another code becomes the generic IOException.
 */
internal fun controlApiFailure(responseCode: Int, errorCode: String?): IOException = when {
    responseCode == 401 -> AuthorizationException()
    responseCode == 409 && errorCode == "node_unavailable" -> NodeUnavailableException()
    responseCode == 426 && errorCode == "client_update_required" -> UpdateRequiredException()
    else -> IOException("服务器暂时不可用")
}

/**
 * Every field is required except unavailable_reason, which may be missing or null.
 */
internal fun JSONObject.toNodeInfo() = NodeInfo(
    getString("node_id"),
    getString("display_name"),
    getString("line_description"),
    getString("accent_token"),
    getInt("usage_multiplier_tenths"),
    getBoolean("default"),
    getBoolean("selectable"),
    getBoolean("available"),
    getString("status"),
    nullableString("unavailable_reason")
)
