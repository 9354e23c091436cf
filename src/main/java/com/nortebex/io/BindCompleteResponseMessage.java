/*
 * Represents a BindComplete response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class BindCompleteResponseMessage extends SkippedResponseMessage
{
    public BindCompleteResponseMessage(VStream stream)
    {
        super(stream, MessageType.BindComplete);
    }
}
