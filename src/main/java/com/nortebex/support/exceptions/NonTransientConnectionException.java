/*
 * Fixes the type to NON_TRANSIENT_CONNECTION. The shorter constructors chain downward:
 * (componentId, key) passes an empty params array, and (componentId, key, params) adds state 08003
 * and no cause.
 */
package com.nortebex.support.exceptions;

// A connection that can't be made or used again
public class NonTransientConnectionException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public NonTransientConnectionException(DiagState state, int componentId, String key, String[] params, Throwable cause)
    {
        super(state, ExceptionType.NON_TRANSIENT_CONNECTION, componentId, key, params, cause);
    }

    public NonTransientConnectionException(int componentId, String key, String[] params)
    {
        this(DiagState.DIAG_CONN_DOES_NOT_EXIST, componentId, key, params, null);
    }

    public NonTransientConnectionException(int componentId, String key)
    {
        this(componentId, key, new String[0]);
    }
}
