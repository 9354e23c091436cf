/*
 * Represents the parse complete message; its body is skipped unread and only its type is kept.
 */
package com.nortebex.io;

public class ParseCompleteResponseMessage extends SkippedResponseMessage
{
    public ParseCompleteResponseMessage(VStream stream)
    {
        super(stream, MessageType.ParseComplete);
    }
}
