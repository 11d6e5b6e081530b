/*
 * Commits a candidate login through the store, passing only the pending device's id.
 */
package win.niin.sam.hysteria

internal suspend fun commitCandidateLogin(
    store: SessionStore,
    current: ClientSession,
    candidate: ClientSession,
    device: PendingDevice,
): ClientSession =
    store.commitLogin(current, candidate, device.id)
