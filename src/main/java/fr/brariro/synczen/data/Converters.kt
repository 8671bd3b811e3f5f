package fr.brariro.synczen.data

import androidx.room.TypeConverter

/**
 * Convertisseurs de types pour Room
 * 
 * Room ne peut pas stocker directement des enum dans SQLite.
 * Ces convertisseurs traduisent automatiquement entre
 * les types Kotlin (enum) et les types SQL (String).
 */
class Converters {
    
    @TypeConverter
    fun fromSyncStatus(value: SyncStatus): String {
        // Stores the constant name rather than the ordinal, so reordering constants keeps saved
        // rows valid.
        return value.name
    }

    @TypeConverter
    fun toSyncStatus(value: String): SyncStatus {
        // valueOf throws IllegalArgumentException on an unknown name, so renaming a constant
        // breaks reading existing rows.
        return SyncStatus.valueOf(value)
    }

    @TypeConverter
    fun fromServerType(value: ServerType): String {
        return value.name
    }

    @TypeConverter
    fun toServerType(value: String): ServerType {
        return ServerType.valueOf(value)
    }

    @TypeConverter
    fun fromConflictResolutionStrategy(value: ConflictResolutionStrategy): String {
        return value.name
    }

    @TypeConverter
    fun toConflictResolutionStrategy(value: String): ConflictResolutionStrategy {
        return ConflictResolutionStrategy.valueOf(value)
    }
}
