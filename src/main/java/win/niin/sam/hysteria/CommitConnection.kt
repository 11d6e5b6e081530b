/*
 * Hands the expected session and target connection to the store's commit and returns its session.
 */
package win.niin.sam.hysteria

suspend fun commitConnection(
    store: SessionStore,
    expected: ClientSession,
    target: ConnectionInfo,
): ClientSession {
    return store.commitSelectedConnection(expected, target)
}
