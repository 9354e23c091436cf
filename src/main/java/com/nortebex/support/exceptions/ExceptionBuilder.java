/*
 * Binds one component id; each call makes an HY000 general error with no cause, and no params pass
 * an empty array.
 */
package com.nortebex.support.exceptions;

// Builds the general errors of one component
public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key, String... params)
    {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params, null);
    }
}
