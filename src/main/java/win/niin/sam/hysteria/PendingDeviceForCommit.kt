/*
 * Returns the store's pending device, for use when committing a login.
 */
package win.niin.sam.hysteria

internal suspend fun loadPendingDeviceForCommit(
    store: SessionStore,
): PendingDevice =
    store.pendingDevice()
