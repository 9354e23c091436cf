/*
 * Represents a CloseComplete response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class CloseCompleteResponseMessage extends SkippedResponseMessage
{
    public CloseCompleteResponseMessage(VStream stream)
    {
        super(stream, MessageType.CloseComplete);
    }
}
