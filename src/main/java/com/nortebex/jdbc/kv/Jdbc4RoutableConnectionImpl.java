/*
 * Adds routable gets to the JDBC connection. The constructor builds the logger, the per-node
 * connection pool and the table metadata cache on top of the session. prepareGet hands out get
 * objects bound to this connection, and close shuts the pool down before the session.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.jdbc.Jdbc4ConnectionImpl;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection that can also run routable gets: each get goes straight to the node that holds its
 * row, over a pool of connections to every node.
 */
public class Jdbc4RoutableConnectionImpl extends Jdbc4ConnectionImpl
{
    RoutableConnectionPool pool;
    TableMetadataCache metaCache;
    KVLogger log;
    // The epoch gets read at; -1 reads the latest data
    AtomicLong epoch = new AtomicLong(-1L);

    public Jdbc4RoutableConnectionImpl(VConnection connection) throws SQLException
    {
        super(connection);
        log = new KVLogger(connection.getConnectionLog());
        pool = new RoutableConnectionPool(this);
        // The cache takes the pool, so it must be built after the pool.
        metaCache = new TableMetadataCache(pool);
    }

    public VGet prepareGet(String schema, String table) throws SQLException
    {
        // Once the connection is closed, no new get can be prepared.
        if (isClosed())
            throw KVErrors.RoutableConnectionClosed.makeException();
        return new VGetImpl(this, schema, table);
    }

    // Closes every pooled connection, then this session
    @Override
    public void close() throws SQLException
    {
        if (isClosed())
            return;
        try
        {
            // The finally block closes the session even when shutting the pool throws, and that
            // exception still propagates to the caller.
            pool.shutdown();
        }
        finally
        {
            super.close();
        }
    }
}
