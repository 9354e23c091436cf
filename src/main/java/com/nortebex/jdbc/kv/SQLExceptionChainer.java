/*
 * Later exceptions go onto the first one's next-exception chain, so throwIfSet rethrows one
 * SQLException that carries all of them in the order they were added.
 */
package com.nortebex.jdbc.kv;

import java.sql.SQLException;

// Collects exceptions so that work can go on, then throws the first with the others chained to it
class SQLExceptionChainer
{
    private SQLException first;

    void add(SQLException ex)
    {
        if (first == null)
            first = ex;
        else
            first.setNextException(ex);
    }

    void throwIfSet() throws SQLException
    {
        if (first != null)
            throw first;
    }
}
