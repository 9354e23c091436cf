/*
 * Base of every incoming message: each subclass reads its own body from the shared m_stream in
 * buildMessage and reports a fixed message type.
 */
package com.nortebex.io;

import java.io.IOException;

// A message received from the server
public abstract class ResponseMessage
{
    public int m_length;
    protected VStream m_stream;

    protected ResponseMessage(VStream stream)
    {
        m_stream = stream;
    }

    // Reads the body; length is the count of body bytes left to read
    public abstract void buildMessage(int length) throws IOException;

    public abstract MessageType getType();

    // The type and the fields worth logging
    public Object[] getDebugInfo()
    {
        return new Object[] { getType() };
    }
}
