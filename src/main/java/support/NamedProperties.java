/*
 * Immutable pair of a service name and an integer purpose, handed back unchanged by the two
 * ServiceProperties getters; neither value is checked or converted.
 */
package support;

import crypto.ServiceProperties;

public final class NamedProperties
    implements ServiceProperties
{
    private final String serviceName;
    private final int purpose;

    public NamedProperties(String serviceName, int purpose)
    {
        this.serviceName = serviceName;
        this.purpose = purpose;
    }

    @Override
    public String getServiceName()
    {
        return serviceName;
    }

    @Override
    public int getPurpose()
    {
        return purpose;
    }
}
