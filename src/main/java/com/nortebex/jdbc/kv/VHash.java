/*
 * Feeds each segmentation value into one running CRC32: a null or non-null marker, a four-byte
 * length, then bytes whose form depends only on the SQL type. Values must be added in the same
 * column order every time, since the checksum depends on order, and getHash reads the running
 * total at any point.
 */
package com.nortebex.jdbc.kv;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Hashes the segmentation values of a row into 0..2^32-1. Each value is written in a form fixed by
 * its column's type, so equal values hash alike whatever their Java class.
 */
class VHash
{
    private final CRC32 crc = new CRC32();

    void addByType(Object value, int sqlType)
    {
        if (value == null)
        {
            // A null adds only the marker 0 and no length, so its input differs from any non-null
            // value's, which starts with 1.
            crc.update(0);
            return;
        }
        crc.update(1);
        byte[] bytes;
        switch (sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            // All integer types widen to one long, written as 8 big-endian bytes, so Short 5 and
            // Long 5 both give 00 00 00 00 00 00 00 05.
            bytes = ByteBuffer.allocate(8).putLong(((Number) value).longValue()).array();
            break;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            // Float and double values go through doubleValue, so 1.5f and 1.5 write the same 8
            // bytes.
            bytes = ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array();
            break;
        case Types.BOOLEAN:
        case Types.BIT:
            bytes = new byte[] { (byte) (((Boolean) value) ? 1 : 0) };
            break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            bytes = formatDateTime(value, sqlType).getBytes(StandardCharsets.UTF_8);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            bytes = (byte[]) value;
            break;
        default:
            // CHAR, VARCHAR, NUMERIC and any other type hash the UTF-8 bytes of toString.
            bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        }
        // The length keeps one value's bytes from running into the next one's
        crc.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        crc.update(bytes);
    }

    // A date by its day, a time by its time of day, a timestamp by its instant, in the value's own time zone
    private static String formatDateTime(Object value, int sqlType)
    {
        Calendar cal = value instanceof Calendar ? (Calendar) value : Calendar.getInstance();
        Date date = value instanceof Calendar ? cal.getTime() : (Date) value;
        if (sqlType == Types.TIMESTAMP)
            return Long.toString(date.getTime());
        SimpleDateFormat formatter = new SimpleDateFormat(sqlType == Types.DATE ? "yyyy-MM-dd" : "HH:mm:ss.SSS");
        formatter.setCalendar(cal);
        return formatter.format(date);
    }

    long getHash()
    {
        return crc.getValue();
    }
}
