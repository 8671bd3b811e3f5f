package crypto;

/**
 * Describes a cryptographic service.
 */
public interface ServiceProperties
{
    String getServiceName();

    int getPurpose();
}
