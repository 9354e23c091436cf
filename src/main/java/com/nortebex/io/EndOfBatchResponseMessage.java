/*
 * Represents an EndOfBatch response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class EndOfBatchResponseMessage extends SkippedResponseMessage
{
    public EndOfBatchResponseMessage(VStream stream)
    {
        super(stream, MessageType.EndOfBatch);
    }
}
