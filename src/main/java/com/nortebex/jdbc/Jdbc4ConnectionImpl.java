/*
 * Implements a JDBC connection on top of one server session. Queries go through execute, which
 * holds the protocol stream's lock, sends a simple query and reads responses until the server is
 * ready again. It builds a CachedRowSet from the first row description and the data rows that
 * follow it. setAutoCommit and rollback are plain SQL run through execute, close sends the
 * terminate message and closes the session, and every other interface method throws
 * SQLFeatureNotSupportedException naming itself.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.io.DataRowResponseMessage;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.QueryRequestMessage;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.io.TerminateRequestMessage;
import com.nortebex.support.IWarningListener;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.RecoverableException;
import com.nortebex.util.TypeUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A JDBC connection over one session. Queries use the simple query protocol and their rows are
 * returned as a CachedRowSet.
 */
public class Jdbc4ConnectionImpl implements Connection
{
    /**
     * Its protocol stream also serves as the lock that keeps one request and all of its responses
     * together on this session.
     */
    protected final VConnection m_connection;

    public Jdbc4ConnectionImpl(VConnection connection)
    {
        m_connection = connection;
    }

    public VConnection getConnection()
    {
        return m_connection;
    }

    // The value of a connection property as it was given, or null
    public Object getProperty(String name)
    {
        return m_connection.getPropertyValue(name);
    }

    /**
     * Turns the driver's ErrorException into the SQLException that JDBC callers expect; execute
     * and close report through it.
     */
    static SQLException toSQLException(ErrorException ex)
    {
        return ExceptionConverter.getInstance().toSQLException(ex);
    }

    // Names the interface method that called it, past the statement's own unsupported()
    static SQLFeatureNotSupportedException unsupported()
    {
        // Frame 0 is this method itself, and a statement's helper of the same name may be frame 1.
        // The first other frame is the public method, so commit() yields "commit is not
        // supported". A JVM may give an empty stack trace, which leads to the exception without a
        // message below.
        for (StackTraceElement frame : new Throwable().getStackTrace())
        {
            if (!frame.getMethodName().equals("unsupported"))
                return new SQLFeatureNotSupportedException(frame.getMethodName() + " is not supported");
        }
        return new SQLFeatureNotSupportedException();
    }

    /**
     * Runs one simple query. Notices go to the listener, or to the connection's warnings when it is
     * null. Returns the rows of the first result, an empty row set when there are none.
     */
    ResultSet execute(String sql, IWarningListener listener) throws SQLException
    {
        ProtocolStream stream = m_connection.getProtocolStream();
        // Holding the lock for the whole exchange stops another thread from interleaving its
        // messages or reading these responses.
        synchronized (stream)
        {
            // A null listener leaves the stream's current listener in place; the finally block
            // clears it either way.
            if (listener != null)
                stream.setWarningListener(listener);
            try
            {
                stream.sendMessage(new QueryRequestMessage(sql));
                CachedRowSet rows = null;
                int[] types = null;
                // An error is stored rather than thrown at once, so reading continues to
                // ReadyForQuery and the stream stays in step for the next query. If several errors
                // arrive, the last one is thrown.
                ErrorException error = null;
                for (;;)
                {
                    ResponseMessage response = stream.readMessage();
                    switch (response.getType())
                    {
                        case RowDescription:
                            // Only the first row description builds the row set and fills types.
                            // For example, "insert ...; select a from t" builds from the select's
                            // description, because the insert sends none, and a second select adds
                            // nothing.
                            if (rows == null)
                            {
                                RowDescriptionResponseMessage description = (RowDescriptionResponseMessage) response;
                                types = new int[description.getColumnCount()];
                                rows = createRowSet(description, types);
                            }
                            break;
                        case DataRow:
                            // types is non-null only between the first description and its
                            // CommandComplete, so data rows of later results are not added.
                            if (types != null)
                                addRow(rows, (DataRowResponseMessage) response, types);
                            break;
                        case CommandComplete:
                            // Only the first result's rows are kept
                            types = null;
                            break;
                        case Error:
                            error = ((ErrorResponseMessage) response).getErrorData().buildException();
                            break;
                        case ReadyForQuery:
                            // The transaction state is recorded before any stored error is thrown,
                            // so it stays current even after a failed query.
                            m_connection.setServerTxnState(((ReadyForQueryResponseMessage) response).getTxnState(), false, false);
                            if (error != null)
                                throw error;
                            // When no result returns rows, for example a SET statement, the caller
                            // gets an empty row set with no metadata.
                            if (rows == null)
                                rows = RowSetProvider.newFactory().createCachedRowSet();
                            // After the inserts the cursor is not at the start; this puts it
                            // before the first row, so the caller's first next() reads row one.
                            rows.beforeFirst();
                            return rows;
                        default:
                            break;
                    }
                }
            }
            catch (ErrorException ex)
            {
                // This also catches the server error rethrown from the ReadyForQuery case, so
                // every query failure leaves as an SQLException.
                throw toSQLException(ex);
            }
            catch (IOException ioe)
            {
                // An I/O failure is reported as a communication link failure that carries the
                // IOException's text as a parameter and the exception itself as the cause.
                throw toSQLException(new RecoverableException(DiagState.DIAG_COMM_LINK_FAILURE, 101,
                        VMessageKey.NETWORK_ERROR_GENERAL.toString(), new String[] { ioe.toString() }, ioe));
            }
            finally
            {
                stream.clearWarningListener();
            }
        }
    }

