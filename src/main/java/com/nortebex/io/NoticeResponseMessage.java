/*
 * Holds a notice from the server. It parses its body with ErrorResponseMessage.readFields, so a
 * notice carries the same code-to-text fields as an error.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;

// A notice from the server, with the same fields as an error
public class NoticeResponseMessage extends ResponseMessage
{
    private ServerErrorData m_notice;

    public NoticeResponseMessage(VConnection conn, VStream stream, DSILogger log)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        // Uses the same static parser as errors, so a change to the field layout there applies
        // here too.
        m_notice = ErrorResponseMessage.readFields(m_stream, length);
    }

    public MessageType getType()
    {
        return MessageType.Notice;
    }

    public ServerErrorData getNotice()
    {
        return m_notice;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_notice };
    }
}
