/*
 * Represents an AuthPassword response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthPasswordResponseMessage extends SkippedResponseMessage
{
    public AuthPasswordResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthPassword);
    }
}
