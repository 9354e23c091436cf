/*
 * Represents an AuthPasswordExpired response as a SkippedResponseMessage that keeps no fields of
 * its own.
 */
package com.nortebex.io;

public class AuthPasswordExpiredResponseMessage extends SkippedResponseMessage
{
    public AuthPasswordExpiredResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthPasswordExpired);
    }
}
