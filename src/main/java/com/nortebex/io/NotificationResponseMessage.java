/*
 * Represents a Notification response as a SkippedResponseMessage that keeps no fields of its own.
 */
package com.nortebex.io;

public class NotificationResponseMessage extends SkippedResponseMessage
{
    public NotificationResponseMessage(VStream stream)
    {
        super(stream, MessageType.Notification);
    }
}
