/*
 * Represents an AuthCrypt response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthCryptResponseMessage extends SkippedResponseMessage
{
    public AuthCryptResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthCrypt);
    }
}
