/*
 * Represents an outcome as success, failure or skip, each carrying a message.
 */
package fr.brariro.synczen.data

sealed class NasResult {
    data class Success(val message: String) : NasResult()
    data class Failure(val message: String) : NasResult()
    data class Skipped(val message: String) : NasResult()
}
