/*
 * Writes a cancel request as four 4-byte integers: length, request code, server process id and
 * cancel key. The id and key are the ones a KeyData response reported for the session.
 */
package com.nortebex.io;

import java.io.IOException;

// Asks the server to cancel the statement running in the session with this process id and key
public class CancelRequestMessage extends RequestMessage
{
    private final int m_serverProcessId;
    private final int m_cancelKey;

    public CancelRequestMessage(int serverProcessId, int cancelKey)
    {
        m_serverProcessId = serverProcessId;
        m_cancelKey = cancelKey;
    }

    public void send(VStream stream) throws IOException
    {
        // 16 is the message's total size, four integers of 4 bytes each; it must change if a field
        // is added.
        stream.SendInteger(16, 4);
        stream.SendInteger(80877102, 4);
        stream.SendInteger(m_serverProcessId, 4);
        stream.SendInteger(m_cancelKey, 4);
    }

    public MessageType getType()
    {
        return MessageType.CancelRequest;
    }

    /**
     * Carries the type and process id but not the cancel key.
     */
    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_serverProcessId };
    }
}
