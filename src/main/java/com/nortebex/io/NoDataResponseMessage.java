/*
 * Represents a NoData response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class NoDataResponseMessage extends SkippedResponseMessage
{
    public NoDataResponseMessage(VStream stream)
    {
        super(stream, MessageType.NoData);
    }
}
