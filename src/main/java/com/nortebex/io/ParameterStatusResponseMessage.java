/*
 * Reads a parameter status message, whose body is two NUL-terminated UTF-8 strings, and exposes
 * the name and value it carried.
 */
package com.nortebex.io;

import java.io.IOException;

// A session parameter's name and value
public class ParameterStatusResponseMessage extends ResponseMessage
{
    private String m_name;
    private String m_value;

    public ParameterStatusResponseMessage(VStream stream)
    {
        super(stream);
    }

    /**
     * The length is not needed because the body is read as two strings, each up to its NUL. For
     * example, a body of "a\0b\0" gives the name "a" and the value "b".
     */
    public void buildMessage(int length) throws IOException
    {
        m_name = m_stream.ReceiveString();
        m_value = m_stream.ReceiveString();
    }

    public MessageType getType()
    {
        return MessageType.ParameterStatus;
    }

    public String getParameterName()
    {
        return m_name;
    }

    public String getParameterValue()
    {
        return m_value;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_name, m_value };
    }
}
