/*
 * Picks the java.sql exception subclass that matches an ErrorException's type and copies its SQL
 * state, message and error code into it. One shared instance does the work; VDriver uses it when
 * opening a session fails.
 */
package com.nortebex.exceptions;

import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLRecoverableException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLTransientException;

// Turns driver and server errors into the java.sql exception class of their type
public class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * The caller receives the java.sql subclass, and the original ErrorException is kept as its
     * cause.
     */
    public SQLException toSQLException(ErrorException ex)
    {
        SQLException sqlEx = toSQLException(ex.getSQLState(), ex.getMessage(), ex.getErrorCode(), ex.getExceptionType());
        // The exception built by the other overload has no cause yet, so this single initCause
        // call succeeds.
        sqlEx.initCause(ex);
        return sqlEx;
    }

    /**
     * The arguments are passed in the order (reason, SQLState, vendorCode) that the java.sql
     * constructors expect. For example, a BadAuthException arrives as INVALID_AUTHORIZATION and
     * leaves as an SQLInvalidAuthorizationSpecException.
     */
    public SQLException toSQLException(String sqlState, String message, int errorCode, ExceptionType type)
    {
        // Switching on a null type throws NullPointerException.
        switch (type)
        {
            case DATA: return new SQLDataException(message, sqlState, errorCode);
            case FEATURE_NOT_SUPPORTED: return new SQLFeatureNotSupportedException(message, sqlState, errorCode);
            case INTEGRITY_CONSTRAINT: return new SQLIntegrityConstraintViolationException(message, sqlState, errorCode);
            case INVALID_AUTHORIZATION: return new SQLInvalidAuthorizationSpecException(message, sqlState, errorCode);
            case NON_TRANSIENT: return new SQLNonTransientException(message, sqlState, errorCode);
            case NON_TRANSIENT_CONNECTION: return new SQLNonTransientConnectionException(message, sqlState, errorCode);
            case RECOVERABLE: return new SQLRecoverableException(message, sqlState, errorCode);
            case SYNTAX_ERROR: return new SQLSyntaxErrorException(message, sqlState, errorCode);
            case TIMEOUT: return new SQLTimeoutException(message, sqlState, errorCode);
            case TRANSACTION_ROLLBACK: return new SQLTransactionRollbackException(message, sqlState, errorCode);
            case TRANSIENT: return new SQLTransientException(message, sqlState, errorCode);
            case TRANSIENT_CONNECTION: return new SQLTransientConnectionException(message, sqlState, errorCode);
            // Any type not named above becomes a plain SQLException.
            default: return new SQLException(message, sqlState, errorCode);
        }
    }
}
