/*
 * Holds one sort column name and its direction, both fixed once built.
 */
package com.nortebex.jdbc.kv;

// A column the get's rows are ordered by
class SortColumn
{
    final String col;
    final SortOrder order;

    SortColumn(String col, SortOrder order)
    {
        this.col = col;
        this.order = order;
    }
}
