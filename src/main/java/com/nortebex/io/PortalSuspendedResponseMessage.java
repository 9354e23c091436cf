/*
 * Represents the portal suspended message; its body is skipped unread and only its type is kept.
 */
package com.nortebex.io;

public class PortalSuspendedResponseMessage extends SkippedResponseMessage
{
    public PortalSuspendedResponseMessage(VStream stream)
    {
        super(stream, MessageType.PortalSuspended);
    }
}
