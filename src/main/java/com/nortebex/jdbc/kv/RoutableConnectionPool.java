package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of per-node connections used by routable queries, one RoutableConnectionList per node.
 * Checkout, return and destroy all synchronize on this object, and threads blocked in wait() are
 * woken by notifyAll in returnConnection and destroyConnection.
 */
public class RoutableConnectionPool {
    // Maps node name to its connections
    Map<String, RoutableConnectionList> conns;
    // Ordered list so we can cycle through nodes
    List<String> nodes;

    // Roughly, index of the last node we used a connection to.
    int finger;
    // Like finger, but incremented more often; used when cycling through closing connections
    int forceCloseFinger;

    long createTime;
    long totalOpens;
    long totalCloses;

    // Sum of checkout times, for averaging out.
    long checkoutTime;

    String username;
    String password;

    int activeCheckouts;

    /**
     * This initializer runs before the constructor body. DriverManager.getDriver throws
     * SQLException when no registered driver accepts the URL, so construction fails that way.
     */
    Driver driver = DriverManager.getDriver("jdbc:nortebex");
    Jdbc4RoutableConnectionImpl parentConn;

    AtomicInteger connCounter;

    KVLogger log;

    long getNodeDownWaitTimeMs()
    {
        // The setting is in seconds and is converted to milliseconds, e.g. 5 becomes 5000.
        return parentConn.getConnection().getNodeDownWaitTime() * 1000L;
    }

    int getMaxConnections()
    {
        return parentConn.getConnection().getMaxPooledConnections();
    }
    int getMaxConnectionsPerNode()
    {
        return parentConn.getConnection().getMaxPooledConnectionsPerNode();
    }
    int getMaxConnectionsUses()
    {
        return parentConn.getConnection().getMaxPooledConnectionUses();
    }

    public RoutableConnectionPool(Jdbc4RoutableConnectionImpl parentConn) throws SQLException
    {
        this.parentConn = parentConn;

        connCounter = new AtomicInteger(0);
        log = this.parentConn.log;

        conns = new HashMap<String, RoutableConnectionList>();
        nodes = new ArrayList<String>();

        Statement stmt = parentConn.createStatement();
        // Ports are read first so each node's port can be looked up by name while the nodes query
        // is read. The second executeQuery reuses the same statement after this result set is
        // closed.
        ResultSet rs = stmt.executeQuery("select node_name, node_port from node_resources");
        Map<String, String> nameToPort = new HashMap<String, String>();
        while(rs.next())
        {
            nameToPort.put(rs.getString(1), rs.getString(2));
        }
        rs.close();

        rs = stmt.executeQuery("select node_name, node_address, export_address from nodes");

        Properties connectProps = extractConnectionProps();
        while (rs.next())
        {
            String name = rs.getString(1);
            String address = rs.getString(2);
            String exportAddress = rs.getString(3);

            // An export_address of "0" means the node has none.
            if(!"0".equals(exportAddress))
            {
                // This node has a specific export address, so we use that
                connectProps.setProperty("host", exportAddress);
            }
            else
            {
                // this node doesn't have a special export address; use the real address
                connectProps.setProperty("host", address);
            }

            // connectProps is shared, and its host is overwritten for every row. Each node
            // therefore gets its own copy, so a later row's host never ends up in an earlier
            // node's properties.
            Properties perNodeProps = new Properties();
            for(Object propNameObj: connectProps.keySet())
            {
                String propName = propNameObj.toString();
                perNodeProps.setProperty(propName, connectProps.getProperty(propName));
            }
            String nodePort = nameToPort.get(name);
            // The port is overridden only when it differs. A node missing from node_resources
            // keeps the parent's port.
            if(nodePort != null && !nodePort.equals(connectProps.getProperty("port")))
            {
                perNodeProps.put("port", nodePort);
            }

            RoutableConnectionList myRoutePool = new RoutableConnectionList(this, name, perNodeProps);
            conns.put(name, myRoutePool);
            nodes.add(name);
        }
        rs.close();
        stmt.close();

        log.logInfo("Got " + nodes.size() + " nodes");
    }

