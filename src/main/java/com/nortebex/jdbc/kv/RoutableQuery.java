/*
 * Turns a key lookup into a query run on one node. It ranks the table's projections for the given
 * predicates and hashes each projection's segmentation-column values to find the node holding the
 * row. It then borrows a pooled connection to the best reachable node and rewrites the caller's
 * query so its ? placeholder becomes a subquery on the chosen projection. Results are copied into
 * read-only cached row sets so the connection goes back to the pool at once, and they are tracked
 * weakly so close() can close any still in use. Connection failures exclude the failed node and
 * retry, and one query error code retries with a multi-node plan.
 */
package com.nortebex.jdbc.kv;

import com.sun.rowset.CachedRowSetImpl;
import com.nortebex.jdbc.kv.ProjectionMetadata.ProjectionColumnMetadata;
import com.nortebex.jdbc.kv.ProjectionMetadata.ProjectionRanking;
import com.nortebex.util.TypeUtils;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Class that manages executing queries and keeping track of where they were run.
class RoutableQuery
{
    Jdbc4RoutableConnectionImpl parentConn;

    String schema;
    String table;
    RoutableConnectionPool pool;

    /**
     * Weak references let close() reach row sets handed to callers without keeping them from being
     * garbage collected; cleared references are skipped there.
     */
    Set<WeakReference<ResultSet>> results;

    TableMetadata metadata;
    SQLWarningChainer warnings;

    /**
     * Set by runQuery even when the query fails, so these describe the last attempt rather than
     * the last success.
     */
    ProjectionMetadata lastProjUsed;
    String lastNodeUsed;

    RoutableQuery(Jdbc4RoutableConnectionImpl parentConn, String schema, String table, SQLWarningChainer warnings) throws SQLException
    {
        this.parentConn = parentConn;
        // A null schema becomes the empty string, which rewriteQuery reads as no schema qualifier;
        // both names are lowercased before the metadata lookup.
        this.schema = (schema == null) ? "" : schema.toLowerCase();
        if(table == null || "".equals(table))
        {
            throw KVErrors.InvalidTableName.makeException(table);
        }
        this.table = table.toLowerCase();
        this.pool = parentConn.pool;
        this.warnings = warnings;
        // Fetched once here and reused by every execute and type check of this object.
        this.metadata = this.parentConn.metaCache.getMetadata(this.schema, this.table, this.warnings);
        this.results = new HashSet<WeakReference<ResultSet>>();
    }

