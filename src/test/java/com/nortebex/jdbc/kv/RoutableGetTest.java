/*
 * Tests the key-value get path of a routable connection. A VGet comes from prepareGet, collects
 * predicates, predicate expressions, output columns or expressions, a sort and a limit, and
 * execute returns the matching rows as a ResultSet. The setup registers kv_types_p as a projection
 * of kv_types in standin_projections, so gets on kv_types resolve to that view. One test checks
 * the routing against segment bounds read over a plain connection, and the others cover predicate
 * value types, the shaping of output rows and the error codes.
 */
package com.nortebex.jdbc.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.TestCluster;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RoutableGetTest
{
    @BeforeAll
    static void createTable() throws Exception
    {
        TestCluster.get();
        // Both rows share id 1, so a get on id alone matches both and the second predicate has to
        // pick one: tag 1 has n = 7, and tag 2 has n null. The delete before the insert lets this
        // setup run again without leaving two projection rows for kv_types.
        TestCluster.sql("drop table if exists kv_types cascade;"
                + "create table kv_types(id int, tag int, s varchar(20), b bytea, d date, t time, ts timestamp, f boolean, n int);"
                + "insert into kv_types values (1, 1, 'it''s', '\\x0aff', '2024-03-04', '05:06:07', '2024-03-04 05:06:07', true, 7),"
                + " (1, 2, 'other', '\\x01', '2024-03-05', '06:00:00', '2024-03-05 06:00:00', false, null);"
                + "create view kv_types_p as select * from kv_types;"
                + "delete from standin_projections where anchor_table = 'kv_types';"
                + "insert into standin_projections values ('public', 'kv_types_p', 'kv_types', 'id', 'id', 2, null)");
    }

    static Jdbc4RoutableConnectionImpl routable() throws Exception
    {
        // The cast throws ClassCastException unless EnableRoutableQueries makes the driver return
        // a routable connection.
        return (Jdbc4RoutableConnectionImpl) TestCluster.connect(0, "EnableRoutableQueries", "true");
    }

    @Test
    void getGoesToTheNodeWhoseSegmentHoldsTheRow() throws Exception
    {
        try (Jdbc4RoutableConnectionImpl conn = routable(); Connection plain = TestCluster.connect(1))
        {
            Set<String> nodesUsed = new HashSet<String>();
            for (int id = 1; id <= 5; id++)
            {
                // The ids 1 to 5 are expected to exist as rows of Customers, because each get must
                // return exactly one row.
                VGet get = conn.prepareGet("public", "Customers");
                get.addPredicate("ID", id);
                ResultSet rs = get.execute();
                assertTrue(rs.next());
                assertEquals(id, rs.getInt("id"));
                assertFalse(rs.next());

                VHash hash = new VHash();
                // The id is hashed as an INTEGER so that it can be compared with the projection's
                // segment bounds below.
                hash.addByType(Long.valueOf(id), Types.INTEGER);
                ResultSet seg = plain.createStatement().executeQuery(
                        "select get_projection_segments('public." + get.getLastProjectionUsed() + "')");
                seg.next();
                // The function's text is read as three lines: node names, then high bounds, then
                // low bounds, with the fields of each line split on '|'.
                String[] lines = seg.getString(1).split("\n");
                String[] nodes = lines[0].split("\\|");
                String[] highs = lines[1].split("\\|");
                String[] lows = lines[2].split("\\|");
                for (int i = 0; i < nodes.length; i++)
                {
                    // Ranges are inclusive at both ends, and only the node whose range holds the
                    // hash is checked; if no range holds it, this id asserts nothing.
                    if (hash.getHash() >= Long.parseLong(lows[i]) && hash.getHash() <= Long.parseLong(highs[i]))
                        assertEquals(nodes[i], get.getLastNodeUsed());
                }
                nodesUsed.add(get.getLastNodeUsed());
                // Closing the get closes the row sets its gets returned
                get.close();
                // The row set was read before the close, so its emptiness here can only come from
                // closing the get.
                assertEquals(0, ((CachedRowSet) rs).size());
            }
            // Over five ids, more than one node must serve a get, so a router that sends every get
            // to a single node fails here.
            assertTrue(nodesUsed.size() > 1, nodesUsed.toString());
        }
    }

    @Test
    void eachKindOfPredicateValueSelectsItsRow() throws Exception
    {
        Calendar march4 = Calendar.getInstance();
        march4.clear();
        march4.set(2024, Calendar.MARCH, 4);
        // Each case gives the column, the value and the tag of the row it must select. A null for
        // n selects tag 2, the row whose n is null, although n = null in plain SQL matches
        // nothing. march4 is cleared before the date is set, so no time of day is left and it
        // matches only 2024-03-04 (tag 1).
        Object[][] cases = {
            { "n", 7, 1 }, { "s", "it's", 1 }, { "n", null, 2 }, { "b", new byte[] { 0x0a, (byte) 0xff }, 1 },
            { "d", Date.valueOf("2024-03-05"), 2 }, { "d", march4, 1 }, { "t", Time.valueOf("06:00:00"), 2 },
            { "ts", Timestamp.valueOf("2024-03-04 05:06:07"), 1 }, { "f", Boolean.FALSE, 2 } };
        try (Jdbc4RoutableConnectionImpl conn = routable())
        {
            for (Object[] c : cases)
            {
                VGet get = conn.prepareGet("public", "kv_types");
                // The id is given as a Long while the column is int, so the value is converted by
                // the column's type rather than by its Java class.
                get.addPredicate("id", 1L);
                get.addPredicate((String) c[0], c[1]);
                // With an output column named, tag is the only column returned, which is why
                // getInt(1) reads it.
                get.addOutputColumn("tag");
                ResultSet rs = get.execute();
                assertTrue(rs.next(), c[0] + " " + c[1]);
                assertEquals(c[2], rs.getInt(1), c[0] + " " + c[1]);
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void outputsExpressionsSortAndLimitShapeTheRows() throws Exception
    {
        try (Jdbc4RoutableConnectionImpl conn = routable())
        {
            // The schema is null here, and the line checking getLastProjectionUsed shows that the
            // get still resolves to kv_types_p.
            VGet get = conn.prepareGet(null, "kv_types");
            get.addPredicate("id", 1);
            get.addPredicateExpression("tag > 0");
            get.addOutputColumn("tag");
            get.addOutputExpression("upper(s) as us");
            get.addSortColumn("tag", SortOrder.DESC);
            get.setLimit(1);
            // Trace: both rows have id 1 and tag > 0, the DESC sort puts tag 2 first, and limit 1
            // keeps only that row, so us is upper('other').
            ResultSet rs = get.execute();
            assertEquals(2, rs.getMetaData().getColumnCount());
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("tag"));
            assertEquals("OTHER", rs.getString("us"));
            assertFalse(rs.next());
            assertEquals("kv_types_p", get.getLastProjectionUsed());

            // Each expression keeps its own grouping: (n = 7 or tag > 0) and tag = 2 holds for the second row alone
            VGet grouped = conn.prepareGet(null, "kv_types");
            grouped.addPredicate("id", 1);
            grouped.addPredicateExpression("n = 7 or tag > 0");
            // Joined without grouping, n = 7 or tag > 0 and tag = 2 would also match the tag 1
            // row, since n = 7 holds there.
            grouped.addPredicateExpression("tag = 2");
            rs = grouped.execute();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("tag"));
            assertFalse(rs.next());
        }
    }

    static void assertKVError(int code, Executable call)
    {
        SQLException ex = assertThrows(SQLException.class, call);
        // The message is also passed to the assertion, so a wrong code shows the full text.
        assertTrue(ex.getMessage().startsWith("[Backend][VJDBC](" + code + ") "), ex.getMessage());
    }

    @Test
    void errorsCarryTheirCodes() throws Exception
    {
        // The connection is not in try-with-resources, because the last check needs it closed by
        // hand at that point.
        Jdbc4RoutableConnectionImpl conn = routable();
        VGet get = conn.prepareGet("public", "customers");
        assertKVError(102000, () -> get.addPredicate("nosuch", 1));
        assertKVError(102001, () -> get.addOutputColumn(null));
        assertKVError(102002, () -> conn.prepareGet("public", ""));
        assertKVError(102003, () -> get.addPredicate("id", "one"));
        get.addPredicate("name", "Ada");
        // At this point the get has a predicate on name but none on id, and execute fails with
        // 102004.
        assertKVError(102004, get::execute);
        // nodes is a real table of the cluster catalog, yet it gets the same code as a table that
        // does not exist.
        assertKVError(102005, () -> conn.prepareGet("public", "nodes"));
        // The metadata function has no text at all for a table it does not know
        assertKVError(102005, () -> conn.prepareGet("public", "no_such_table"));
        // The get is closed before the connection, so 102006 and 102007 each come from their own
        // closed object.
        get.close();
        assertKVError(102006, () -> get.addPredicate("id", 1));
        conn.close();
        assertKVError(102007, () -> conn.prepareGet("public", "customers"));
    }
}
