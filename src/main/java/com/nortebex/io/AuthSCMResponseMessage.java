/*
 * Represents an AuthSCM response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthSCMResponseMessage extends SkippedResponseMessage
{
    public AuthSCMResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthSCM);
    }
}