    ResultSet execute(Map<String, Object> predicates, List<OutputColumn> outputCols, String originalQuery,
            Set<String> excludedNodes) throws SQLException {
        // The list comes back in rank order, and the loop below keeps that order in projByRank and
        // nodes.
        List<ProjectionRanking> rankedProjList = metadata.getProjectionsFor(predicates.keySet(), outputCols);
        if(rankedProjList.isEmpty())
        {
            throw KVErrors.NotEnoughPredicates.makeException();
        }
        // Get the values for all segmentation columns from the predicates for the projections.
        // Hash those values.
        // Find the node for that row.

        List<ProjectionRanking> projByRank = new ArrayList<ProjectionRanking>(rankedProjList.size());
        List<String> nodes = new ArrayList<String>(rankedProjList.size());
        for(ProjectionRanking proj: rankedProjList)
        {
            ProjectionMetadata meta = proj.proj;

            // Each projection is hashed on its own because projections can be segmented on
            // different columns, so the same predicates may map to different nodes. A segmentation
            // column with no predicate passes null as its value.
            VHash hash = new VHash();
            for(ProjectionColumnMetadata segCol: meta.getSegmentationColumns())
            {
                hash.addByType(predicates.get(segCol.nameInTable),
                               metadata.getColumnType(segCol.nameInTable));
            }
            String node = meta.getNodeFor(hash.getHash());
            // projByRank and nodes stay parallel, with index i of each naming the same projection,
            // which the matching loop after getConnection relies on. A node can appear more than
            // once when two projections hash to it.
            if(!excludedNodes.contains(node))
            {
                projByRank.add(proj);
                nodes.add(node);
            }
        }
        // Reached when every candidate node has been excluded by earlier failed attempts; this is
        // what ends the retry recursion below.
        if(nodes.isEmpty()) { throw KVErrors.ClusterFailedNoConnections.makeException(); }
        // The pool tries these nodes in list order from the first, so the best-ranked reachable
        // node wins. The connection may belong to any node in the list.
        RoutableConnection conn = this.pool.getConnection(nodes);
        ProjectionMetadata usingProj = null;
        // Picks the best-ranked projection whose node matches the connection actually obtained;
        // when a node appears twice, the first match wins.
        for(int i=0, len=projByRank.size(); i < len; i++)
        {
            if(nodes.get(i).equals(conn.node))
            {
                usingProj = projByRank.get(i).proj;
                break;
            }
        }

        try
        {
            String query = originalQuery;
            try
            {
                // First try the query as a single-node (KV) query
                boolean forceSingleRoute = true;
                query = rewriteQuery(query, predicates, usingProj, forceSingleRoute);
                return runQuery(conn, query,usingProj);
            }
            catch(SQLException sex)
            {
                parentConn.log.logError("Failed to execute get on " + usingProj.schema + "." + usingProj.name + " on node "
                                            + conn.node, sex);
                // On a connection-level failure the node is excluded and the connection destroyed
                // rather than returned, then execute recurses and reranks without that node.
                // Because excludedNodes only grows, each retry has fewer candidates, and the
                // recursion stops at the empty-nodes check.
                if(sex instanceof SQLRecoverableException || sex instanceof SQLNonTransientConnectionException)
                {
                    warnings.add(KVErrors.ConnectionFailedGetRetried.makeWarning(sex, conn.node));
                    excludedNodes.add(conn.node);
                    parentConn.log.logInfo("Retrying query as multi-node");
                    pool.destroyConnection(conn);
                    conn = null; // Prevent finally clause from doing anything
                    return execute(predicates, outputCols, originalQuery, excludedNodes);
                }
                else
                {
                    int errCode = sex.getErrorCode();
                    // For error code 2242 the query is rebuilt from the original text without the
                    // single-route hint and run again on the same connection. If the connection is
                    // set to fail on multi-node plans, the original exception is rethrown instead.
                    if(errCode == 2242)
                    {
                        if(!getFailOnMultiNodePlans())
                        {
                            warnings.add(KVErrors.GetRetriedAsMultinode.makeWarning());
                            String newQuery = rewriteQuery(originalQuery, predicates, usingProj, false);
                            return runQuery(conn, newQuery,usingProj);
                        }
                    }
                    else if(errCode == 2624)
                    {
                        throw sex;
                    }
                    throw sex;
                }
            }
        }
        finally
        {
            // In every other case the connection is returned here, including after success, since
            // runQuery has already copied the rows. The retry path nulled it after destroying it,
            // so it is not returned twice.
            if(conn != null)
            {
                pool.returnConnection(conn);
            }
        }
    }

    /**
     * Copies every row into a CachedRowSet before the statement and result set are closed, so the
     * returned set stays usable after the connection goes back to the pool. Statement warnings are
     * appended to the shared chain.
     */
    private ResultSet runQuery(RoutableConnection conn, String query, ProjectionMetadata usingProj) throws SQLException {
        if(parentConn.log.isEnabled()) parentConn.log.logDebug("Executing " + query + " on node " + conn.node);
        Statement s = null;
        ResultSet rs = null;
        try
        {
            s = conn.conn.createStatement();
            rs = s.executeQuery(query);
            SQLWarning w = s.getWarnings();
            while(w != null)
            {
                warnings.add(w);
                w = w.getNextWarning();
            }
            CachedRowSetImpl rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rowSet.setReadOnly(true);
            results.add(new WeakReference<ResultSet>(rowSet));
            return rowSet;
        }
        finally
        {
            if(rs != null) { rs.close(); }
            if(s != null) { s.close(); }
            this.lastProjUsed = usingProj;
            lastNodeUsed = conn.node;
        }

    }

