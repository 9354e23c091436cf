/*
 * Sends SQL text as a simple query message: the UTF-8 text and a NUL, framed with type 'Q'.
 */
package com.nortebex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Runs SQL text with the simple query protocol
public class QueryRequestMessage extends RequestMessage
{
    private final String m_sql;

    public QueryRequestMessage(String sql)
    {
        m_sql = sql;
    }

    public void send(VStream stream) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For example, "select 1" gives a 9-byte body and a length field of 13, and a null SQL
        // string sends an empty query.
        cstring(body, m_sql);
        sendTyped(stream, 'Q', body.toByteArray());
    }

    public MessageType getType()
    {
        return MessageType.Query;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_sql };
    }
}
