/*
 * Re-authenticates an existing session with a password and the store's device id.
 */
package win.niin.sam.hysteria

internal suspend fun reloginWithPassword(
    session: ClientSession,
    store: SessionStore,
    password: String,
): ClientSession =
    ControlApi.login(session, store.deviceId(), password)
