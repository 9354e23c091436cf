/*
 * Reads the server process id and key that a CancelRequestMessage for this session must send back.
 */
package com.nortebex.io;

import java.io.IOException;

// The server process id and key that cancel requests of this session need
public class KeyDataResponseMessage extends ResponseMessage
{
    private int m_serverProcessId;
    private int m_key;

    public KeyDataResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        m_serverProcessId = m_stream.ReceiveIntegerR(4);
        m_key = m_stream.ReceiveIntegerR(4);
        // Eight bytes have been consumed, so any extra body bytes are skipped to reach the next
        // message.
        m_stream.Skip(length - 8);
    }

    public MessageType getType()
    {
        return MessageType.KeyData;
    }

    public int getServerProcessId()
    {
        return m_serverProcessId;
    }

    public int getKey()
    {
        return m_key;
    }

    public Object[] getDebugInfo()
    {
        // Carries the type and process id but not the key.
        return new Object[] { getType(), m_serverProcessId };
    }
}
