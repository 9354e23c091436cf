/*
 * Wraps the java.util.logging Logger of a given name. isEnabled is true only when FINE messages
 * would be logged for that name, so callers can check it before building log text.
 */
package com.nortebex.dsi.core.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

// The driver's log, written through java.util.logging
public class DSILogger
{
    private final Logger m_logger;

    public DSILogger(String name)
    {
        m_logger = Logger.getLogger(name);
    }

    public boolean isEnabled()
    {
        return m_logger.isLoggable(Level.FINE);
    }

    public Logger getLogger()
    {
        return m_logger;
    }
}
