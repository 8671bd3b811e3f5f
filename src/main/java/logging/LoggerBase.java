/*
 * Serializable base for Log implementations, adding only a version id.
 */
package logging;

import java.io.Serializable;

import log.Log;

public abstract class LoggerBase
    implements Log, Serializable
{
    private static final long serialVersionUID = 7535258609338176893L;
}
