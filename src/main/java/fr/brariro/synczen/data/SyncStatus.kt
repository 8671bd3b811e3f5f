/*
 * Outcome states stored in each sync log entry's status.
 */
package fr.brariro.synczen.data

enum class SyncStatus { SUCCESS, FAILURE, RUNNING }
