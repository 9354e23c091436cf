/*
 * Represents a CopyDone response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class CopyDoneResponseMessage extends SkippedResponseMessage
{
    public CopyDoneResponseMessage(VStream stream)
    {
        super(stream, MessageType.CopyDone);
    }
}
