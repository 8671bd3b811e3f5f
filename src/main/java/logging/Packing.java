package logging;

/**
 * Big-endian packing of primitive values into byte arrays.
 */
public final class Packing
{
    private Packing()
    {
    }

    /**
     * Writes the eight bytes of value at off, most significant first.
     */
    public static void writeLong(long value, byte[] out, int off)
    {
        for (int i = 0; i < 8; i++)
        {
            out[off + i] = (byte)(value >>> (56 - 8 * i));
        }
    }
}
