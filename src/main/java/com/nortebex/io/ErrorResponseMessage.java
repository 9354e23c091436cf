/*
 * Parses an error response into a ServerErrorData built from a map of one-character codes to
 * strings. The static readFields does the parsing, and NoticeResponseMessage reuses it, so both
 * messages share one field layout.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// An error from the server: (code, text) fields
public class ErrorResponseMessage extends ResponseMessage
{
    private ServerErrorData m_errorData;

    public ErrorResponseMessage(VConnection conn, VStream stream, DSILogger log)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        m_errorData = readFields(m_stream, length);
    }

    // Reads (byte code, cstring) pairs up to a 0 code from a body of length bytes
    static ServerErrorData readFields(VStream stream, int length) throws IOException
    {
        // The whole body is read first, so the stream stays aligned with the next message however
        // the fields parse.
        byte[] body = stream.Receive(length);
        Map<Character, String> fields = new HashMap<Character, String>();
        int i = 0;
        // The loop stops at a 0 code byte or at the end of the body; an empty body gives an empty
        // map.
        while (i < body.length && body[i] != 0)
        {
            char code = (char)body[i++];
            int end = i;
            while (end < body.length && body[end] != 0)
            {
                end++;
            }
            // Bytes are decoded as UTF-8. For the body 'M','h','i',0,0 the result is {M="hi"}. A
            // repeated code keeps the later text.
            fields.put(code, new String(body, i, end - i, StandardCharsets.UTF_8));
            // Steps past the terminating 0. If the last string has no terminator, i goes beyond
            // the body and the loop ends.
            i = end + 1;
        }
        return new ServerErrorData(fields);
    }

    public MessageType getType()
    {
        return MessageType.Error;
    }

    public ServerErrorData getErrorData()
    {
        return m_errorData;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_errorData };
    }
}
