package util;

/**
 * Helpers shared by the library parts.
 */
public final class DocumentNameResolver
{
    /**
     * The least security strength, in bits, that a service may offer.
     */
    public static final int MINIMUM_STRENGTH = 112;

    private DocumentNameResolver()
    {
    }

    /**
     * A private copy of data, so a later change to the caller's array does not reach the holder;
     * null stays null.
     */
    public static byte[] copy(byte[] data)
    {
        return data == null ? null : data.clone();
    }

    /**
     * Refuses a service whose security strength is below MINIMUM_STRENGTH.
     */
    public static void checkStrength(int bits, Object service)
    {
        if (bits < MINIMUM_STRENGTH)
        {
            throw new IllegalArgumentException(service.getClass().getSimpleName() + ": " + bits
                + "-bit strength is below " + MINIMUM_STRENGTH);
        }
    }
}