    // Clone connection props from the parent connection
    private Properties extractConnectionProps() throws SQLException {
        Properties info = new Properties();
        // Called with empty info, this gives the known property names. Only the ones the parent
        // has set are copied.
        DriverPropertyInfo[] propInfos = driver.getPropertyInfo("jdbc:nortebex", info);
        for(DriverPropertyInfo propInfo: propInfos)
        {
            Object value = parentConn.getProperty(propInfo.name);
            if(value != null)
            {
                info.setProperty(propInfo.name, value.toString());
            }
        }

        VConnection conn = parentConn.getConnection();
        // Settings for the pooled per-node connections
        info.setProperty("enableroutablequeries", "false");
        info.setProperty("connectionloadbalance", "false");
        info.setProperty("autocommit", "false");
        info.setProperty("resultbuffersize", "0");

        // Take the password from the parent connection itself
        info.setProperty("password", conn.getPassword());

        // A label already set on the parent is kept.
        if(!info.containsKey("sessionlabel"))
        {
            info.setProperty("sessionlabel", "vjdbc-routable-conn");
        }
        // Tag the connection as "simple query mode" connection (important)
        info.setProperty("simplequeriesonly", "true");
        return info;
    }

    synchronized RoutableConnection getAnyConnection() throws SQLException
    {
        return getConnection(nodes, true);
    }

    synchronized RoutableConnection getConnection(List<String> order) throws SQLException
    {
        return getConnection(order, false);
    }

    private RoutableConnection getConnection(List<String> order, boolean spreadOutUse) throws SQLException
    {
        int orderSize = order.size();
        // When spreading out, the scan starts at finger, so successive getAnyConnection calls
        // begin at different nodes. finger keeps growing and is reduced modulo orderSize below.
        int idx = spreadOutUse ? this.finger : 0;
        if(spreadOutUse) finger++;
        this.forceCloseFinger++;
        int getAttempt = 0;
        // The amount of time we're willing to wait to get a connection: the total checkout
        // time, evenly divided among the active checkouts.
        long waitFor = this.activeCheckouts > 0 ? this.checkoutTime / this.activeCheckouts : this.checkoutTime;
        long deadline = System.currentTimeMillis() + waitFor;
        long waitAmount = 0;
        while(true)
        {
            getAttempt++;

            // First pass, just try and grab an unused one
            // We start from the finger number in case we're spreading out our uses
            int cur = idx % orderSize;
            int totalConns = 0;
            for(int i=0; i < orderSize; i++)
            {
                RoutableConnectionList connList = conns.get(order.get(cur));
                RoutableConnection connToReturn = connList.checkout();
                if(connToReturn != null)
                {
                    return connToReturn;
                }
                totalConns += connList.numOpen;
                cur++;
                if(cur == orderSize) { cur = 0; }
            }
            // waitFor must be positive here, because wait(0) would block until notified. Once the
            // deadline passes, waitFor drops to zero or below and the loop goes on to open or free
            // a connection.
            if(totalConns > 0 && waitFor > 0L)
            {
                // Connections are open but all in use; wait for one to be released
                try
                {
                    this.wait(waitFor);
                }
                catch(InterruptedException ine)
                {
                    Thread.currentThread().interrupt();
                    throw KVErrors.PoolWaitInterrupted.makeException(ine);
                }
                waitFor = deadline - System.currentTimeMillis();
                continue;
            }

            // Stays true only if every node we tried to open a connection to failed
            boolean allFailed = true;
            // The difference is the number of connections open across all nodes right now, e.g. 12
            // opens and 4 closes means 8 are open.
            if(this.totalOpens-this.totalCloses < getMaxConnections())
            {
                // Open a new connection, starting wherever we started based on the
                // spreadOutUse parameter
                cur = idx % orderSize;
                for(int i=0; i < orderSize; i++)
                {
                    RoutableConnectionList connList = conns.get(order.get(cur));
                    RoutableConnection connToReturn = connList.construct();
                    if(connToReturn != null)
                    {
                        return connToReturn;
                    }
                    // A list without a recorded failure time turns allFailed false, which keeps
                    // the previous waitAmount.
                    allFailed &= connList.lastFailureTime > 0L;
                    cur++;
                    if(cur == orderSize) { cur = 0; }
                }
                // Opening failed everywhere and nothing to these nodes is open, so waiting could
                // never be satisfied. Open connections to other nodes can't serve this order.
                if(totalConns == 0)
                {
                    // We couldn't get any at all
                    throw KVErrors.ClusterFailedNoConnections.makeException();
                }
            }
            else if(orderSize < nodes.size())
            {
                // Close connections to other nodes to make room for one to a wanted node
                int nodeIdx = (forceCloseFinger+1) % nodes.size(); // Roughly cycle around
                // Visits orderSize nodes that are not in order, cycling when there are fewer of
                // them. Each slot freed by consume(false) is followed by one attempt to open a
                // connection to a wanted node.
                int szRemaining = orderSize;
                while(szRemaining > 0)
                {
                    String node = nodes.get(nodeIdx);
                    if(!order.contains(node))
                    {
                        RoutableConnectionList stripNode = conns.get(node);
                        if(stripNode.consume(false))
                        {
                            // This branch needs orderSize < nodes.size(), so it is reached only
                            // from getConnection(order). There idx is 0, and the freed slot goes
                            // to the first node in order.
                            RoutableConnectionList connList = conns.get(order.get(idx % orderSize));
                            RoutableConnection connToReturn = connList.construct();
                            if(connToReturn != null)
                            {
                                return connToReturn;
                            }
                            allFailed &= connList.lastFailureTime > 0L;
                        }
                        szRemaining--;
                    }
                    nodeIdx++;
                    if(nodeIdx == nodes.size()) { nodeIdx = 0; }
                }
            }
            try
            {
                if(allFailed)
                {
                    // Wait at least 1ms; otherwise the previous wait amount is kept, and
                    // 0 means waiting until notified.
                    waitAmount = Math.max(1L, waitFor);
                }
                if(log.isEnabled()) log.logDebug("No connections to " + order.toString() + " available; waiting for one. Attempt #" + getAttempt);
                // With waitAmount 0 this blocks until a connection is returned or destroyed.
                this.wait(waitAmount);
            }
            catch(InterruptedException ine)
            {
                Thread.currentThread().interrupt();
                throw KVErrors.PoolWaitInterrupted.makeException(ine);
            }
        }
    }

