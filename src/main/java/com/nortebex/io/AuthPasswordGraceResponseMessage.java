/*
 * Represents an AuthPasswordGrace response as a SkippedResponseMessage that keeps no fields of its
 * own.
 */
package com.nortebex.io;

public class AuthPasswordGraceResponseMessage extends SkippedResponseMessage
{
    public AuthPasswordGraceResponseMessage(VStream stream)
    {
        super(stream, MessageType.AuthPasswordGrace);
    }
}
