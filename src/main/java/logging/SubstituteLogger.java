/*
 * Stands in for a named logger until a real delegate is assigned. Every Log method forwards to
 * resolveLogger. That method returns the delegate once it is set. Before then it returns the
 * shared no-op logger when useNop is on, or else a RecordingLogger that holds the factory's event
 * queue. Equality and hash code depend only on the name. supportsEventLogging checks the delegate
 * by reflection and caches the answer.
 */
package logging;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jcifs.Address;
import jcifs.ResolverType;
import log.Log;
import logevent.LogEvent;
import support.RecordingLogger;

public final class SubstituteLogger
    implements Log
{
    /**
     * volatile, so a delegate set on one thread is seen by other threads calling resolveLogger.
     */
    public volatile Log delegate;
    /**
     * Null until supportsEventLogging first runs, then holds the cached answer.
     */
    public Boolean eventAware;
    /**
     * Set only when the delegate has a public log(LogEvent) method.
     */
    public Method logMethod;
    /**
     * Created on first need and reused for later calls before a delegate is set.
     */
    public RecordingLogger recordingLogger;
    public final String name;
    /**
     * The queue passed in from the factory, handed on to the recording logger.
     */
    public final Queue eventQueue;
    public final boolean useNop;

    public SubstituteLogger(String name, LinkedBlockingQueue eventQueue, boolean useNop)
    {
        this.name = name;
        this.eventQueue = eventQueue;
        this.useNop = useNop;
    }

    @Override
    public final boolean isTraceEnabled()
    {
        return this.resolveLogger().isTraceEnabled();
    }

    @Override
    public final void trace(String msg)
    {
        this.resolveLogger().trace(msg);
    }

    @Override
    public final boolean isDebugEnabled()
    {
        return this.resolveLogger().isDebugEnabled();
    }

    @Override
    public final void debugFailure(Exception ex, String msg)
    {
        this.resolveLogger().debugFailure(ex, msg);
    }

    @Override
    public final void debug(String msg)
    {
        this.resolveLogger().debug(msg);
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        SubstituteLogger e = (SubstituteLogger)o;
        // Only names are compared, which matches hashCode using name.hashCode().
        if (!name.equals(e.name))
        {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isInfoEnabled()
    {
        return this.resolveLogger().isInfoEnabled();
    }

    @Override
    public final void logAddress(Address t)
    {
        this.resolveLogger().logAddress(t);
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void logThrowable(String msg, Throwable ex)
    {
        this.resolveLogger().logThrowable(msg, ex);
    }

    @Override
    public final int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public final void info(String msg)
    {
        this.resolveLogger().info(msg);
    }

    @Override
    public final void warn(String msg)
    {
        this.resolveLogger().warn(msg);
    }

    @Override
    public final void warnFailure(Exception ex, String msg)
    {
        this.resolveLogger().warnFailure(ex, msg);
    }

    @Override
    public final void error(String msg)
    {
        this.resolveLogger().error(msg);
    }

    @Override
    public final void logValue(Object objectToIgnore, String msg)
    {
        this.resolveLogger().logValue(objectToIgnore, msg);
    }

    @Override
    public final void errorFailure(Exception ex, String msg)
    {
        this.resolveLogger().errorFailure(ex, msg);
    }

    @Override
    public final void logArgs(Object... argArray)
    {
        this.resolveLogger().logArgs(argArray);
    }

    @Override
    public final void logIoFailure(String msg, IOException ioe)
    {
        this.resolveLogger().logIoFailure(msg, ioe);
    }

    @Override
    public final void logResolution(Object objectToIgnore, ResolverType res)
    {
        this.resolveLogger().logResolution(objectToIgnore, res);
    }

    // Uses the delegate once set; until then either discards or records the calls.
    public final Log resolveLogger()
    {
        // Once a delegate is set it takes precedence, and the no-op and recording paths are no
        // longer used.
        if (delegate != null)
        {
            return delegate;
        }
        if (this.useNop)
        {
            return NopLogger.INSTANCE;
        }
        // The recording logger is wired once with this logger, its name and the event queue.
        if (this.recordingLogger == null)
        {
            this.recordingLogger = new RecordingLogger();
            recordingLogger.logger = this;
            recordingLogger.name = this.name;
            recordingLogger.eventQueue = this.eventQueue;
        }
        return this.recordingLogger;
    }

    // Checks once whether the delegate has a log(LogEvent) method.
    public final boolean supportsEventLogging()
    {
        Boolean eventAware = this.eventAware;
        // The cached result is returned without checking again, even if the delegate later
        // changes.
        if (eventAware != null)
        {
            return eventAware;
        }
        try
        {
            // This line needs delegate to be set; getMethod finds public methods only, including
            // inherited ones.
            logMethod = delegate.getClass().getMethod("log", LogEvent.class);
            this.eventAware = Boolean.TRUE;
        }
        catch (NoSuchMethodException e)
        {
            this.eventAware = Boolean.FALSE;
        }
        return this.eventAware;
    }
}
