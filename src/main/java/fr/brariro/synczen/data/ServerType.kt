/*
 * Lists the two server kinds, SMB and WebDAV.
 */
package fr.brariro.synczen.data

enum class ServerType {
    SMB, WEBDAV
}
