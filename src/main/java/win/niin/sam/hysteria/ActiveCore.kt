/*
 * Identifies which core is active: TARGET, OLD, or none.
 */
package win.niin.sam.hysteria

enum class ActiveCore { TARGET, OLD, NONE }
