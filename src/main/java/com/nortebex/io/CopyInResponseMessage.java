/*
 * Represents a CopyIn response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class CopyInResponseMessage extends SkippedResponseMessage
{
    public CopyInResponseMessage(VStream stream)
    {
        super(stream, MessageType.CopyIn);
    }
}
