/*
 * Declares a keyed get: predicates, sort columns and outputs are added by column, function or
 * expression, each group with its own clear call, and a limit may be set. execute returns the
 * rows; warnings and the node and projection of the last run are read back afterwards.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A get by key on one table: predicates on the segmentation columns of a projection send it to the
 * node that holds the row.
 */
public interface VGet
{
    ResultSet execute() throws SQLException;
    void addPredicate(String colOrFunc, Object value) throws SQLException;
    void addPredicateExpression(String expr) throws SQLException;
    void clearPredicates();
    void addSortColumn(String colOrFunc, SortOrder order) throws SQLException;
    void clearSortColumns();
    void addOutputColumn(String colOrFunc) throws SQLException;
    void addOutputExpression(String expr) throws SQLException;
    void clearOutputs();
    void setLimit(int limit);
    void close() throws SQLException;
    SQLWarning getWarnings() throws SQLException;
    String getLastNodeUsed();
    String getLastProjectionUsed();
}
