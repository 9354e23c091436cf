/*
 * Collects a lookup's equality predicates, raw predicate expressions, output columns, sort columns
 * and row limit. On execute it turns them into select text with a ? in place of the table, which
 * RoutableQuery rewrites and routes to one node. Column names are lowercased and checked against
 * the table metadata as they are added. Every public method is synchronized, and execute and the
 * add methods reject use after close.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VGetImpl implements VGet
{
    /**
     * Maps column to value, so adding the same column again replaces its value. These drive
     * routing and become equality predicates in the rewritten query.
     */
    private Map<String, Object> predicateCols = new HashMap<String, Object>();
    private Set<String> predicateExprs = new HashSet<String>();
    private List<OutputColumn> outputCols;

    private List<SortColumn> sortCols = new ArrayList<SortColumn>();

    private RoutableQuery query;

    /**
     * Zero or below adds no limit clause.
     */
    private int limit;

    private boolean closed;

    SQLWarningChainer warnings;

    VGetImpl(Jdbc4RoutableConnectionImpl parent, String schema, String tableName) throws SQLException
    {
        outputCols = new ArrayList<OutputColumn>();
        warnings = new SQLWarningChainer();
        query = new RoutableQuery(parent, schema, tableName, warnings);
    }

    /**
     * Example: outputs a and b, expression x>1, ascending sort on a and limit 10 build select a, b
     * from ? as "t" where (x>1) order by a asc limit 10. Each call starts with an empty
     * excluded-node set, so failures from earlier calls do not carry over.
     */
    public synchronized ResultSet execute() throws SQLException {
        checkClosed();
        // Warnings are reset on each execution, so getWarnings reports only the latest run.
        warnings.clear();

        StringBuilder rewrittenQuery = new StringBuilder();

        rewrittenQuery.append("select ");
        boolean isFirst = true;
        for(OutputColumn out: outputCols)
        {
            if(!isFirst) { rewrittenQuery.append(", "); }
            rewrittenQuery.append(out.colOrExpr);
            isFirst = false;
        }
        if(outputCols.isEmpty())
        {
            rewrittenQuery.append("*");
        }
        // The ? is replaced with a subquery on the chosen projection
        rewrittenQuery.append(" from ? as \"");
        rewrittenQuery.append(query.table);
        rewrittenQuery.append("\"");

        {
            isFirst = true;
            for(String restriction: predicateExprs)
            {
                // Predicate expressions are raw SQL joined with "and", in HashSet iteration order; each
                // is parenthesized so an "or" inside it stays grouped.
                if(isFirst)
                {
                    rewrittenQuery.append(" where ");
                }
                else
                {
                    rewrittenQuery.append(" and ");
                }
                rewrittenQuery.append("(").append(restriction).append(")");
                isFirst = false;
            }
        }
        {
            isFirst = true;
            for(SortColumn col: sortCols)
            {
                if(isFirst)
                {
                    rewrittenQuery.append(" order by ");
                }
                else
                {
                    rewrittenQuery.append(", ");
                }
                rewrittenQuery.append(col.col);
                switch(col.order)
                {
                case ASC : rewrittenQuery.append(" asc"); break;
                case DESC: rewrittenQuery.append(" desc"); break;
                }
                isFirst = false;
            }
        }
        if(limit > 0)
        {
            rewrittenQuery.append(" limit ");
            rewrittenQuery.append(limit);
        }
        Set<String> excludedNodes = new HashSet<String>();
        return query.execute(predicateCols, outputCols, rewrittenQuery.toString(), excludedNodes);
    }

    /**
     * Lowercases the name, then rejects unknown columns and values the column's type cannot take
     * before storing the pair.
     */
    public synchronized void addPredicate(String colOrFunc, Object value) throws SQLException {
        checkClosed();
        colOrFunc = normalizeColumn(colOrFunc);
        checkIfColumnExists(colOrFunc);
        query.checkTypeSupported(colOrFunc, value);
        predicateCols.put(colOrFunc, value);
    }

    public synchronized void addPredicateExpression(String expr) throws SQLException {
        checkClosed();
        predicateExprs.add(expr);
    }

    public synchronized void clearPredicates() {
        predicateCols.clear();
        predicateExprs.clear();
    }

    public synchronized void addSortColumn(String colOrFunc, SortOrder order) throws SQLException {
        checkClosed();
        colOrFunc = normalizeColumn(colOrFunc);
        checkIfColumnExists(colOrFunc);
        sortCols.add(new SortColumn(colOrFunc, order));
    }

    public synchronized void clearSortColumns() {
        sortCols.clear();
    }

    public synchronized void addOutputColumn(String colOrFunc) throws SQLException {
        checkClosed();
        colOrFunc = normalizeColumn(colOrFunc);
        checkIfColumnExists(colOrFunc);
        outputCols.add(new OutputColumn(colOrFunc, false));
    }

    public synchronized void addOutputExpression(String expr) throws SQLException {
        checkClosed();
        outputCols.add(new OutputColumn(expr, true));
    }

    public synchronized void clearOutputs() {
        outputCols.clear();
    }

    public synchronized void setLimit(int limit) {
        this.limit = limit;
    }

    private void checkIfColumnExists(String colOrFunc) throws SQLException {
        if(!query.metadata.containsColumn(colOrFunc))
        {
            throw KVErrors.NoSuchColumn.makeException(colOrFunc);
        }
    }

    private String normalizeColumn(String fromUser) throws SQLException {
        if(fromUser == null) throw KVErrors.InvalidColumnName.makeException(fromUser);
        return fromUser.toLowerCase();
    }

    /**
     * A second close does nothing; the first also closes row sets this object returned that are
     * still reachable.
     */
    public synchronized void close() throws SQLException {
        if(!closed)
        {
            closed = true;
            query.close();
        }
    }

    private void checkClosed() throws SQLException {
        if(closed)
        {
            throw KVErrors.VGetClosed.makeException();
        }
    }

    public synchronized SQLWarning getWarnings() throws SQLException {
        return warnings.get();
    }

    public synchronized String getLastNodeUsed() {
        return query.lastNodeUsed;
    }

    /**
     * Null before any query has run.
     */
    public synchronized String getLastProjectionUsed() {
        return query.lastProjUsed == null ? null : query.lastProjUsed.name;
    }

    RoutableQuery getRoutableQuery() { return query; }

}
