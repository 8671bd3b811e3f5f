/*
 * Discards every log call. Each is-enabled check returns false, so callers that test before
 * logging skip building messages. The logger reports its name as "NOP", and one shared INSTANCE
 * serves all users.
 */
package logging;

import java.io.IOException;

import jcifs.Address;
import jcifs.ResolverType;

public final class NopLogger
    extends NopLoggerBase
{
    private static final long serialVersionUID = -517220405410904473L;

    /**
     * The shared instance.
     */
    public static final NopLogger INSTANCE = new NopLogger();

    /**
     * Returning false lets callers skip costly message building before calling trace.
     */
    @Override
    public final boolean isTraceEnabled()
    {
        return false;
    }

    @Override
    public final void trace(String msg)
    {
    }

    @Override
    public final boolean isDebugEnabled()
    {
        return false;
    }

    @Override
    public final void debugFailure(Exception e, String msg)
    {
    }

    @Override
    public final void debug(String msg)
    {
    }

    @Override
    public final boolean isInfoEnabled()
    {
        return false;
    }

    @Override
    public final void logAddress(Address t)
    {
    }

    @Override
    public final String getName()
    {
        return "NOP";
    }

    @Override
    public final void logThrowable(String msg, Throwable ex)
    {
    }

    @Override
    public final void info(String msg)
    {
    }

    @Override
    public final void warn(String msg)
    {
    }

    @Override
    public final void warnFailure(Exception e, String msg)
    {
    }

    @Override
    public final void error(String msg)
    {
    }

    @Override
    public final void logValue(Object objectToIgnore, String msg)
    {
    }

    @Override
    public final void errorFailure(Exception e, String msg)
    {
    }

    /**
     * The varargs array is accepted and ignored.
     */
    @Override
    public final void logArgs(Object... ignore)
    {
    }

    @Override
    public final void logIoFailure(String msg, IOException e)
    {
    }

    /**
     * Both arguments are ignored, as in every other logging method here.
     */
    @Override
    public final void logResolution(Object objectToIgnore, ResolverType res)
    {
    }
}
