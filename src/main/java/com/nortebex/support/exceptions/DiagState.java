/*
 * ErrorException's keyed constructors read the state here through getSqlState. ExceptionBuilder
 * always uses DIAG_GENERAL_ERROR, and NonTransientConnectionException defaults to
 * DIAG_CONN_DOES_NOT_EXIST.
 */
package com.nortebex.support.exceptions;

// Diagnostic states of driver errors, each with its SQLSTATE
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_CONN_DOES_NOT_EXIST("08003"),
    DIAG_INVALID_AUTH_SPEC("28000"),
    DIAG_COMM_LINK_FAILURE("08S01");

    private final String m_sqlState;

    DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
