/*
 * Reads a server message's fields by one-letter code: C for state, M for message, S for severity,
 * D for detail, H for hint, and V parsed as the error code. buildException turns them into an
 * ErrorException whose type follows the state's class and whose message is the toString text.
 */
package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.util.Map;

// The fields of an error or notice message from the server
public class ServerErrorData
{
    private final Map<Character, String> m_fields;

    public ServerErrorData(Map<Character, String> fields)
    {
        m_fields = fields;
    }

    public String getSQLState()
    {
        return m_fields.get('C');
    }

    public String getMessage()
    {
        return m_fields.get('M');
    }

    // The server's numeric error code, 0 when it sent none
    public int getErrorCode()
    {
        String code = m_fields.get('V');
        // A non-numeric V field makes Integer.parseInt throw NumberFormatException.
        return code == null ? 0 : Integer.parseInt(code);
    }

    @Override
    public String toString()
    {
        // For C=42P01, V=7, S=ERROR, M=bad and D=x this gives "[Backend][VJDBC](7) ERROR: bad",
        // then a new line and "  DETAIL: x"; a missing S or M appears as null.
        StringBuilder text = new StringBuilder("[Backend][VJDBC](" + getErrorCode() + ") ");
        text.append(m_fields.get('S')).append(": ").append(getMessage());
        if (m_fields.containsKey('D'))
            text.append("\n  DETAIL: ").append(m_fields.get('D'));
        if (m_fields.containsKey('H'))
            text.append("\n  HINT: ").append(m_fields.get('H'));
        return text.toString();
    }

    public ErrorException buildException()
    {
        String state = getSQLState();
        return new ErrorException(state, getErrorCode(), getExceptionTypeForSQLState(state), toString(), null);
    }

    // The kind of java.sql exception for an SQLSTATE, by its class (the first two characters)
    public static ExceptionType getExceptionTypeForSQLState(String sqlState)
    {
        if (sqlState == null || sqlState.length() < 2)
            return ExceptionType.DEFAULT;
        // Only the class decides, so 42P01 gives SYNTAX_ERROR and 57014 falls to DEFAULT; the
        // match is case-sensitive, so 0a000 also gives DEFAULT.
        switch (sqlState.substring(0, 2))
        {
            case "08": return ExceptionType.NON_TRANSIENT_CONNECTION;
            case "0A": return ExceptionType.FEATURE_NOT_SUPPORTED;
            case "22": return ExceptionType.DATA;
            case "23": return ExceptionType.INTEGRITY_CONSTRAINT;
            case "28": return ExceptionType.INVALID_AUTHORIZATION;
            case "40": return ExceptionType.TRANSACTION_ROLLBACK;
            case "42": return ExceptionType.SYNTAX_ERROR;
            default: return ExceptionType.DEFAULT;
        }
    }
}
