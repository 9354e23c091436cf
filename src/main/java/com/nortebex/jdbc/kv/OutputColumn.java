/*
 * Holds one entry of a get's select list; both fields are fixed at construction.
 */
package com.nortebex.jdbc.kv;

// A column, or an SQL expression when isExpr, in the get's select list
class OutputColumn
{
    final String colOrExpr;
    final boolean isExpr;

    OutputColumn(String colOrExpr, boolean isExpr)
    {
        this.colOrExpr = colOrExpr;
        this.isExpr = isExpr;
    }
}
