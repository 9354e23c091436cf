/*
 * Reads the row description message into two parallel arrays, column names and type ids, both
 * indexed from 0.
 */
package com.nortebex.io;

import java.io.IOException;
import java.util.Arrays;

// Names and type ids of a result's columns
public class RowDescriptionResponseMessage extends ResponseMessage
{
    private String[] m_names;
    private int[] m_typeIds;

    public RowDescriptionResponseMessage(VStream stream)
    {
        super(stream);
    }

    // Per field: name, table oid (4), column number (2), type id, type size (2), type modifier (4), format (2)
    public void buildMessage(int length) throws IOException
    {
        // The field count is a signed 2-byte value.
        int count = m_stream.ReceiveIntegerR(2);
        m_names = new String[count];
        m_typeIds = new int[count];
        for (int i = 0; i < count; i++)
        {
            m_names[i] = m_stream.ReceiveString();
            // This skips the 4-byte table oid and the 2-byte column number. The later skip of 8
            // covers type size, modifier and format (2 + 4 + 2), so each field takes its name plus
            // 18 bytes.
            m_stream.Skip(6);
            m_typeIds[i] = m_stream.ReceiveIntegerR(4);
            m_stream.Skip(8);
        }
    }

    public MessageType getType()
    {
        return MessageType.RowDescription;
    }

    /**
     * These getters fail with NullPointerException before buildMessage has run, because the arrays
     * are still null.
     */
    public int getColumnCount()
    {
        return m_names.length;
    }

    public String getColumnName(int i)
    {
        return m_names[i];
    }

    public int getTypeId(int i)
    {
        return m_typeIds[i];
    }

    public Object[] getDebugInfo()
    {
        return new Object[] { getType(), Arrays.toString(m_names), Arrays.toString(m_typeIds) };
    }
}
