package logevent;

import log.Log;

/**
 * One recorded call on a logger: the Log method's name and its arguments, to be replayed once a
 * real logger is there.
 */
public final class LogEvent
{
    public final Log logger;
    public final String loggerName;
    public final String call;
    public final Object[] arguments;

    public LogEvent(Log logger, String loggerName, String call, Object... arguments)
    {
        this.logger = logger;
        this.loggerName = loggerName;
        this.call = call;
        this.arguments = arguments;
    }
}
