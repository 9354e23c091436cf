/*
 * Every method is synchronized on the chain, so warnings posted from other threads land whole;
 * postWarning converts a Warning, get returns the head and clear drops everything.
 */
package com.nortebex.support;

import java.sql.SQLWarning;

// Keeps warnings as one SQLWarning chain, in the order they came
public class WarningChain implements IWarningListener
{
    private SQLWarning m_first;

    public synchronized void postWarning(Warning warning)
    {
        add(warning.toSQLWarning());
    }

    // The warning is copied without its own chain, so adding each warning of a chain adds each once
    public synchronized void add(SQLWarning chained)
    {
        SQLWarning warning = new SQLWarning(chained.getMessage(), chained.getSQLState(), chained.getErrorCode(), chained.getCause());
        if (m_first == null)
            m_first = warning;
        else
            m_first.setNextWarning(warning);
    }

    public synchronized SQLWarning get()
    {
        return m_first;
    }

    public synchronized void clear()
    {
        m_first = null;
    }
}
