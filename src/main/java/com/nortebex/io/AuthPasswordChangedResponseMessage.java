/*
 * Represents an AuthPasswordChanged response as a SkippedResponseMessage that keeps no fields of
 * its own.
 */
package com.nortebex.io;

public class AuthPasswordChangedResponseMessage extends SkippedResponseMessage
{
    public AuthPasswordChangedResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthPasswordChanged);
    }
}
