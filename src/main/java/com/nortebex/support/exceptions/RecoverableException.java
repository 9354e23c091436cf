/*
 * Fixes the type to RECOVERABLE; the caller still chooses the DiagState, message key, params and
 * cause.
 */
package com.nortebex.support.exceptions;

// A failure, such as a broken link, that a new connection may recover from
public class RecoverableException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public RecoverableException(DiagState state, int componentId, String key, String[] params, Throwable cause)
    {
        super(state, ExceptionType.RECOVERABLE, componentId, key, params, cause);
    }
}
