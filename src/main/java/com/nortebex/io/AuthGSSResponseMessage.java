/*
 * Represents an AuthGSS response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class AuthGSSResponseMessage extends SkippedResponseMessage
{
    public AuthGSSResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthGSS);
    }
}
