/*
 * Pairs a JDBC connection with its node and with the counters the node's list updates on checkout
 * and checkin.
 */
package com.nortebex.jdbc.kv;

import java.sql.Connection;

// A pooled connection to one node
class RoutableConnection
{
    final String node;
    final Connection conn;
    // Times it has been checked in, and when its current checkout began
    int uses;
    long checkoutStart;

    RoutableConnection(String node, Connection conn)
    {
        this.node = node;
        this.conn = conn;
    }
}
