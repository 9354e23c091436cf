/*
 * Keeps the command tag that closes a statement's result.
 */
package com.nortebex.io;

import java.io.IOException;

// End of a statement's result, with its command tag (e.g. "SELECT 3")
public class CommandCompleteResponseMessage extends ResponseMessage
{
    private String m_tag;

    public CommandCompleteResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        // The tag is read as one string, and the length argument is not used.
        m_tag = m_stream.ReceiveString();
    }

    public MessageType getType()
    {
        return MessageType.CommandComplete;
    }

    public String getTag()
    {
        return m_tag;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_tag };
    }
}
