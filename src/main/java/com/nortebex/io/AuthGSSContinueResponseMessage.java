/*
 * Holds the server's next GSS token, which is the whole message body.
 */
package com.nortebex.io;

import java.io.IOException;

// The server's next GSS token
public class AuthGSSContinueResponseMessage extends ResponseMessage
{
    private byte[] m_data;

    public AuthGSSContinueResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        // All length bytes are taken as the token, so the stream ends exactly at the next message.
        m_data = m_stream.Receive(length);
    }

    public MessageType getType()
    {
        return MessageType.AuthGSSContinue;
    }

    public byte[] getGSSData()
    {
        return m_data;
    }
}
