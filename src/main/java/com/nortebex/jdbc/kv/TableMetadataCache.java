/*
 * Holds the connection pool and a concurrent map of raw table metadata keyed by quoted schema and
 * table; getMetadata builds a new CachedTableMetadata over this cache on every call.
 */
package com.nortebex.jdbc.kv;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

// Table metadata shared by the gets of one routable connection, by schema and table
class TableMetadataCache
{
    final RoutableConnectionPool pool;
    final ConcurrentMap<String, CachedTableMetadata.RawTableMetadata> cache =
        new ConcurrentHashMap<String, CachedTableMetadata.RawTableMetadata>();

    TableMetadataCache(RoutableConnectionPool pool)
    {
        this.pool = pool;
    }

    /**
     * Quoting keeps ("a.b", "c") and ("a", "b.c") apart, as "a.b"."c" versus "a"."b.c".
     */
    String makeKey(String schema, String table)
    {
        return "\"" + schema + "\".\"" + table + "\"";
    }

    CachedTableMetadata getMetadata(String schema, String table, SQLWarningChainer warnings) throws SQLException
    {
        return new CachedTableMetadata(this, schema, table, warnings);
    }
}