    synchronized void returnConnection(RoutableConnection conn) throws SQLException {
        try
        {
            // The checkout count and the wakeup happen even if checkin throws.
            conns.get(conn.node).checkin(conn);
        }
        finally
        {
            this.activeCheckouts--;
            this.notifyAll();
        }
    }

    synchronized void destroyConnection(RoutableConnection conn) {
        try
        {
            // Errors from remove are dropped, so the count update and the wakeup always happen.
            conns.get(conn.node).remove(conn);
        }
        catch(SQLException ex)
        { }
        finally
        {
            this.activeCheckouts--;
            this.notifyAll();
        }
    }

    public synchronized void shutdown() throws SQLException {
        log.logInfo("Shutting down connection pool");
        SQLExceptionChainer chainer = new SQLExceptionChainer();
        // Each pass drains every node until consume reports nothing closed. Then it waits for
        // checked-out connections to come back through returnConnection or destroyConnection,
        // which call notifyAll.
        while(this.totalOpens > totalCloses)
        {
            for(String node: nodes)
            {
                RoutableConnectionList conns = this.conns.get(node);
                boolean didClose = true;
                while(didClose)
                {
                    try
                    {
                        didClose = conns.consume(true);
                    }
                    catch(SQLException ex)
                    {
                        chainer.add(ex);
                    }
                }
            }
            if(this.totalOpens > totalCloses)
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    chainer.add(KVErrors.PoolWaitInterrupted.makeException(ie));
                    break;
                }
            }
        }
        // Errors collected in any pass are thrown after the last pass, so one failed close does
        // not leave the other connections open.
        chainer.throwIfSet();
    }

}
