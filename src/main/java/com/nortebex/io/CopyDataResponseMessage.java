/*
 * Represents a CopyData response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class CopyDataResponseMessage extends SkippedResponseMessage
{
    public CopyDataResponseMessage(VStream stream)
    {
        super(stream, MessageType.CopyData);
    }
}
