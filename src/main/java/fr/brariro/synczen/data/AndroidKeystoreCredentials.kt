/*
 * Owns the one Android Keystore AES key used for NAS credentials and the single cipher built on
 * it. key() returns the key stored under a fixed alias. When that key is missing, it generates a
 * 256-bit GCM key only if create is true, and otherwise fails with IllegalStateException. The key
 * requires randomized encryption, which is why the cipher lets the platform choose each IV.
 */
package fr.brariro.synczen.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object AndroidKeystoreCredentials {
    val cipher: CredentialCipher by lazy { AesGcmCredentialCipher(::key) }

    /**
     * Synchronized so that two first-time callers cannot both find the alias missing and each
     * generate a key.
     */
    @Synchronized
    fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(ALIAS)) return keyStore.getKey(ALIAS, null) as SecretKey
        check(create) { "NAS credential key is missing" }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
            }
            .generateKey()
    }

    private const val ALIAS = "synczen.nas.credentials.v1"
}
