/*
 * Sends the TLS request, which has no type byte: a length of 8 that covers both int32 fields, then
 * a fixed code.
 */
package com.nortebex.io;

import java.io.IOException;

// Asks the server to go on over TLS
public class SSLRequestMessage extends RequestMessage
{
    public void send(VStream stream) throws IOException
    {
        stream.SendInteger(8, 4);
        stream.SendInteger(80877103, 4);
    }

    public MessageType getType()
    {
        return MessageType.SSLRequest;
    }
}
