package crypto;

/**
 * Process-wide constraint on the library's cryptographic services.
 */
public final class ConstraintChecker
{
    /**
     * System property that, set to "true", forbids building the services in this process (for
     * instance where only a certified platform provider may hash).
     */
    public static final String DISABLED_PROPERTY = "crypto.services.disabled";

    private ConstraintChecker()
    {
    }

    public static void check()
    {
        if (Boolean.getBoolean(DISABLED_PROPERTY))
        {
            throw new IllegalStateException("Cryptographic services are disabled by " + DISABLED_PROPERTY);
        }
    }
}
