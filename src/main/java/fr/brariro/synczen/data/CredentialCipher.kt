/*
 * Turns credential strings into stored text and back, given a context string.
 */
package fr.brariro.synczen.data

interface CredentialCipher {
    fun encrypt(value: String, context: String): String
    fun decrypt(value: String, context: String): String
}
