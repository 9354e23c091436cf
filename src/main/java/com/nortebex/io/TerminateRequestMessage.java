/*
 * Sends the terminate message: type 'X' with an empty body, so the length field is 4.
 */
package com.nortebex.io;

import java.io.IOException;

// Ends the session
public class TerminateRequestMessage extends RequestMessage
{
    public void send(VStream stream) throws IOException
    {
        sendTyped(stream, 'X', new byte[0]);
    }

    public MessageType getType()
    {
        return MessageType.Terminate;
    }
}
