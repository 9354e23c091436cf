/*
 * Reads a row header, then hands out column values one at a time from the stream. m_remaining
 * tracks the unread bytes, so finishReadRow can skip the rest and leave the stream at the next
 * message. Columns must be read in order, and finishReadRow must be called before anything else
 * reads from the stream.
 */
package com.nortebex.io;

import java.io.IOException;

// One result row, read lazily column by column from the stream
public class DataRowResponseMessage extends ResponseMessage
{
    private int m_columnCount;
    private int m_remaining;

    public DataRowResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        m_columnCount = m_stream.ReceiveIntegerR(2);
        // The 2-byte column count is already consumed. For example, a body of 13 bytes holding
        // "Ann" (length 3) and a NULL leaves 11 here.
        m_remaining = length - 2;
    }

    public MessageType getType()
    {
        return MessageType.DataRow;
    }

    public int getColumnCount()
    {
        return m_columnCount;
    }

    // Returns the next column's bytes, or null for SQL NULL
    public byte[] readColumn() throws IOException
    {
        int len = m_stream.ReceiveIntegerR(4);
        m_remaining -= 4;
        // A negative length means SQL NULL: only its 4-byte length is subtracted. In the 13-byte
        // example, "Ann" brings 11 down to 4, and the NULL brings it to 0.
        if (len < 0)
        {
            return null;
        }
        m_remaining -= len;
        return m_stream.Receive(len);
    }

    // Skips what is left of the row
    public void finishReadRow() throws IOException
    {
        // If only "Ann" was read, 4 bytes are skipped here; if every column was read, nothing is
        // skipped.
        if (m_remaining > 0)
        {
            m_stream.Skip(m_remaining);
        }
        m_remaining = 0;
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), m_columnCount };
    }
}
