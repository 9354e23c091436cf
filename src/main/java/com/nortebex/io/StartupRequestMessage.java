/*
 * Sends the startup message, which has no type byte: a length, a version int32, then
 * NUL-terminated name and value pairs closed by one more NUL.
 */
package com.nortebex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

// Starts a session: protocol version and (name, value) parameters
public class StartupRequestMessage extends RequestMessage
{
    private final String[][] m_params;

    public StartupRequestMessage(String[][] params)
    {
        m_params = params;
    }

    public void send(VStream stream) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] param : m_params)
        {
            cstring(body, param[0]);
            cstring(body, param[1]);
        }
        // This extra NUL ends the list, so with no parameters the body is this one byte. For
        // example, [["user","a"]] gives 5 + 2 + 1 = 8 body bytes and a length of 16, since the
        // length also counts the length and version fields.
        body.write(0);
        stream.SendInteger(8 + body.size(), 4);
        stream.SendInteger(196608, 4);
        stream.Send(body.toByteArray());
    }

    public MessageType getType()
    {
        return MessageType.Startup;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), Arrays.deepToString(m_params) };
    }
}
