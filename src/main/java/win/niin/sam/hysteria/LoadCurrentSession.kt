/*
 * Reads the stored session through the store, returning null when load yields none.
 */
package win.niin.sam.hysteria

suspend fun loadCurrentSession(store: SessionStore): ClientSession? =
    store.load()
