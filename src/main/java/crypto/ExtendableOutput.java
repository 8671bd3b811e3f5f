package crypto;

/**
 * A function whose output can be drawn at any length.
 */
public interface ExtendableOutput
{
    ServiceProperties serviceProperties();
}
