/*
 * Hands out one SubstituteLogger per name, and all of them share one event queue.
 */
package logging;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import log.Log;
import log.LogFactory;

public final class SubstituteLoggerFactory
    implements LogFactory
{
    /**
     * Read only when a logger is created, so changing it affects only loggers created afterwards.
     */
    public boolean useNop = false;
    public final HashMap loggers = new HashMap();
    public final LinkedBlockingQueue eventQueue = new LinkedBlockingQueue();

    /**
     * synchronized, so concurrent calls with the same name get the same instance.
     */
    @Override
    public final synchronized Log getLogger(String name)
    {
        SubstituteLogger logger = (SubstituteLogger)this.loggers.get(name);
        if (logger == null)
        {
            logger = new SubstituteLogger(name, this.eventQueue, this.useNop);
            this.loggers.put(name, logger);
        }

        return logger;
    }
}
