/*
 * A checked exception that carries only a message; Variant.getLong throws it when the held value
 * is not a Number.
 */
package com.nortebex.dsi.exceptions;

// A value that can't be read as the type asked for
public class UtilsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UtilsException(String message)
    {
        super(message);
    }
}
