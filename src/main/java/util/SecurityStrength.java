package util;

/**
 * The least security strength that the library's services accept.
 */
public final class SecurityStrength
{
    /**
     * The least security strength, in bits, that a service may offer.
     */
    public static final int MINIMUM_STRENGTH = 112;

    private SecurityStrength()
    {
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
