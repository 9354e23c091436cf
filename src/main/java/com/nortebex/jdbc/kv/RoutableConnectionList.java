/*
 * Keeps one node's connections: checkout reuses an idle one, construct opens a new one within the
 * node's limit, checkin returns or retires one, and consume and remove close them. numOpen counts
 * idle and checked-out connections together, and construct compares it with the per-node limit.
 * Every open, close, checkout and checkin also updates the pool's shared totals.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * The pooled connections to one node. Only the pool calls it, holding the pool's lock, and it keeps
 * the pool's counts of opens, closes, checkouts and checkout time.
 */
class RoutableConnectionList
{
    final RoutableConnectionPool pool;
    final String node;
    final Properties props;
    // Idle connections, the most recently returned first
    private final Deque<RoutableConnection> idle = new ArrayDeque<RoutableConnection>();

    /**
     * Rises on a successful open and falls in close, whether or not the close itself succeeds.
     */
    int numOpen;
    // When opening a connection to the node last failed; 0 after a success
    long lastFailureTime;

    RoutableConnectionList(RoutableConnectionPool pool, String node, Properties props)
    {
        this.pool = pool;
        this.node = node;
        this.props = props;
    }

    // An idle connection, or null when there is none
    RoutableConnection checkout()
    {
        // Taking from the front reuses the most recently returned connection and leaves older ones
        // at the back for consume.
        RoutableConnection conn = idle.poll();
        return conn == null ? null : startCheckout(conn);
    }

    /**
     * Opens a new connection. Null when the node has MaxPooledConnectionsPerNode open, when opening
     * failed less than NodeDownWaitTime ago, or when it fails now.
     */
    RoutableConnection construct()
    {
        if (numOpen >= pool.getMaxConnectionsPerNode())
            return null;
        // A recent failure blocks new attempts: with a wait of 5000 ms and a failure at time t,
        // calls before t + 5000 return null without trying to connect.
        if (lastFailureTime > 0L && System.currentTimeMillis() - lastFailureTime < pool.getNodeDownWaitTimeMs())
            return null;
        try
        {
            Connection conn = pool.driver.connect(VDriver.URL_PREFIX, props);
            // Success clears the failure time, so the next failure starts a fresh wait.
            lastFailureTime = 0L;
            numOpen++;
            pool.totalOpens++;
            return startCheckout(new RoutableConnection(node, conn));
        }
        catch (SQLException ex)
        {
            pool.log.logError("Failed to open a connection to node " + node, ex);
            // numOpen and the pool totals are unchanged here because no connection was made.
            lastFailureTime = System.currentTimeMillis();
            return null;
        }
    }

    private RoutableConnection startCheckout(RoutableConnection conn)
    {
        pool.activeCheckouts++;
        conn.checkoutStart = System.currentTimeMillis();
        return conn;
    }

    /**
     * Closes the least recently used idle connection; false when none is idle. A failed close still
     * frees the slot, and its error is thrown only when forced.
     */
    boolean consume(boolean force) throws SQLException
    {
        // The last element is the least recently returned idle connection.
        RoutableConnection conn = idle.pollLast();
        if (conn == null)
            return false;
        try
        {
            close(conn);
        }
        catch (SQLException ex)
        {
            if (force)
                throw ex;
            pool.log.logError("Failed to close a connection to node " + node, ex);
        }
        return true;
    }

    // Takes a connection back; it is retired after MaxPooledConnectionUses uses
    void checkin(RoutableConnection conn) throws SQLException
    {
        pool.checkoutTime += System.currentTimeMillis() - conn.checkoutStart;
        // For example, with a limit of 3 the third checkin closes the connection instead of making
        // it idle. The checkout time is added in either case.
        if (++conn.uses >= pool.getMaxConnectionsUses())
            close(conn);
        else
            idle.push(conn);
    }

    // Closes a checked-out connection that must not be used again
    void remove(RoutableConnection conn) throws SQLException
    {
        close(conn);
    }

    private void close(RoutableConnection conn) throws SQLException
    {
        // The counts drop before the close is attempted, so a close that throws still frees the
        // node's slot.
        numOpen--;
        pool.totalCloses++;
        conn.conn.close();
    }
}