    private String rewriteQuery(String query, Map<String, Object> predicates,
                                ProjectionMetadata usingProj, boolean forceSingleRoute) throws SQLException
    {
        StringBuilder rewritten = new StringBuilder(query.length()*2);

        // Only values above -1 add the "at epoch N " prefix ahead of the select.
        long epochToRead = parentConn.epoch.get();
        if(epochToRead > -1L)
        {
            rewritten.append("at epoch ");
            rewritten.append(epochToRead);
            rewritten.append(" ");
        }
        rewritten.append(query, 0, 7);
        if(forceSingleRoute)
        {
            rewritten.append("/*+KV*/ ");
        }

        // put in the select list portion, then replace the ? with a subquery on the projection
        int placeholder = query.indexOf("?");
        rewritten.append(query, 7, placeholder);
        rewritten.append("(select ");

        boolean firstColumn = true;
        // Every projection column is listed, aliased back to its table name when the projection
        // stores it under another name, so the outer query can use table column names.
        for(ProjectionColumnMetadata col: usingProj.getColumns())
        {
            if(!firstColumn) { rewritten.append(","); }
            else { firstColumn = false; }
            rewritten.append("\"");
            if(col.nameInTable.equals(col.nameInProj))
            {
                rewritten.append(col.nameInTable);
            }
            else
            {
                rewritten.append(col.nameInProj);
                rewritten.append("\" as \"");
                rewritten.append(col.nameInTable);
            }
            rewritten.append("\" ");
        }
        rewritten.append("from \"");
        // The schema is only added when there is one
        if(!usingProj.schema.equals(""))
        {
            rewritten.append(usingProj.schema);
            rewritten.append("\".\"");
        }
        rewritten.append(usingProj.name);
        rewritten.append("\" where ");

        // Add predicates, with the segmentation columns first.
        Set<String> stillNeedPreds = new HashSet<String>();
        stillNeedPreds.addAll(predicates.keySet());
        boolean firstPredicate = true;
        // segmentation columns first
        for(ProjectionColumnMetadata col: usingProj.getSegmentationColumns())
        {
            stillNeedPreds.remove(col.nameInTable);
            Object value = predicates.get(col.nameInTable);
            addPredicate(rewritten, firstPredicate, col.nameInProj, value,
                    metadata.getColumnType(col.nameInTable));
            firstPredicate = false;
        }
        // then, whatever's left, arbitrarily
        for(String predName: stillNeedPreds)
        {
            Object value = predicates.get(predName);
            addPredicate(rewritten, firstPredicate, usingProj.getProjColName(predName), value,
                                metadata.getColumnType(predName));
            firstPredicate = false;
        }
        rewritten.append(")");
        // Everything after the placeholder, such as the alias and the where, order by and limit
        // clauses, is copied unchanged.
        rewritten.append(query, placeholder+1, query.length());
        return rewritten.toString();
    }

