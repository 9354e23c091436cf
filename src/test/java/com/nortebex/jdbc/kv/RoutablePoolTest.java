/*
 * Drives gets through routable connections on a three-node test cluster whose nodes can be
 * stopped, started and moved, and whose per-node sessions can be counted. Every table has v equal
 * to id for ids 1 to 100, so the get helper can check any row it fetches. keyOnNode picks ids by
 * hash segment so that a test can aim a get at a chosen node. The cluster is static and shared, so
 * each test that stops a node or moves a projection restores it in finally, and the tests after it
 * see three running nodes.
 */
package com.nortebex.jdbc.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.TestCluster;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInCluster;

// Failover, multi-node fallback, the per-node pool and the metadata cache, each through a routable connection
class RoutablePoolTest
{
    /**
     * Set once in createTables and used by every test to stop and start nodes, move projections
     * and count sessions.
     */
    static StandInCluster cluster;

    @BeforeAll
    static void createTables() throws Exception
    {
        cluster = TestCluster.get();
        // kv_fail: kv_fail_a ranks first for a get by id, its buddy kv_fail_b is one node on; kv_pool has one projection
        TestCluster.sql("drop table if exists kv_fail, kv_pool, kv_cache cascade;"
                + "create table kv_fail(id int, v int); create table kv_pool(id int, v int); create table kv_cache(id int, v int);"
                + "insert into kv_fail select g, g from generate_series(1, 100) g; insert into kv_pool select * from kv_fail;"
                + "insert into kv_cache select * from kv_fail;"
                + "create view kv_fail_a as select * from kv_fail; create view kv_fail_b as select * from kv_fail;"
                + "create view kv_pool_p as select * from kv_pool; create view kv_cache_a as select * from kv_cache;"
                + "create view kv_cache_b as select * from kv_cache;"
                + "delete from standin_projections where anchor_table in ('kv_fail', 'kv_pool', 'kv_cache');"
                + "insert into standin_projections values ('public', 'kv_fail_a', 'kv_fail', 'id', 'id', 0, null),"
                + " ('public', 'kv_fail_b', 'kv_fail', 'id', 'v', 1, null), ('public', 'kv_pool_p', 'kv_pool', 'id', 'id', 0, null),"
                + " ('public', 'kv_cache_a', 'kv_cache', 'id', '', 0, null)");
    }

    // A key whose hash lies in segment seg of three, which a projection with offset 0 puts on node seg
    static int keyOnNode(int seg)
    {
        // The search starts at 1 and has no upper bound, so it never returns for a seg outside 0
        // to 2.
        for (int id = 1;; id++)
        {
            VHash hash = new VHash();
            hash.addByType(id, Types.INTEGER);
            // Multiplying by 3 and dividing by 2^32 maps a hash in [0, 2^32) to its third. For
            // example, a hash of 2000000000 gives 6000000000 / 4294967296 = 1, so that id falls in
            // segment 1.
            if (hash.getHash() * 3 / 4294967296L == seg)
                return id;
        }
    }

    static Jdbc4RoutableConnectionImpl routable(String... nameValues) throws Exception
    {
        return routable(0, nameValues);
    }

    static Jdbc4RoutableConnectionImpl routable(int node, String... nameValues) throws Exception
    {
        // EnableRoutableQueries=true always comes first, followed by the caller's name/value pairs
        // in order, so nameValues must have an even length.
        String[] props = new String[nameValues.length + 2];
        props[0] = "EnableRoutableQueries";
        props[1] = "true";
        System.arraycopy(nameValues, 0, props, 2, nameValues.length);
        return (Jdbc4RoutableConnectionImpl) TestCluster.connect(node, props);
    }

    /**
     * Asserts that the row's v equals id, which holds for every table created above. The VGet is
     * returned so that callers can read its last node, projection and warnings.
     */
    static VGet get(Jdbc4RoutableConnectionImpl conn, String table, int id) throws SQLException
    {
        VGet get = conn.prepareGet("public", table);
        get.addPredicate("id", id);
        ResultSet rs = get.execute();
        assertTrue(rs.next());
        assertEquals(id, rs.getInt("v"));
        return get;
    }

    static boolean hasWarning(VGet get, String text) throws SQLException
    {
        // Walks the whole warning chain, because a retried get may carry more than one warning.
        for (SQLWarning w = get.getWarnings(); w != null; w = w.getNextWarning())
        {
            if (w.getMessage().contains(text))
                return true;
        }
        return false;
    }

