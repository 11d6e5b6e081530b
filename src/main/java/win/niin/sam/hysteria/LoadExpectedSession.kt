/*
 * Reads the stored session with a direct store.load call, passing null through.
 */
package win.niin.sam.hysteria

suspend fun loadExpectedSession(store: SessionStore): ClientSession? = store.load()
