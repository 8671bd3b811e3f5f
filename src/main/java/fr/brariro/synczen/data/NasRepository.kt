package fr.brariro.synczen.data

import android.content.Context
import java.util.Properties
import java.util.concurrent.CancellationException
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials

/**
 * Builds the safe transport for the configured server, and tests it with the unsaved values of
 * the form.
 */
class NasRepository(private val config: NasConfig, private val context: Context) {

    /**
     * SMB addresses are smb://host[:port]/share[/folder]; WebDAV addresses are https:// URLs.
     */
    fun safeTransport(): SafeRemoteTransport = when (config.serverType) {
        ServerType.SMB -> SmbSafeTransport(
            config.address.trim(),
            BaseContext(
                PropertyConfiguration(Properties().apply {
                    // Publication relies on SMB2's exclusive create and non-replacing rename.
                    setProperty("jcifs.smb.client.minVersion", "SMB202")
                    setProperty("jcifs.smb.client.maxVersion", "SMB311")
                })
            ).withCredentials(NtlmPasswordAuthenticator("", config.username, config.password))
        )
        ServerType.WEBDAV -> WebDavSafeTransport(
            config.address.trim(),
            WebDavSecurity.client(),
            Credentials.basic(config.username, config.password),
        )
    }

    /**
     * Reaches the server with the publication checks that a sync run makes, and creates the
     * SyncZen folder there; on Wi-Fi when one is available.
     */
    suspend fun testConnection(): NasResult = withContext(Dispatchers.IO) {
        val bound = NetworkUtils.bindToWifiIfAvailable(context)
        try {
            val transport = safeTransport()
            transport.verifyPublicationSupport()
            transport.ensureParents(RemotePath.probe(".synczen-test"))
            NasResult.Success("OK : ${config.serverType.name} joignable, publication sûre vérifiée")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NasResult.Failure(e.message ?: e.javaClass.simpleName)
        } finally {
            if (bound) NetworkUtils.unbind(context)
        }
    }
}
