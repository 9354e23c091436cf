/*
 * Runs end to end over the shared test cluster: a query through DriverManager, MD5 login on node
 * 1, a wrong password, and a server error. Each test opens its own connection, and the MD5 test
 * puts node 1 back to password login in finally.
 */
package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.TestCluster;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

import org.junit.jupiter.api.Test;

import standin.StandInCluster;

class ConnectAndQueryTest
{
    @Test
    void queryReturnsTheRowsPostgresComputed() throws Exception
    {
        try (Connection conn = DriverManager.getConnection(TestCluster.url(0), "standin", "standin"))
        {
            ResultSet rs = conn.createStatement().executeQuery(
                    "select id, upper(name) as name, id * 1.5 as half, city is null as nocity from customers where id < 3 order by id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            assertEquals("ADA", rs.getString("name"));
            assertTrue(rs.next());
            assertEquals(3.0, rs.getBigDecimal("half").doubleValue());
            assertFalse(rs.getBoolean("nocity"));
            assertFalse(rs.next());
        }
    }

    @Test
    void md5PasswordLogin() throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        cluster.setAuth(1, StandInCluster.Auth.MD5);
        // TestCluster.connect adds the default user and password, which MD5 login must accept.
        try (Connection conn = TestCluster.connect(1))
        {
            ResultSet rs = conn.createStatement().executeQuery("select current_user");
            assertTrue(rs.next());
            assertEquals("standin", rs.getString(1));
        }
        finally
        {
            cluster.setAuth(1, StandInCluster.Auth.PASSWORD);
        }
    }

    @Test
    void wrongPasswordFailsWith28000() throws Exception
    {
        SQLException ex = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(TestCluster.url(0), "standin", "wrong"));
        // Any SQLException is enough here; only the state is checked.
        assertEquals("28000", ex.getSQLState());
    }

    @Test
    void badQueryFailsWithTheServersStateCodeAndMessage() throws Exception
    {
        try (Connection conn = TestCluster.connect(0))
        {
            // The 42 class maps to SYNTAX_ERROR in ServerErrorData, and that is the java.sql
            // subclass expected here.
            SQLSyntaxErrorException ex = assertThrows(SQLSyntaxErrorException.class,
                    () -> conn.createStatement().executeQuery("select * from no_such_table"));
            assertEquals("42P01", ex.getSQLState());
            // The state read as a base-36 number, with P as 25: 4*36^4 + 2*36^3 + 25*36^2 + 0*36 +
            // 1 = 6844177.
            assertEquals(Integer.parseInt("42P01", 36), ex.getErrorCode());
            assertTrue(ex.getMessage().contains("relation \"no_such_table\" does not exist"), ex.getMessage());
            // The session stays usable after a server error
            assertTrue(conn.createStatement().executeQuery("select 1").next());
        }
    }
}
