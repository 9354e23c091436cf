/*
 * Represents an AuthOk response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthOkResponseMessage extends SkippedResponseMessage
{
    public AuthOkResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthOk);
    }
}
