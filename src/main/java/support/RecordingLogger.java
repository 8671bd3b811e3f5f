/*
 * Each Log method goes through record, which wraps the method's name and its arguments in a
 * LogEvent with the current logger and name fields and appends it to eventQueue, so events queue
 * up in call order. The three fields are public and never assigned here: whoever creates the
 * recorder must set eventQueue before the first call, or record throws a NullPointerException.
 */
package support;

import java.io.IOException;
import java.util.Queue;

import jcifs.Address;
import jcifs.ResolverType;
import log.Log;
import logevent.LogEvent;

/**
 * Records every call as a LogEvent in eventQueue, under name, for the logger that stands in until
 * a delegate is set. Every level is enabled, so nothing is lost before the delegate decides.
 */
public final class RecordingLogger
    implements Log
{
    /**
     * Read at each record call, so every event carries whichever delegate was set when it was
     * logged.
     */
    public Log logger;
    public String name;
    public Queue eventQueue;

    @SuppressWarnings("unchecked")
    private void record(String call, Object... arguments)
    {
        eventQueue.add(new LogEvent(logger, name, call, arguments));
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isTraceEnabled()
    {
        return true;
    }

    @Override
    public boolean isDebugEnabled()
    {
        return true;
    }

    @Override
    public boolean isInfoEnabled()
    {
        return true;
    }

    @Override
    public void trace(String msg)
    {
        record("trace", msg);
    }

    @Override
    public void debug(String msg)
    {
        record("debug", msg);
    }

    @Override
    public void info(String msg)
    {
        record("info", msg);
    }

    @Override
    public void warn(String msg)
    {
        record("warn", msg);
    }

    @Override
    public void error(String msg)
    {
        record("error", msg);
    }

    @Override
    public void debugFailure(Exception e, String msg)
    {
        record("debugFailure", e, msg);
    }

    @Override
    public void warnFailure(Exception e, String msg)
    {
        record("warnFailure", e, msg);
    }

    @Override
    public void errorFailure(Exception e, String msg)
    {
        record("errorFailure", e, msg);
    }

    @Override
    public void logThrowable(String msg, Throwable ex)
    {
        // Arguments keep each method's parameter order, so this event holds the message first,
        // unlike the Failure methods.
        record("logThrowable", msg, ex);
    }

    @Override
    public void logIoFailure(String msg, IOException e)
    {
        record("logIoFailure", msg, e);
    }

    @Override
    public void logAddress(Address address)
    {
        record("logAddress", address);
    }

    @Override
    public void logValue(Object value, String msg)
    {
        record("logValue", value, msg);
    }

    @Override
    public void logArgs(Object... args)
    {
        // Java hands an Object[] straight through as the varargs array, so logArgs(1, 2) records
        // the arguments [1, 2], not one array wrapped in another.
        record("logArgs", args);
    }

    @Override
    public void logResolution(Object value, ResolverType resolver)
    {
        record("logResolution", value, resolver);
    }
}
