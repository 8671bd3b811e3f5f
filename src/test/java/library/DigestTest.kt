/*
 * Compares the digests with the JDK's MessageDigest and with bcprov's SHAKEDigest, on messages of
 * several lengths. Each digest object is reused across messages without a reset, so the same tests
 * also check that the doFinal(outOff, out) overload leaves the object ready for the next input.
 */
package library

import digest.SHA3Digest
import digest.SHA512Digest
import digest.SHAKEDigest
import java.security.MessageDigest
import org.bouncycastle.util.encoders.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DigestTest {
    // Lengths around SHA-512's padding boundaries and past one Keccak block.
    private val messages = listOf(0, 3, 111, 112, 127, 128, 200, 1000).map { size -> ByteArray(size) { (it * 7).toByte() } }

    private fun expected(algorithm: String, message: ByteArray) = MessageDigest.getInstance(algorithm).digest(message)

    @Test
    fun sha3GivesTheStandardDigestAndIsReadyAgainAfterDoFinal() {
        // One digest per size serves every message, so a wrong state after doFinal would break the
        // next message's result.
        for (bits in listOf(224, 256, 384, 512)) {
            val digest = SHA3Digest(bits)
            messages.forEach { message ->
                val out = ByteArray(bits / 8)
                digest.update(message, 0, message.size)
                assertEquals(bits / 8, digest.doFinal(0, out))
                assertArrayEquals("SHA3-$bits of ${message.size} bytes", expected("SHA3-$bits", message), out)
            }
        }
    }

    @Test
    fun sha512GivesTheStandardDigestAndIsReadyAgainAfterDoFinal() {
        val digest = SHA512Digest()
        messages.forEach { message ->
            val out = ByteArray(64)
            // Feeds one byte at a time, a different update path from the array update used for
            // SHA-3.
            message.forEach { digest.update(it) }
            assertEquals(64, digest.doFinal(0, out))
            assertArrayEquals("SHA-512 of ${message.size} bytes", expected("SHA-512", message), out)
        }
    }

    @Test
    fun sha512CopyGoesOnAloneAndRestoreTakesTheOthersState() {
        val original = SHA512Digest().apply { update("abc".toByteArray(), 0, 3) }
        // copy() returns Restorable, hence the cast.
        val copy = original.copy() as SHA512Digest
        copy.update("def".toByteArray(), 0, 3)
        original.update("xyz".toByteArray(), 0, 3)
        val fromCopy = ByteArray(64).also { copy.doFinal(0, it) }
        assertArrayEquals(expected("SHA-512", "abcdef".toByteArray()), fromCopy)

        // restored is finished after original's doFinal has reset original, so equal outputs show
        // that restore took the state itself and did not follow the other object.
        val restored = SHA512Digest().apply { restore(original) }
        val fromOriginal = ByteArray(64).also { original.doFinal(0, it) }
        val fromRestored = ByteArray(64).also { restored.doFinal(0, it) }
        assertArrayEquals(expected("SHA-512", "abcxyz".toByteArray()), fromOriginal)
        assertArrayEquals(fromOriginal, fromRestored)
    }

    @Test
    fun shakeGivesTheStandardOutputAtTheDefaultAndAnyLength() {
        // FIPS 202 outputs for the empty message.
        mapOf(
            128 to "7f9c2ba4e88f827d616045507605853ed73b8093f6efbc88eb1a6eacfa66ef26",
            256 to "46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762f" +
                "d75dc4ddd8c0f200cb05019d67b592f6fc821c49479ab48640292eacb3b7c4be",
        ).forEach { (strength, hex) ->
            val digest = SHAKEDigest(strength)
            // strength / 4 bytes is twice the strength in bits: 128 gives 32 bytes and 256 gives
            // 64, matching the 64- and 128-digit hex strings.
            val out = ByteArray(strength / 4)
            assertEquals(strength / 4, digest.doFinal(0, out))
            assertEquals(hex, Hex.toHexString(out))

            val message = messages.last()
            val long = ByteArray(500)
            digest.update(message, 0, message.size)
            // squeeze takes the offset first and the length in bytes, and returns the count; the
            // reference is bcprov's own SHAKE fed the same message.
            assertEquals(500, digest.squeeze(0, long, 500))
            val reference = org.bouncycastle.crypto.digests.SHAKEDigest(strength).apply { update(message, 0, message.size) }
            assertArrayEquals(ByteArray(500).also { reference.doFinal(it, 0, 500) }, long)
        }
    }

    @Test
    fun unsupportedSizesAreRefused() {
        assertEquals("'bitLength' 100 not supported for SHA-3", assertThrows(IllegalArgumentException::class.java) { SHA3Digest(100) }.message)
        assertEquals("'bitStrength' 512 not supported for SHAKE", assertThrows(IllegalArgumentException::class.java) { SHAKEDigest(512) }.message)
    }
}
