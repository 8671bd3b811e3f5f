/*
 * Runs the shared publication checks of PublicationTest against the Apache WebDAV server, plus two
 * refusals specific to WebDAV.
 */
package fr.brariro.synczen

import fr.brariro.synczen.data.NasResult
import fr.brariro.synczen.servers.Apache
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class WebDavPublicationTest : PublicationTest() {
    override val server = Apache

    @Test
    fun plainHttpIsRefused() {
        // Both tests expect a NasResult.Failure with the exact message, not an exception thrown by
        // test.
        assertEquals(
            NasResult.Failure("WebDAV bloqué : HTTPS obligatoire. Configuration conservée ; renseignez une adresse HTTPS pour utiliser cette destination."),
            test(config.copy(address = "http://localhost:${Apache.port}/dav/"))
        )
    }

    @Test
    fun redirectIsRefusedNotFollowed() {
        assertEquals(
            NasResult.Failure("Redirection WebDAV refusée (HTTP 302). Renseignez directement l'adresse HTTPS finale ; aucun suivi automatique."),
            test(config.copy(address = "https://localhost:${Apache.port}/redirect-me/"))
        )
    }
}
