/*
 * Thin wrappers over the DSILogger's logger: errors and warnings at FINE, info at FINER, debug and
 * entry traces at FINEST.
 */
package com.nortebex.support;

import com.nortebex.dsi.core.impl.DSILogger;

import java.util.logging.Level;

// Writes to a driver log. A driver stays quiet unless its log is turned on, so all levels are fine ones.
public class LogUtilities
{
    public static void logError(Throwable t, DSILogger log)
    {
        log.getLogger().log(Level.FINE, t.toString(), t);
    }

    public static void logError(String message, DSILogger log)
    {
        // Errors and warnings share FINE, so only the text tells them apart.
        log.getLogger().log(Level.FINE, message);
    }

    public static void logWarning(String message, DSILogger log)
    {
        log.getLogger().log(Level.FINE, message);
    }

    public static void logInfo(String message, DSILogger log)
    {
        log.getLogger().log(Level.FINER, message);
    }

    public static void logDebug(String message, DSILogger log)
    {
        log.getLogger().log(Level.FINEST, message);
    }

    public static void logFunctionEntrance(DSILogger log)
    {
        // Checked first because filling a Throwable's stack trace costs time even when FINEST is
        // off.
        if (log.getLogger().isLoggable(Level.FINEST))
        {
            // Frame 0 is this method, and frame 1 is the method that called it.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            log.getLogger().log(Level.FINEST, "Entering " + caller.getClassName() + "." + caller.getMethodName());
        }
    }
}
