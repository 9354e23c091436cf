/*
 * Direction of a SortColumn, ascending or descending, as addSortColumn takes it.
 */
package com.nortebex.jdbc.kv;

public enum SortOrder
{
    ASC,
    DESC
}
