/*
 * Pairs a type code with a value. getLong accepts any Number, so an Integer 1 gives 1L. It never
 * checks the type code against the value.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.UtilsException;

// A typed property value
public class Variant
{
    public static final int TYPE_LONG = 3;

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public long getLong() throws UtilsException
    {
        // A null value also fails this check and throws.
        if (!(m_value instanceof Number))
            throw new UtilsException("Variant of type " + m_type + " holds no number: " + m_value);
        return ((Number) m_value).longValue();
    }
}
