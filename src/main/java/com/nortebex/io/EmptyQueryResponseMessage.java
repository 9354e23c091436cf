/*
 * Represents an EmptyQuery response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class EmptyQueryResponseMessage extends SkippedResponseMessage
{
    public EmptyQueryResponseMessage(VStream stream)
    {
        super(stream, MessageType.EmptyQuery);
    }
}
