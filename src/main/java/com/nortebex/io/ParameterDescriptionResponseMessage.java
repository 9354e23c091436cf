/*
 * Represents the parameter description message; its body is skipped unread and only its type is
 * kept.
 */
package com.nortebex.io;

public class ParameterDescriptionResponseMessage extends SkippedResponseMessage
{
    public ParameterDescriptionResponseMessage(VStream stream)
    {
        super(stream, MessageType.ParameterDescription);
    }
}
