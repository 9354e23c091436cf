/*
 * Base of every outgoing message: subclasses build their body and write it in send, mostly through
 * sendTyped and cstring.
 */
package com.nortebex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// A message sent from the driver to the server
public abstract class RequestMessage
{
    public abstract void send(VStream stream) throws IOException;

    public abstract MessageType getType();

    // The type and the fields worth logging
    public Object[] getDebugInfo()
    {
        return new Object[] { getType() };
    }

    // Sends a typed message: type byte, int32 length counting itself, body
    protected static void sendTyped(VStream stream, char type, byte[] body) throws IOException
    {
        stream.SendChar(type);
        // The type byte is not counted in the length, so an empty body gives a length of 4 and
        // five bytes on the wire. Nothing is flushed here; the bytes stay in the stream's buffer.
        stream.SendInteger(4 + body.length, 4);
        stream.Send(body);
    }

    // Appends the UTF-8 bytes of s (null as empty) and a NUL
    protected static void cstring(ByteArrayOutputStream out, String s)
    {
        out.writeBytes((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
