/*
 * Reads the ready-for-query message and keeps its one-byte transaction state for the caller.
 */
package com.nortebex.io;

import java.io.IOException;

// The server waits for the next query; carries the transaction state 'I', 'T' or 'E'
public class ReadyForQueryResponseMessage extends ResponseMessage
{
    private char m_txnState;

    public ReadyForQueryResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        m_txnState = (char)m_stream.ReceiveChar();
        // Any body bytes after the state byte are skipped, so the next read starts at the next
        // message. The usual length of 1 skips nothing.
        m_stream.Skip(length - 1);
    }

    public MessageType getType()
    {
        return MessageType.ReadyForQuery;
    }

    public char getTxnState()
    {
        return m_txnState;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_txnState };
    }
}
