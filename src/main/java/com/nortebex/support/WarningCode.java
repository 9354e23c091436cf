/*
 * Each code carries the SQLSTATE that Warning(WarningCode, String) copies into its warning.
 */
package com.nortebex.support;

public enum WarningCode
{
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
