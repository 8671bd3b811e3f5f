package fr.brariro.synczen.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration de la version 3 à 4
 * Ajoute la colonne conflictResolutionStrategy à la table nas_config
 */
class ConflictResolutionMigration : Migration(3, 4) {

    /**
     * Existing rows get SKIP. SQLite requires a non-null default to add a NOT NULL column.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        // Ajoute la colonne avec la valeur par défaut 'SKIP'
        db.execSQL("""
            ALTER TABLE nas_config 
            ADD COLUMN conflictResolutionStrategy TEXT NOT NULL DEFAULT 'SKIP'
        """)
    }
}
