/*
 * Describes one table's columns and their SQL types, and ranks the projections that can answer a
 * lookup given its predicate and output columns.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.jdbc.kv.ProjectionMetadata.ProjectionRanking;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

interface TableMetadata
{
    boolean containsColumn(String colName) throws SQLException;
    boolean isValuesTypeCompatible(String name, Object values) throws SQLException;
    int getColumnType(String name) throws SQLException;
    List<ProjectionRanking> getProjectionsFor(Set<String> predCols, List<OutputColumn> outCols) throws SQLException;
}
