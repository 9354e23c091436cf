/*
 * Holds state, message and error code and turns them into a new SQLWarning on each toSQLWarning
 * call; warnings built from a WarningCode get error code 0.
 */
package com.nortebex.support;

import java.sql.SQLWarning;

// A warning from the driver or a notice from the server
public class Warning
{
    private final String m_sqlState;
    private final String m_message;
    private final int m_errorCode;

    public Warning(WarningCode code, String message)
    {
        this(code.getSqlState(), message, 0);
    }

    public Warning(String sqlState, String message, int errorCode)
    {
        m_sqlState = sqlState;
        m_message = message;
        m_errorCode = errorCode;
    }

    public SQLWarning toSQLWarning()
    {
        return new SQLWarning(m_message, m_sqlState, m_errorCode);
    }
}
