/*
 * Holds the client's saved state: account, subscription, the active connection, optional session
 * and migration data, access, the selected node and the known configs for each node. fromV2 builds
 * the first session from a server V2 payload, and later payloads are merged in by withV2Profile or
 * withV2Account. Every update returns a new instance made with copy. toJson and fromJson turn the
 * whole state into a JSON string and back, and toJson leaves out optional fields that are null.
 */
package win.niin.sam.hysteria

import org.json.JSONObject

data class ClientSession(
    val account: AccountInfo,
    val subscription: SubscriptionInfo,
    val connection: ConnectionInfo,
    val accountSession: AccountSessionInfo? = null,
    val migration: MigrationInfo? = null,
    val access: AccessInfo = AccessInfo(allowed = true),
    val selectedNodeId: String? = null,
    val knownNodeConfigs: Map<String, KnownNodeConfig> = emptyMap()
) {
    fun withV2Profile(root: JSONObject): ClientSession {
        // Parses the new connection with the stored connection.auth as its auth argument rather
        // than a value from the payload.
        val freshConnection = root.getJSONObject("connection").toConnection(connection.auth)
        val legacySession = accountSession == null
        // An existing selection is kept. Otherwise a session without accountSession follows the
        // fresh node, and other sessions prefer the current node and fall back to the fresh one.
        // An empty result becomes null.
        val nextSelected = selectedNodeId ?: (if (legacySession) {
            freshConnection.nodeId
        } else {
            connection.nodeId.ifEmpty { freshConnection.nodeId }
        }).takeIf { it.isNotEmpty() }
        // baseConfigs is what accepts checks the fresh connection against, and it is stored
        // whichever connection wins.
        val baseConfigs = knownNodeConfigs.withCurrent(connection)
        // Only switch to the fresh connection when it is a newer, accepted config for the selected node.
        val nextConnection = when {
            legacySession -> freshConnection
            // Example: with node "a" selected, a fresh profile for node "b" keeps the current
            // connection, so the selected node's connection is not replaced.
            nextSelected != null && freshConnection.nodeId != nextSelected -> connection
            connection.nodeId.isEmpty() -> freshConnection
            freshConnection.nodeId != connection.nodeId -> connection
            // Example: current node "a" at configVersion 3 and fresh node "a" at 4, accepted by
            // baseConfigs, gives the fresh connection; a fresh configVersion of 3 or 2 keeps the
            // current one.
            freshConnection.configVersion > connection.configVersion &&
                baseConfigs.accepts(freshConnection) -> freshConnection
            else -> connection
        }
        // The payload must contain account, subscription and access, because getJSONObject throws
        // when a key is missing. A missing session or migration keeps the current value.
        return copy(
            account = root.getJSONObject("account").toAccount(),
            subscription = root.getJSONObject("subscription").toSubscription(),
            connection = nextConnection,
            accountSession = root.optJSONObject("session")?.let(JSONObject::toAccountSession) ?: accountSession,
            migration = root.optJSONObject("migration")?.let(JSONObject::toMigration) ?: migration,
            access = root.getJSONObject("access").toAccess(),
            selectedNodeId = nextSelected,
            knownNodeConfigs = if (nextConnection == freshConnection) {
                // A fresh connection is added to the known configs only when it was adopted.
                baseConfigs.withConnection(freshConnection)
            } else {
                baseConfigs
            }
        )
    }

    /**
     * Refreshes only the account-side fields; connection, selectedNodeId and knownNodeConfigs stay
     * unchanged.
     */
    fun withV2Account(root: JSONObject): ClientSession = copy(
        account = root.getJSONObject("account").toAccount(),
        subscription = root.getJSONObject("subscription").toSubscription(),
        accountSession = root.optJSONObject("session")?.let(JSONObject::toAccountSession) ?: accountSession,
        migration = root.optJSONObject("migration")?.let(JSONObject::toMigration) ?: migration,
        access = root.getJSONObject("access").toAccess()
    )

    /**
     * Each argument left out keeps this session's current value, so callers can replace just
     * account and subscription.
     */
    fun withAccountProfile(
        account: AccountInfo,
        subscription: SubscriptionInfo,
        accountSession: AccountSessionInfo? = this.accountSession,
        migration: MigrationInfo? = this.migration,
        access: AccessInfo = this.access
    ): ClientSession = copy(
        account = account,
        subscription = subscription,
        accountSession = accountSession,
        migration = migration,
        access = access
    )

    fun toJson(): String = JSONObject().apply {
        put("account", account.toJson())
        put("subscription", subscription.toJson())
        put("connection", connection.toJson())
        accountSession?.let { put("session", it.toJson()) }
        migration?.let { put("migration", it.toJson()) }
        put("access", access.toJson())
        selectedNodeId?.let { put("selected_node_id", it) }
        put("known_node_configs", knownNodeConfigs.toJson())
    }.toString()

    companion object {
        fun fromJson(value: String): ClientSession {
            val obj = JSONObject(value)
            // A stored session with no access object is read as allowed, the same as the
            // constructor default.
            return ClientSession(
                account = obj.getJSONObject("account").toAccount(),
                subscription = obj.getJSONObject("subscription").toSubscription(),
                connection = obj.getJSONObject("connection").toConnection(),
                accountSession = obj.optJSONObject("session")?.let(JSONObject::toAccountSession),
                migration = obj.optJSONObject("migration")?.let(JSONObject::toMigration),
                access = obj.optJSONObject("access")?.let(JSONObject::toAccess) ?: AccessInfo(allowed = true),
                selectedNodeId = obj.nullableString("selected_node_id"),
                knownNodeConfigs = obj.optJSONObject("known_node_configs")
                    ?.let(JSONObject::toKnownNodeConfigs) ?: emptyMap()
            )
        }

        // Unlike withV2Profile, this requires both session and migration in the payload, and
        // deviceAuth supplies the connection's auth.
        fun fromV2(root: JSONObject, deviceAuth: String): ClientSession {
            val account = root.getJSONObject("account").toAccount()
            val subscription = root.getJSONObject("subscription").toSubscription()
            val connection = root.getJSONObject("connection").toConnection(deviceAuth)
            // The known configs start with only this connection, and an empty node id leaves no
            // node selected.
            return ClientSession(
                account = account,
                subscription = subscription,
                connection = connection,
                accountSession = root.getJSONObject("session").toAccountSession(),
                migration = root.getJSONObject("migration").toMigration(),
                access = root.getJSONObject("access").toAccess(),
                selectedNodeId = connection.nodeId.takeIf { it.isNotEmpty() },
                knownNodeConfigs = emptyMap<String, KnownNodeConfig>().withConnection(connection)
            )
        }
    }
}
