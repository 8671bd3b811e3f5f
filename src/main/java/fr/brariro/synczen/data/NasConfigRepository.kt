/*
 * Maps between NasConfig, holding the credentials in clear, and the stored row. Both credentials
 * are encrypted on every write and decrypted on every read, including each emission of the
 * observed flow. Each encrypt and its matching decrypt pass the same context string, built from
 * the configuration's id and the field name.
 */
package fr.brariro.synczen.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads and writes the NAS configuration with the credentials in clear; in the database they are
 * stored only encrypted, under the contexts "$id:username" and "$id:password" that
 * CredentialMigration uses too.
 */
class NasConfigRepository(db: AppDatabase) {
    private val dao = db.nasConfigDao()
    /**
     * One cipher shared by all methods; the repository keeps no other state.
     */
    private val cipher = AndroidKeystoreCredentials.cipher

    /**
     * When no row exists, the flow emits null rather than failing.
     */
    fun observeConfig(): Flow<NasConfig?> = dao.observeConfig().map { it?.toNasConfig() }

    suspend fun getConfig(): NasConfig? = dao.getConfig()?.toNasConfig()

    /**
     * Only ciphertext reaches the stored row; every other field is copied as it is.
     */
    suspend fun upsert(config: NasConfig) = dao.upsert(
        StoredNasConfig(
            id = config.id,
            serverType = config.serverType,
            address = config.address,
            usernameEncrypted = cipher.encrypt(config.username, "${config.id}:username"),
            passwordEncrypted = cipher.encrypt(config.password, "${config.id}:password"),
            sourceFolderUris = config.sourceFolderUris,
            wifiSsid = config.wifiSsid,
            requireCharging = config.requireCharging,
            conflictResolutionStrategy = config.conflictResolutionStrategy,
            lastSyncTimestamp = config.lastSyncTimestamp,
        )
    )

    /**
     * Decrypts with the row's own id, so a row has to be read back with the id it was saved under.
     */
    private fun StoredNasConfig.toNasConfig() = NasConfig(
        id = id,
        serverType = serverType,
        address = address,
        username = cipher.decrypt(usernameEncrypted, "$id:username"),
        password = cipher.decrypt(passwordEncrypted, "$id:password"),
        sourceFolderUris = sourceFolderUris,
        wifiSsid = wifiSsid,
        requireCharging = requireCharging,
        conflictResolutionStrategy = conflictResolutionStrategy,
        lastSyncTimestamp = lastSyncTimestamp,
    )
}
