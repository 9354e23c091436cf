/*
 * Starts one StandInCluster lazily under a lock and hands out URLs, login properties and
 * connections for a node number. Tests that change a node's settings share this cluster, so they
 * put those settings back in finally.
 */
package com.nortebex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import standin.StandInCluster;

// One stand-in cluster of three nodes for all tests, started on free ports on first use
public final class TestCluster
{
    private static StandInCluster cluster;

    public static synchronized StandInCluster get() throws Exception
    {
        if (cluster == null)
        {
            cluster = new StandInCluster(3, 0);
            cluster.start();
        }
        return cluster;
    }

    public static String url(int node) throws Exception
    {
        return "jdbc:nortebex://127.0.0.1:" + get().port(node) + "/standin";
    }

    // The stand-in's login and the given name, value pairs
    public static Properties props(String... nameValues)
    {
        Properties props = new Properties();
        props.setProperty("user", "standin");
        props.setProperty("password", "standin");
        // Pairs are read two at a time, so a later "password" replaces the default; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2)
            props.setProperty(nameValues[i], nameValues[i + 1]);
        return props;
    }

    public static Connection connect(int node, String... nameValues) throws Exception
    {
        return DriverManager.getConnection(url(node), props(nameValues));
    }

    public static void sql(String sql) throws Exception
    {
        // Always runs on node 0 and closes the connection; whatever the query returns is dropped.
        try (Connection conn = connect(0))
        {
            conn.createStatement().executeQuery(sql);
        }
    }
}
