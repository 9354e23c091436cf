/*
 * Two parallel arrays indexed by type id map each id to a java.sql.Types constant and a name, and
 * the reverse lookup searches the same array. typmod never changes a result.
 */
package com.nortebex.util;

import java.sql.Types;

/**
 * Maps the back end's type ids (data_type_id in the catalog and the type id of a row description
 * field) to java.sql.Types and type names.
 */
public class TypeUtils
{
    // Indexed by type id; id 0 is unused.
    private static final int[] SQL_TYPES = { Types.NULL, Types.BOOLEAN, Types.SMALLINT, Types.INTEGER,
        Types.BIGINT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.CHAR, Types.VARCHAR,
        Types.LONGVARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BINARY, Types.VARBINARY,
        Types.LONGVARBINARY };
    private static final String[] TYPE_NAMES = { null, "Boolean", "Smallint", "Integer", "Bigint",
        "Real", "Float", "Numeric", "Char", "Varchar", "Long Varchar", "Date", "Time", "Timestamp",
        "Binary", "Varbinary", "Long Varbinary" };

    public static int getSQLTypeFromOID(int oid, int typmod)
    {
        // Id 0 holds only a placeholder and is refused along with out-of-range ids, so valid ids
        // run from 1 to 16.
        if (oid <= 0 || oid >= SQL_TYPES.length)
            throw new IllegalArgumentException("Unsupported type id: " + oid);
        return SQL_TYPES[oid];
    }

    public static int getOIDFromSQLType(int sqlType)
    {
        // Starts at 1 so Types.NULL has no id. For example, Types.VARCHAR returns 9, and
        // Types.FLOAT, absent from the table, throws.
        for (int oid = 1; oid < SQL_TYPES.length; oid++)
        {
            if (SQL_TYPES[oid] == sqlType)
                return oid;
        }
        throw new IllegalArgumentException("Unsupported SQL type: " + sqlType);
    }

    public static String getTypeName(int oid, int typmod)
    {
        // Called only for its range check, so a bad id throws before TYPE_NAMES is indexed; id 6
        // gives Types.DOUBLE and the name Float.
        getSQLTypeFromOID(oid, typmod);
        return TYPE_NAMES[oid];
    }
}
