/*
 * Runs every PublicationTest case against the Samba loopback server and adds two SMB address
 * checks: an address without a share fails with the transport's own message, while a share written
 * without a trailing slash still connects.
 */
package fr.brariro.synczen

import fr.brariro.synczen.data.NasResult
import fr.brariro.synczen.servers.Samba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class SmbPublicationTest : PublicationTest() {
    override val server = Samba

    @Test
    fun addressWithoutShareGivesTheTransportsMessage() {
        assertEquals(NasResult.Failure("Partage SMB obligatoire"), test(config.copy(address = "smb://127.0.0.1:${Samba.port}/")))
    }

    @Test
    fun shareWithoutTrailingSlashIsReached() {
        val result = test(config.copy(address = "smb://127.0.0.1:${Samba.port}/share"))
        assertTrue("$result", result is NasResult.Success)
    }
}
