/*
 * Checks that each block keeps its flag state, the exact Flag instance, and its own copy of the
 * data.
 */
package library

import app.codec.Flag
import app.codec.FlaggedBlock
import app.codec.UnflaggedBlock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecTest {
    @Test
    fun blocksKeepTheirFlagStateAndAPrivateCopyOfTheirData() {
        val data = byteArrayOf(1, 2, 3)
        val flagged = FlaggedBlock(Flag.second, data)
        val unflagged = UnflaggedBlock(Flag.third, data)
        // Both blocks were given this same array, so changing it afterwards shows whether each one
        // copied it.
        data[0] = 9

        assertTrue(flagged.flagged)
        assertFalse(unflagged.flagged)
        assertSame(Flag.second, flagged.flag)
        assertSame(Flag.third, unflagged.flag)
        assertArrayEquals(byteArrayOf(1, 2, 3), flagged.data)
        assertArrayEquals(byteArrayOf(1, 2, 3), unflagged.data)
    }
}