    /**
     * Appends one "column=literal " term, preceded by "AND " after the first. A null value uses
     * the null-safe <=> NULL comparison. Numbers are written raw, byte arrays as
     * hex_to_binary('0x...'), Date and Calendar through appendDateTimeType, and anything else as a
     * quoted string.
     */
    private static void addPredicate(StringBuilder rewritten, boolean firstPredicate, String pred, Object value, int sqlType)
    {
        if(!firstPredicate)  rewritten.append("AND ");
        rewritten.append(pred);
        if(value == null)
        {
            rewritten.append("<=>");
            rewritten.append("NULL");
        }
        else
        {
            rewritten.append("=");
            if(value instanceof Number)
            {
                rewritten.append(value.toString());
            }
            else if(value instanceof byte[])
            {
                byte[] bytes = (byte[]) value;
                rewritten.append("hex_to_binary('0x");
                appendBytesAsHex(bytes, rewritten);
                rewritten.append("')");
            }
            else if(value instanceof Date)
            {
                Date date = (Date) value;
                // A plain Date is formatted in the default calendar and time zone, while a
                // Calendar value below supplies its own.
                appendDateTimeType(rewritten, date, Calendar.getInstance(), sqlType);
            }
            else if(value instanceof Calendar)
            {
                Calendar cal = (Calendar) value;
                appendDateTimeType(rewritten, cal.getTime(), cal, sqlType);
            }
            else
            {
                // Includes boolean; single quotes are doubled to keep the literal intact
                rewritten.append("'");
                rewritten.append(value.toString().replace("'", "''"));
                rewritten.append("'");
            }
        }
        rewritten.append(" ");
    }

    /**
     * Closes each tracked row set still reachable, collecting every failure and throwing them
     * together once all have been tried.
     */
    void close() throws SQLException
    {
        SQLExceptionChainer exceptions = new SQLExceptionChainer();
        for(WeakReference<ResultSet> rsRef: results)
        {
            ResultSet rs = rsRef.get();
            if(rs != null)
            {
                try { rs.close(); } catch(SQLException ex) { exceptions.add(ex); }
            }
        }
        exceptions.throwIfSet();
    }

    private static final char[] hex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking before the shift keeps
     * negative bytes in range, so the byte -96 (0xa0) gives 'a' then '0'.
     */
    private static void appendBytesAsHex(byte[] bytes, StringBuilder into)
    {
        for(int i=0; i < bytes.length; i++)
        {
            into.append(hex[(bytes[i] & 0xf0) >>> 4]);
            into.append(hex[bytes[i] & 0x0f]);
        }
    }

    // We want something that'll cast to date[tz]/time[tz]/timestamp[tz]
    private static final String dateFormat = "yyyy-MM-dd";
    private static final String timeFormat = "HH:mm:ss.SSS";
    private static final String timeTzFormat = "HH:mm:ss.SSS";
    private static final String tsFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final String tsTzFormat = tsFormat; // Appears to be the same
    /**
     * DATE and TIME get their own formats, and every other type, including the with-zone ones,
     * gets the timestamp format with a numeric zone offset. The calendar sets the formatter's time
     * zone, and the result is single-quoted.
     */
    private static void appendDateTimeType(StringBuilder builder, Date date, Calendar cal, int sqlType)
    {
        // Doesn't matter what kind (with tz), just what type (date, time, timestamp)
        String fmt;
        if(sqlType == Types.DATE) fmt = dateFormat;
        else if(sqlType == Types.TIME) fmt = timeFormat;
        else fmt = tsFormat;

        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        builder.append("'");
        formatter.setCalendar(cal);
        builder.append(formatter.format(date));
        builder.append("'");
    }

    /**
     * Throws when the value's type does not fit the column; the message names the value's class
     * (or <null>) and the column's SQL type name.
     */
    public void checkTypeSupported(String name, Object values) throws SQLException {
        if(!metadata.isValuesTypeCompatible(name, values))
        {
            int sqlType = metadata.getColumnType(name);
            // UDTs have no type name to look up
            String typeName =
                sqlType == Types.OTHER
                ? "<UDType>"
                : TypeUtils.getTypeName(TypeUtils.getOIDFromSQLType(sqlType), -1);
            throw KVErrors.TypeNotSupported.makeException(values==null ? "<null>" :
                values.getClass().getName(), typeName);
        }
    }

    boolean getFailOnMultiNodePlans() {
        return parentConn.getConnection().getFailOnMultiNodePlans();
    }

}
