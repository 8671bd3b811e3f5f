package log;

/**
 * Hands out the logger for a name.
 */
public interface LogFactory
{
    Log getLogger(String name);
}
