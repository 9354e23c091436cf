/*
 * Fixes the type to INVALID_AUTHORIZATION and leaves state, component, key, params and cause to
 * the caller.
 */
package com.nortebex.support.exceptions;

// Authentication failed
public class InvalidAuthorizationException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public InvalidAuthorizationException(DiagState state, int componentId, String key, String[] params, Throwable cause)
    {
        super(state, ExceptionType.INVALID_AUTHORIZATION, componentId, key, params, cause);
    }
}
