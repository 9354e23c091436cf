/*
 * Builds an ErrorException carrying the invalid-authorization diag state and exception type, for a
 * component id, message key and parameters. ExceptionConverter therefore turns it into an
 * SQLInvalidAuthorizationSpecException.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

// The server refused the login
public class BadAuthException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public BadAuthException(int componentId, String key, String... params)
    {
        super(DiagState.DIAG_INVALID_AUTH_SPEC, ExceptionType.INVALID_AUTHORIZATION, componentId, key, params, null);
    }
}
