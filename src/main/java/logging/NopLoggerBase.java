/*
 * Gives every no-op logger a string such as logging.NopLogger(NOP).
 */
package logging;

public abstract class NopLoggerBase
    extends LoggerBase
{
    private static final long serialVersionUID = 9044267456635152283L;

    @Override
    public final String toString()
    {
        return getClass().getName() + "(NOP)";
    }
}
