package fr.brariro.synczen.data

/**
 * Stratégie de résolution en cas de conflit de nom de fichier
 */
enum class ConflictResolutionStrategy {
    /**
     * Ignorer le fichier s'il existe déjà
     */
    SKIP,

    /**
     * Écraser le fichier existant
     */
    OVERWRITE,

    /**
     * Renommer le nouveau fichier automatiquement
     */
    RENAME
}
