/*
 * Base for responses that are read only for their type: the subclass constructor fixes the type,
 * and buildMessage discards the whole body.
 */
package com.nortebex.io;

import java.io.IOException;

// A response whose body nothing reads: the body is skipped to keep the stream in step
public abstract class SkippedResponseMessage extends ResponseMessage
{
    private final MessageType m_type;

    protected SkippedResponseMessage(VStream stream, MessageType type)
    {
        super(stream);
        m_type = type;
    }

    public void buildMessage(int length) throws IOException
    {
        // length is the full body size, so skipping it leaves the stream at the start of the next
        // message.
        m_stream.Skip(length);
    }

    public MessageType getType()
    {
        return m_type;
    }
}
