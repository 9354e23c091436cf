/*
 * Represents a CommandDescription response as a SkippedResponseMessage that keeps no fields of its
 * own.
 */
package com.nortebex.io;

public class CommandDescriptionResponseMessage extends SkippedResponseMessage
{
    public CommandDescriptionResponseMessage(VStream stream)
    {
        super(stream, MessageType.CommandDescription);
    }
}
