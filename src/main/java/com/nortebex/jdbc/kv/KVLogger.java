/*
 * Wraps the connection's logger so that the routable-get classes log through LogUtilities at
 * error, info or debug level.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

// Writes the routable-get subsystem's messages to the connection's log
class KVLogger
{
    private final DSILogger log;

    KVLogger(DSILogger log)
    {
        this.log = log;
    }

    boolean isEnabled()
    {
        return log.isEnabled();
    }

    void logError(String message, Throwable cause)
    {
        // The cause is appended after ": " by its toString, so its class and message appear in the
        // text.
        LogUtilities.logError(message + ": " + cause, log);
    }

    void logInfo(String message)
    {
        LogUtilities.logInfo(message, log);
    }

    void logDebug(String message)
    {
        LogUtilities.logDebug(message, log);
    }
}