    /**
     * Fills the caller's types array in place, which is how execute gets each column's SQL type
     * for addRow. The metadata uses 1-based column numbers against the description's 0-based
     * indexes. The label repeats the name, and nullability is unknown because the description
     * carries none.
     */
    private static CachedRowSet createRowSet(RowDescriptionResponseMessage description, int[] types) throws SQLException
    {
        RowSetMetaData meta = new RowSetMetaDataImpl();
        meta.setColumnCount(types.length);
        for (int i = 0; i < types.length; i++)
        {
            int typeId = description.getTypeId(i);
            types[i] = TypeUtils.getSQLTypeFromOID(typeId, -1);
            meta.setColumnName(i + 1, description.getColumnName(i));
            meta.setColumnLabel(i + 1, description.getColumnName(i));
            meta.setColumnType(i + 1, types[i]);
            meta.setColumnTypeName(i + 1, TypeUtils.getTypeName(typeId, -1));
            meta.setNullable(i + 1, ResultSetMetaData.columnNullableUnknown);
        }
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.setMetaData(meta);
        return rows;
    }

    /**
     * Appends one data row through the insert row. readColumn is called once per column in order,
     * so column i of the message goes into column i + 1 of the row set, and a null value becomes
     * SQL NULL without conversion.
     */
    private static void addRow(CachedRowSet rows, DataRowResponseMessage row, int[] types) throws SQLException, IOException
    {
        rows.afterLast();
        rows.moveToInsertRow();
        for (int i = 0; i < types.length; i++)
        {
            byte[] value = row.readColumn();
            if (value == null)
                rows.updateNull(i + 1);
            else
                rows.updateObject(i + 1, toObject(value, types[i]));
        }
        // insertRow adds the row to the set, and moveToCurrentRow leaves the insert row so the
        // next call starts from a normal cursor.
        rows.insertRow();
        rows.moveToCurrentRow();
    }

    // A column's text as the Java class the JDBC specification gives its type; binary columns are raw bytes
    private static Object toObject(byte[] value, int sqlType)
    {
        // Every value is decoded as UTF-8 text first. For example, "42" in an INTEGER column
        // becomes Integer 42, and "1.50" in a NUMERIC column becomes a BigDecimal with scale 2.
        // Text the parser rejects throws an unchecked exception, which execute does not catch.
        String text = new String(value, StandardCharsets.UTF_8);
        switch (sqlType)
        {
            case Types.BOOLEAN: return Boolean.valueOf(text);
            case Types.SMALLINT:
            case Types.INTEGER: return Integer.valueOf(text);
            case Types.BIGINT: return Long.valueOf(text);
            case Types.REAL: return Float.valueOf(text);
            case Types.DOUBLE: return Double.valueOf(text);
            case Types.NUMERIC: return new BigDecimal(text);
            case Types.DATE: return Date.valueOf(text);
            case Types.TIME: return Time.valueOf(text);
            case Types.TIMESTAMP: return Timestamp.valueOf(text);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return value;
            // Any type not listed here, including CHAR and VARCHAR, stays a String.
            default: return text;
        }
    }

    public Statement createStatement() throws SQLException
    {
        return new Jdbc4StatementImpl(this);
    }

    public SQLWarning getWarnings() throws SQLException
    {
        // Returns what the connection's warning listener has gathered, which is where execute's
        // notices go when no listener is passed.
        return m_connection.getWarningListener().get();
    }

    public boolean getAutoCommit() throws SQLException
    {
        try
        {
            return m_connection.getAutoCommit();
        }
        catch (UtilsException ex)
        {
            // The UtilsException is rewrapped, keeping its message and its cause.
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // Sent as SQL, so true gives "set session autocommit to on". The returned row set is
        // discarded, and a server error arrives as an SQLException.
        execute("set session autocommit to " + (autoCommit ? "on" : "off"), null);
    }

    public void rollback() throws SQLException
    {
        // Rolls back the whole transaction with plain SQL; rolling back to a savepoint is not
        // supported.
        execute("rollback", null);
    }

    public boolean isClosed() throws SQLException
    {
        return m_connection.isClosed();
    }

    // Ends the session with a terminate message; the socket is closed even when sending fails
    public void close() throws SQLException
    {
        ProtocolStream stream = m_connection.getProtocolStream();
        synchronized (stream)
        {
            // The check is made inside the lock, so it runs after any close on another thread has
            // finished, and a closed session is not sent a second terminate.
            if (m_connection.isClosed())
                return;
            try
            {
                stream.sendMessage(new TerminateRequestMessage());
                // The flush pushes the terminate out of the buffers before the session is closed
                // below.
                stream.flush();
            }
            catch (ErrorException ex)
            {
                throw toSQLException(ex);
            }
            finally
            {
                // Runs even when sending or flushing fails, so every path past the closed check
                // ends the session.
                m_connection.close();
            }
        }
    }

    /**
     * Each method from here on throws unsupported(), so the exception names the method, for
     * example "getMetaData is not supported". commit is among them even though rollback runs as
     * SQL. The two setClientInfo methods throw SQLClientInfoException instead, the only checked
     * exception their signatures allow.
     */
    public void abort(Executor executor) throws SQLException { throw unsupported(); }
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public void commit() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
    public String getCatalog() throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
    public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    public void setSchema(String schema) throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
}
