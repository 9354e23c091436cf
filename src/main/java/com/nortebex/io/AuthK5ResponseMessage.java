/*
 * Represents an AuthK5 response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthK5ResponseMessage extends SkippedResponseMessage
{
    public AuthK5ResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthK5);
    }
}
