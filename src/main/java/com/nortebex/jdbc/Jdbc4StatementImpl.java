package com.nortebex.jdbc;

import com.nortebex.support.WarningChain;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

// A statement of a Jdbc4ConnectionImpl; notices of its queries are its warnings
public class Jdbc4StatementImpl implements Statement
{
    private final Jdbc4ConnectionImpl m_connection;
    private final WarningChain m_warnings = new WarningChain();
    private boolean m_isClosed;

    Jdbc4StatementImpl(Jdbc4ConnectionImpl connection)
    {
        m_connection = connection;
    }

    private static SQLFeatureNotSupportedException unsupported()
    {
        return Jdbc4ConnectionImpl.unsupported();
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        m_warnings.clear();
        return m_connection.execute(sql, m_warnings);
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return m_warnings.get();
    }

    // Asks the server, over a separate connection, to cancel the query running on this session
    public void cancel() throws SQLException
    {
        try
        {
            m_connection.getConnection().getProtocolStream().cancelCurrentStatement();
        }
        catch (ErrorException ex)
        {
            throw Jdbc4ConnectionImpl.toSQLException(ex);
        }
    }

    public void close() throws SQLException
    {
        m_isClosed = true;
    }

    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    public void addBatch(String arg0) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean execute(String arg0) throws SQLException { throw unsupported(); }
    public boolean execute(String arg0, int[] arg1) throws SQLException { throw unsupported(); }
    public boolean execute(String arg0, String[] arg1) throws SQLException { throw unsupported(); }
    public boolean execute(String arg0, int arg1) throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public int executeUpdate(String arg0) throws SQLException { throw unsupported(); }
    public int executeUpdate(String arg0, int[] arg1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String arg0, String[] arg1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String arg0, int arg1) throws SQLException { throw unsupported(); }
    public Connection getConnection() throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public int getMaxRows() throws SQLException { throw unsupported(); }
    public boolean getMoreResults() throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int arg0) throws SQLException { throw unsupported(); }
    public int getQueryTimeout() throws SQLException { throw unsupported(); }
    public ResultSet getResultSet() throws SQLException { throw unsupported(); }
    public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public int getResultSetType() throws SQLException { throw unsupported(); }
    public int getUpdateCount() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw unsupported(); }
    public void setCursorName(String arg0) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean arg0) throws SQLException { throw unsupported(); }
    public void setFetchDirection(int arg0) throws SQLException { throw unsupported(); }
    public void setFetchSize(int arg0) throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int arg0) throws SQLException { throw unsupported(); }
    public void setMaxRows(int arg0) throws SQLException { throw unsupported(); }
    public void setPoolable(boolean arg0) throws SQLException { throw unsupported(); }
    public void setQueryTimeout(int arg0) throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw unsupported(); }
}
