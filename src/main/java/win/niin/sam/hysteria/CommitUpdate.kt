package win.niin.sam.hysteria

/**
 * The store.update transform of a claimed migration: the stored session logs in again.
 */
internal fun commitUpdate(
    store: SessionStore,
    password: String,
): suspend (ClientSession) -> ClientSession = { reloginWithPassword(it, store, password) }
