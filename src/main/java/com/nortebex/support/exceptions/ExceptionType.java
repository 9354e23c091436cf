/*
 * ErrorException carries one of these; ServerErrorData chooses it from an SQLSTATE class, and each
 * ErrorException subclass fixes its own.
 */
package com.nortebex.support.exceptions;

// The java.sql exception class an error is reported as
public enum ExceptionType
{
    DEFAULT,
    DATA,
    FEATURE_NOT_SUPPORTED,
    INTEGRITY_CONSTRAINT,
    INVALID_AUTHORIZATION,
    NON_TRANSIENT,
    NON_TRANSIENT_CONNECTION,
    RECOVERABLE,
    SYNTAX_ERROR,
    TIMEOUT,
    TRANSACTION_ROLLBACK,
    TRANSIENT,
    TRANSIENT_CONNECTION
}