    static void awaitSessions(int node, int expected) throws Exception
    {
        // Polls up to 100 times at 50 ms, about five seconds, because a session can still be open
        // for a short time after the client lets it go.
        for (int i = 0; i < 100 && cluster.sessionCount(node) != expected; i++)
            Thread.sleep(50);
        assertEquals(expected, cluster.sessionCount(node), "sessions on node " + node);
    }

    @Test
    void failoverToTheBuddyThenNodeDownWaitThenNoNodes() throws Exception
    {
        int id = keyOnNode(1);
        // Both connections wait 60 for a down node before trying it again. oneUse retires each
        // pooled connection after one use, so every one of its gets has to open a new connection
        // to its node.
        try (Jdbc4RoutableConnectionImpl conn = routable("NodeDownWaitTime", "60");
             Jdbc4RoutableConnectionImpl oneUse = routable("NodeDownWaitTime", "60", "MaxPooledConnectionUses", "1"))
        {
            // The key is chosen for segment 1, and kv_fail_a routes it to node 1 while that node
            // is up.
            assertEquals(cluster.nodeName(1), get(conn, "kv_fail", id).getLastNodeUsed());
            cluster.stopNode(1);
            // With node 1 stopped, the same get is retried on the buddy projection's node 2 and
            // records warning 102010.
            VGet retried = get(conn, "kv_fail", id);
            assertTrue(hasWarning(retried, "(102010) The connection to node " + cluster.nodeName(1)));
            assertEquals(cluster.nodeName(2), retried.getLastNodeUsed());

            // Opening to the stopped node fails once; after it is back, NodeDownWaitTime still keeps the pool away
            assertEquals(cluster.nodeName(2), get(oneUse, "kv_fail", id).getLastNodeUsed());
            cluster.startNode(1);
            assertEquals(cluster.nodeName(2), get(oneUse, "kv_fail", id).getLastNodeUsed());

            cluster.stopNode(1);
            cluster.stopNode(2);
            // Once both candidate nodes are down, the get must fail with SQLState 08006 within 20
            // seconds. assertTimeoutPreemptively stops waiting at that limit rather than letting
            // the retries run on.
            SQLException ex = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(SQLException.class, () -> get(conn, "kv_fail", id)));
            assertEquals("08006", ex.getSQLState());
        }
        finally
        {
            // startNode returns at once if the node is already running, so this is harmless when
            // the test ended with the nodes up.
            cluster.startNode(1);
            cluster.startNode(2);
        }
    }

    @Test
    void metadataLoadIsRetriedOnAnotherConnection() throws Exception
    {
        // The connection opens on node 2, so a metadata connection pooled on node 0 is separate
        // from the routable connection's own session.
        try (Jdbc4RoutableConnectionImpl conn = routable(2))
        {
            // The first load leaves the pool's only connection idle on the first node, which stopping the node breaks
            conn.prepareGet("public", "kv_pool");
            cluster.stopNode(0);
            VGet get = conn.prepareGet("public", "kv_fail");
            // The load on the broken pooled connection fails and is retried on another connection,
            // leaving warning 102011 naming node 0.
            assertTrue(hasWarning(get, "(102011) The connection to node " + cluster.nodeName(0)));
        }
        finally
        {
            cluster.startNode(0);
        }
    }

    @Test
    void refusedSingleNodeGetIsRerunAsMultinodeUnlessFailOnMultiNodePlans() throws Exception
    {
        try (Jdbc4RoutableConnectionImpl lenient = routable("FailOnMultiNodePlans", "false");
             Jdbc4RoutableConnectionImpl strict = routable("FailOnMultiNodePlans", "true"))
        {
            VGet lenientGet = lenient.prepareGet("public", "regions");
            VGet strictGet = strict.prepareGet("public", "regions");
            lenientGet.addPredicate("code", "on");
            strictGet.addPredicate("code", "on");
            // The projection moves after both connections loaded its node
            cluster.moveProjection("regions_p", 1);
            ResultSet rs = lenientGet.execute();
            assertTrue(rs.next());
            assertEquals("Ontario", rs.getString("name"));
            // The lenient get reruns as a multi-node query, which still returns the row but adds
            // warning 102009.
            assertTrue(hasWarning(lenientGet, "(102009)"));
            SQLException ex = assertThrows(SQLException.class, strictGet::execute);
            // The strict get surfaces the server's refusal as error code 2242 instead of
            // rerunning.
            assertEquals(2242, ex.getErrorCode());
        }
        finally
        {
            // Puts regions_p back on node 0 so that later tests see the original placement.
            cluster.moveProjection("regions_p", 0);
        }
    }

    @Test
    void poolReusesLimitsRetiresAndClosesConnections() throws Exception
    {
        // Node 0 also holds the routable connection's own session
        Jdbc4RoutableConnectionImpl conn = routable("MaxPooledConnections", "2", "MaxPooledConnectionsPerNode", "1",
                "MaxPooledConnectionUses", "4");
        get(conn, "kv_pool", keyOnNode(1)); // the metadata load opened one to node 0, the get one to node 1
        get(conn, "kv_pool", keyOnNode(1));
        // Node 0 has 2 sessions: the connection's own and the pooled one left by the metadata
        // load. The second get reused node 1's connection, so node 1 still has 1.
        awaitSessions(0, 2);
        awaitSessions(1, 1);
        // At MaxPooledConnections, a get for node 2 closes another node's idle connection to make room
        get(conn, "kv_pool", keyOnNode(2));
        // Subtracting the own session on node 0, the pooled connections on nodes 0 and 1 together
        // come to 1, so one of the two was closed to stay at the total of 2.
        assertEquals(cluster.sessionCount(0) - 1 + cluster.sessionCount(1), 1);
        awaitSessions(2, 1);
        // Two gets at once on one node share its single connection
        Thread other = new Thread(() ->
        {
            try
            {
                slowGet(conn);
            }
            catch (SQLException ex)
            {
                throw new RuntimeException(ex);
            }
        });
        other.start();
        slowGet(conn);
        other.join();
        // Still one session on node 2 after two overlapping slow gets, so the second waited for
        // the connection instead of opening another.
        awaitSessions(2, 1);
        // The fourth use retires it
        get(conn, "kv_pool", keyOnNode(2));
        awaitSessions(2, 0);
        // A get waiting for node 2's one connection stops when its thread is interrupted
        Callable<Void> slow = () -> { slowGet(conn); return null; };
        FutureTask<Void> holding = new FutureTask<Void>(slow);
        FutureTask<Void> waiting = new FutureTask<Void>(slow);
        new Thread(holding).start();
        // The pauses let holding take node 2's connection first and leave the waiter blocked on it
        // when the interrupt arrives, about 100 ms into holding's 0.3 s sleep.
        Thread.sleep(100);
        Thread waiter = new Thread(waiting);
        waiter.start();
        Thread.sleep(100);
        waiter.interrupt();
        ExecutionException interrupted = assertThrows(ExecutionException.class,
                () -> waiting.get(10, TimeUnit.SECONDS));
        // The interrupted wait fails with 102013, which comes back wrapped as the
        // ExecutionException's cause.
        assertTrue(interrupted.getCause().getMessage().startsWith("[Backend][VJDBC](102013) "));
        holding.get();
        // Closing the routable connection ends its pooled sessions and its own session, so all
        // three nodes drop to 0.
        conn.close();
        for (int node = 0; node < 3; node++)
            awaitSessions(node, 0);
    }

    static void slowGet(Jdbc4RoutableConnectionImpl conn) throws SQLException
    {
        VGet get = conn.prepareGet("public", "kv_pool");
        get.addPredicate("id", keyOnNode(2));
        // pg_sleep(0.3) keeps each get running for about 0.3 s, long enough for gets on other
        // threads to overlap with it.
        get.addOutputExpression("pg_sleep(0.3)");
        assertTrue(get.execute().next());
    }

    @Test
    void metadataIsSharedUntilItsLifetimeEnds() throws Exception
    {
        try (Jdbc4RoutableConnectionImpl conn = routable("MetadataCacheLifetime", "1"))
        {
            assertEquals("kv_cache_a", get(conn, "kv_cache", 5).getLastProjectionUsed());
            // A better-ranked projection is seen only once the cached metadata expires
            TestCluster.sql("insert into standin_projections values ('public', 'kv_cache_b', 'kv_cache', 'id', 'id', 0, null)");
            assertEquals("kv_cache_a", get(conn, "kv_cache", 5).getLastProjectionUsed());
            // The 1100 ms sleep outlasts the MetadataCacheLifetime of 1 set above, so the next get
            // reloads the metadata and picks kv_cache_b.
            Thread.sleep(1100);
            assertEquals("kv_cache_b", get(conn, "kv_cache", 5).getLastProjectionUsed());
        }
    }
}
