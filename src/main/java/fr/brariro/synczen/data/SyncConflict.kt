/*
 * Message-only exception that the scanner throws to abort a sync run.
 */
package fr.brariro.synczen.data

class SyncConflict(message: String) : Exception(message)
