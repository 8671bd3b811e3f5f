/*
 * Wraps a credential storage failure in a fixed French user message.
 */
package fr.brariro.synczen.data

class CredentialStorageException(cause: Throwable) : Exception(
    "Identifiants NAS indisponibles : configuration conservée. Aucun remplacement automatique.", cause
)
