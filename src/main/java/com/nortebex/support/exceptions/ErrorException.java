/*
 * Carries an SQLSTATE, an error code and an ExceptionType beside the usual message and cause.
 * Server errors come in through the full constructor with their own code. Keyed errors take the
 * state from a DiagState, error code 0, and a message looked up by component and key.
 */
package com.nortebex.support.exceptions;

import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.impl.DSIDriverSingleton;

/**
 * A driver or server error. Its message is the component's message for the key, or the server's
 * message; the JDBC layer turns it into the java.sql exception its type names.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_sqlState;
    private final int m_errorCode;
    private final ExceptionType m_type;

    public ErrorException(String sqlState, int errorCode, ExceptionType type, String message, Throwable cause)
    {
        super(message, cause);
        m_sqlState = sqlState;
        m_errorCode = errorCode;
        m_type = type;
    }

    public ErrorException(DiagState state, int componentId, String key, String[] params, Throwable cause)
    {
        // The public keyed form always reports ExceptionType.DEFAULT; subclasses pick another type
        // through the protected constructor.
        this(state, ExceptionType.DEFAULT, componentId, key, params, cause);
    }

    protected ErrorException(DiagState state, ExceptionType type, int componentId, String key, Object[] params, Throwable cause)
    {
        // The text is loaded in the locale of the driver singleton, with params passed through to
        // the message source.
        this(state.getSqlState(), 0, type, VDriver.s_msgSrc.loadMessage(
                DSIDriverSingleton.getInstance().getLocale(), componentId, key, params), cause);
    }

    public String getSQLState()
    {
        return m_sqlState;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public ExceptionType getExceptionType()
    {
        return m_type;
    }
}
