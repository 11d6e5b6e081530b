/*
 * Returns the given runtime's dismissOptional as a callback bound to that runtime.
 */
package win.niin.sam.hysteria

fun dismissOptionalUpdate(runtime: ClientUpdateRuntime): () -> Unit =
    runtime::dismissOptional
