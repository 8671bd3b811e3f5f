/*
 * Encrypts and decrypts credential strings with AES-GCM, binding each ciphertext to a
 * caller-supplied context string as additional authenticated data, so a value decrypts only when
 * the same context is given again. The stored form is "v1:" plus Base64 of the IV followed by the
 * ciphertext and its tag. Encryption lets keyProvider create the key if it is absent; decryption
 * does not, and protect turns any failure into CredentialStorageException.
 */
package fr.brariro.synczen.data

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AesGcmCredentialCipher(
    private val keyProvider: (create: Boolean) -> SecretKey
) : CredentialCipher {
    override fun encrypt(value: String, context: String): String = protect {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed here, so the cipher makes a fresh one, which is read back through
            // cipher.iv when the envelope is built.
            init(Cipher.ENCRYPT_MODE, keyProvider(true))
            updateAAD(context.toByteArray(Charsets.UTF_8))
        }
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        "v1:" + Base64.getEncoder().encodeToString(cipher.iv + encrypted)
    }

    override fun decrypt(value: String, context: String): String = protect {
        require(value.startsWith("v1:")) { "Unsupported credential format" }
        val payload = Base64.getDecoder().decode(value.removePrefix("v1:"))
        // 28 bytes is the 12-byte IV plus the 16-byte (128-bit) tag, so an empty string encrypts
        // to exactly this minimum.
        require(payload.size >= 28) { "Invalid credential envelope" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                keyProvider(false),
                GCMParameterSpec(128, payload.copyOfRange(0, 12))
            )
            updateAAD(context.toByteArray(Charsets.UTF_8))
        }
        String(cipher.doFinal(payload, 12, payload.size - 12), Charsets.UTF_8)
    }

    private inline fun <T> protect(block: () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            throw CredentialStorageException(e)
        }
}
