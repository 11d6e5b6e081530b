/*
 * Holds the update shown to the user, plus a three-part version that orders by major, then minor,
 * then patch, so 1.10.0 sorts above 1.9.5.
 */
package win.niin.sam.hysteria

data class ClientUpdateNotice(
    val version: String,
    val notes: String,
    val downloadUrl: String,
    val mandatory: Boolean,
)

internal data class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<SemanticVersion> {
    override fun compareTo(other: SemanticVersion): Int =
        compareValuesBy(this, other, SemanticVersion::major, SemanticVersion::minor, SemanticVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"
}
