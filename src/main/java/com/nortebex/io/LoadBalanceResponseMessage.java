/*
 * Reads the node that the server names in reply to a LoadBalanceRequestMessage.
 */
package com.nortebex.io;

import java.io.IOException;

// The node the connection should go to
public class LoadBalanceResponseMessage extends ResponseMessage
{
    private int m_port;
    private String m_host;

    public LoadBalanceResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        // The port comes before the host string, so this order must match the message; the length
        // argument is not used.
        m_port = m_stream.ReceiveIntegerR(4);
        m_host = m_stream.ReceiveString();
    }

    public MessageType getType()
    {
        return MessageType.LoadBalance;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_host, m_port };
    }
}
