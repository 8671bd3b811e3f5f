/*
 * Builds remote paths as segment lists, validating every segment with validateSegment and joining
 * them with slashes. Source paths sit under the fixed namespace folder, in a folder named from the
 * SHA-256 hex of the source URI, and probe paths sit directly under the namespace. The sibling and
 * temporary methods replace the last segment. The temporary name uses a random UUID, which
 * isTemporary recognises and which passes only checks that allow internal names. The collisions
 * method compares every prefix in NFC lowercase form to find paths that would clash when case is
 * ignored.
 */
package fr.brariro.synczen.data

import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID

data class RemotePath private constructor(val segments: List<String>) {
    val value: String get() = segments.joinToString("/")

    // Clé de comparaison insensible à la casse (NFC + minuscules).
    val collisionKey: String get() = canonical(value)

    /**
     * Every proper prefix, shortest first: a/b/c gives [a] and [a, b], and leaves out the full
     * path.
     */
    val parents: List<List<String>> get() = (1 until segments.size).map { segments.take(it) }

    fun sibling(name: String): RemotePath = checked(segments.dropLast(1) + name, allowInternal = false)
    /**
     * The UUID gives each call a distinct name. allowInternal is required because the name
     * contains .synczen-, which validateSegment otherwise rejects.
     */
    fun temporary(): RemotePath = checked(segments.dropLast(1) + ".synczen-upload-${UUID.randomUUID()}.part", allowInternal = true)
    val isTemporary: Boolean get() = segments.last().startsWith(".synczen-upload-") && segments.last().endsWith(".part")

    companion object {
        const val NAMESPACE = "SyncZen-v3"

        // Forme canonique d'un chemin (NFC + minuscules).
        fun canonical(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFC).lowercase()

        // Détecte les chemins qui, après canonicalisation, se retrouveraient sur le même
        // nom distant. On tient compte aussi des conflits fichier/dossier. On compare sur la forme canonique.
        fun collisions(paths: List<RemotePath>): Set<RemotePath> {
            // Maps each canonical prefix to the distinct raw spellings seen for it, with true
            // where the prefix is the whole path. So Docs/a with docs/a, or a file a beside a
            // folder a/b, put two entries under one key.
            val groups = mutableMapOf<String, MutableSet<Pair<String, Boolean>>>()
            // Counts whole paths per key to catch exact duplicates. Two identical paths add the
            // same pair, so their group keeps a size of 1.
            val rawCount = paths.groupingBy { it.collisionKey }.eachCount()
            for (path in paths) {
                for (index in 1..path.segments.size) {
                    val raw = path.segments.take(index).joinToString("/")
                    groups.getOrPut(canonical(raw)) { linkedSetOf() }.add(raw to (index == path.segments.size))
                }
            }
            val ambiguous = groups.filterValues { it.size > 1 }.keys +
                rawCount.filterValues { it > 1 }.keys
            // A path is reported when any of its prefixes, itself included, has an ambiguous key,
            // so every path in a clash is returned.
            return paths.filterTo(mutableSetOf()) { path ->
                (1..path.segments.size).any { index -> canonical(path.segments.take(index).joinToString("/")) in ambiguous }
            }
        }
        fun probe(name: String): RemotePath = checked(listOf(NAMESPACE, name), allowInternal = true)

        fun source(sourceUri: String, relative: List<String>): RemotePath {
            require(relative.isNotEmpty()) { "Chemin relatif vide" }
            relative.forEach { validateSegment(it, allowInternal = false) }
            // The hash gives each source URI a fixed-length folder name that passes validation.
            // The relative segments were already checked with internal names refused.
            return checked(listOf(NAMESPACE, "source-${sha256(sourceUri)}") + relative, allowInternal = true)
        }

        // Kotlin's toByteArray defaults to UTF-8, and each byte becomes two lowercase hex digits,
        // giving 64 characters.
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

        private fun checked(segments: List<String>, allowInternal: Boolean): RemotePath {
            // The depth limit includes the namespace and source folders.
            require(segments.size <= 64) { "Chemin trop profond" }
            segments.forEach { validateSegment(it, allowInternal) }
            return RemotePath(segments.toList())
        }

        fun validateSegment(name: String, allowInternal: Boolean = false) {
            require(name.isNotEmpty() && name !in setOf(".", "..")) { "Segment de chemin invalide" }
            require(name == name.trim() && !name.endsWith('.')) { "Nom ambigu : espace ou point terminal" }
            require(name.none { it.isISOControl() || it in "<>:\"/\\|?*%#" }) { "Caractère de chemin interdit" }
            // The limit is on UTF-8 bytes, so 80 three-byte characters already reach 240.
            require(name.toByteArray().size <= 240) { "Nom trop long" }
            require(allowInternal || !name.contains(".synczen-")) { "Nom réservé aux transferts temporaires" }
            // The stem is the text before the first dot, so con.txt and Aux.tar.gz are rejected,
            // as are names such as COM¹.
            val stem = name.substringBefore('.').uppercase()
            require(stem !in setOf("CON", "PRN", "AUX", "NUL") && !stem.matches(Regex("(?:COM|LPT)[1-9¹²³]"))) {
                "Nom de fichier réservé"
            }
        }
    }
}
