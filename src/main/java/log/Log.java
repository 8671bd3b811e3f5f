/*
 * Interface only: each method is implemented elsewhere, for instance by RecordingLogger, which
 * turns every call into a queued LogEvent.
 */
package log;

import java.io.IOException;

import jcifs.Address;
import jcifs.ResolverType;

/**
 * A named logger: level checks, plain messages, failures and the values the SMB client logs.
 */
public interface Log
{
    String getName();

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void trace(String msg);

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    /**
     * The three Failure methods take the exception first, while logThrowable and logIoFailure
     * below take the message first.
     */
    void debugFailure(Exception e, String msg);

    void warnFailure(Exception e, String msg);

    void errorFailure(Exception e, String msg);

    void logThrowable(String msg, Throwable ex);

    void logIoFailure(String msg, IOException e);

    void logAddress(Address address);

    void logValue(Object value, String msg);

    void logArgs(Object... args);

    void logResolution(Object value, ResolverType resolver);
}
