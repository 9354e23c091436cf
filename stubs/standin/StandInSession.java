// Stand-in for the database cluster, written for tests: one client connection to a node, on its own thread.
package standin;

import com.nortebex.util.TypeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLWarning;
import org.postgresql.util.ServerErrorMessage;

class StandInSession implements Runnable
{
    private static final Pattern AT_EPOCH = Pattern.compile("^\\s*at\\s+epoch\\s+\\S+\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTOCOMMIT = Pattern.compile("\\s*set\\s+session\\s+autocommit\\s+to\\s+(on|off)\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern TRANSACTION_END = Pattern.compile("\\s*(commit|rollback)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern KV_FROM = Pattern.compile("from\\s+(?:\"([^\"]+)\"\\s*\\.\\s*)?\"([^\"]+)\"",
        Pattern.CASE_INSENSITIVE);

    private final StandInCluster cluster;
    private final int node;
    private final int pid;
    private final int key = ThreadLocalRandom.current().nextInt();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream msg = new DataOutputStream(buffer);
    private volatile Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    volatile Connection pg;
    private volatile Statement running;

    StandInSession(StandInCluster cluster, int node, Socket socket)
    {
        this.cluster = cluster;
        this.node = node;
        this.socket = socket;
        this.pid = cluster.pids.incrementAndGet();
        cluster.sessions.get(node).add(this);
    }

    @Override
    public void run()
    {
        try
        {
            openStreams();
            if (startup())
            {
                for (int type = in.read(); type >= 0 && type != 'X'; type = in.read())
                {
                    byte[] body = new byte[in.readInt() - 4];
                    in.readFully(body);
                    if (type == 'Q')
                        query(new String(body, 0, Math.max(body.length - 1, 0), StandardCharsets.UTF_8));
                    else
                    {
                        // Only simple Query messages are served here; any other frontend message,
                        // including the extended-query Parse, Bind, Execute and Sync, gets error
                        // 08P01 followed by ReadyForQuery, whereas the real server accepts the
                        // extended protocol.
                        fields('E', "ERROR", "08P01", "unsupported message type " + (char) type, null, null, -1);
                        ready();
                    }
                }
            }
        }
        catch (IOException | SQLException e)
        {
            // client gone, or PostgreSQL refused the session's connection (reported in startup)
        }
        finally
        {
            close();
            try
            {
                if (pg != null)
                    pg.close();
            }
            catch (SQLException e)
            {
                // already closed
            }
        }
    }

    // Closes the client socket; the session thread then ends and closes its PostgreSQL connection.
    void close()
    {
        cluster.sessions.get(node).remove(this);
        cluster.sessionsByPid.remove(pid, this);
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    void cancel(int cancelKey)
    {
        Statement st = running;
        try
        {
            if (cancelKey == key && st != null)
                st.cancel();
        }
        catch (SQLException e)
        {
            // the statement is done already
        }
    }

    private void openStreams() throws IOException
    {
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    // Reads the first messages, authenticates and opens the PostgreSQL connection; false ends the session.
    private boolean startup() throws IOException, SQLException
    {
        int length;
        int code;
        while (true)
        {
            length = in.readInt();
            code = in.readInt();
            if (code == 80877103)
            {
                out.write(cluster.ssl == null ? 'N' : 'S');
                out.flush();
                if (cluster.ssl != null)
                {
                    socket = cluster.ssl.getSocketFactory().createSocket(socket, null, true);
                    openStreams();
                }
            }
            else if (code == 80936960)
            {
                int target = cluster.balanceTarget(node);
                if (target < 0)
                    out.write('N');
                else
                {
                    out.write('Y');
                    out.writeInt(4 + 4 + 10);
                    out.writeInt(cluster.port(target));
                    cstring(out, "127.0.0.1");
                }
                out.flush();
            }
            else if (code == 80877102)
            {
                int cancelPid = in.readInt();
                cluster.cancel(cancelPid, in.readInt());
                return false;
            }
            else
                break;
        }
        byte[] body = new byte[length - 8];
        in.readFully(body);
        String[] parts = new String(body, StandardCharsets.UTF_8).split("\0");
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < parts.length; i += 2)
            params.put(parts[i], parts[i + 1]);
        String user = params.getOrDefault("user", "");

        StandInCluster.Auth kind = cluster.auth[node];
        if (kind == StandInCluster.Auth.GSS)
            return gss(user) && open();
        byte[] salt = new byte[4];
        ThreadLocalRandom.current().nextBytes(salt);
        msg.writeInt(kind.code);
        if (kind == StandInCluster.Auth.MD5)
            msg.write(salt);
        send('R');
        out.flush();
        if (kind != StandInCluster.Auth.PASSWORD && kind != StandInCluster.Auth.MD5)
            return false;
        if (in.read() != 'p')
            return false;
        byte[] password = new byte[in.readInt() - 4];
        in.readFully(password);
        String given = new String(password, 0, Math.max(password.length - 1, 0), StandardCharsets.UTF_8);
        StandInCluster.User known = cluster.users.get(user);
        String expected = known == null ? null : kind == StandInCluster.Auth.MD5
            ? "md5" + md5(md5(known.password() + user).getBytes(StandardCharsets.UTF_8), salt) : known.password();
        if (expected == null || !expected.equals(given))
        {
            fields('E', "FATAL", "28000", "password authentication failed for user \"" + user + "\"", null, null, -1);
            out.flush();
            return false;
        }
        if (known.state() == StandInCluster.UserState.EXPIRED)
        {
            msg.writeInt(9);
            send('R');
            out.flush();
            return false;
        }
        if (known.state() == StandInCluster.UserState.GRACE)
        {
            msg.writeInt(11);
            send('R');
        }
        return open();
    }

    // Sends AuthOk, opens the session's PostgreSQL connection and sends the startup messages.
    private boolean open() throws IOException, SQLException
    {
        msg.writeInt(0);
        send('R');
        try
        {
            pg = cluster.connect(cluster.nodeName(node));
        }
        catch (SQLException e)
        {
            error(e);
            out.flush();
            throw e;
        }
        cluster.sessionsByPid.put(pid, this);
        // Apart from the PostgreSQL version inside server_version, these parameter statuses are
        // fixed strings; client_locale is always en_US here instead of the session's actual
        // locale.
        parameter("server_version", "stand-in 1.0 (PostgreSQL " + pg.getMetaData().getDatabaseProductVersion() + ")");
        parameter("standard_conforming_strings", "on");
        parameter("client_locale", "en_US");
        parameter("auto_commit", "on");
        msg.writeInt(pid);
        msg.writeInt(key);
        send('K');
        ready();
        return true;
    }

    // GSS: R 7, then each client token ('p') is answered with R 8 and the acceptor's token (possibly empty) until the
    // context is established; the client principal's name part must be the user. False (after 28000) ends the session.
    private boolean gss(String user) throws IOException
    {
        String error = "GSS not configured";
        Subject acceptor = cluster.gssAcceptor;
        if (acceptor != null)
        {
            msg.writeInt(StandInCluster.Auth.GSS.code);
            send('R');
            out.flush();
            try
            {
                String client = Subject.doAs(acceptor, (PrivilegedExceptionAction<String>) () ->
                {
                    GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                    try
                    {
                        while (!context.isEstablished())
                        {
                            if (in.read() != 'p')
                                throw new EOFException("no GSS token from the client");
                            byte[] token = new byte[in.readInt() - 4];
                            in.readFully(token);
                            byte[] answer = context.acceptSecContext(token, 0, token.length);
                            msg.writeInt(8);
                            if (answer != null)
                                msg.write(answer);
                            send('R');
                            out.flush();
                        }
                        return context.getSrcName().toString();
                    }
                    finally
                    {
                        context.dispose();
                    }
                });
                if (client.split("@")[0].equals(user) && cluster.users.containsKey(user))
                    return true;
                error = "GSS principal " + client + " is not user \"" + user + "\"";
            }
            catch (PrivilegedActionException e)
            {
                error = "GSS authentication failed for user \"" + user + "\": " + e.getException().getMessage();
            }
        }
        fields('E', "FATAL", "28000", error, null, null, -1);
        out.flush();
        return false;
    }

    private void query(String sql) throws IOException, SQLException
    {
        // An AT EPOCH prefix is dropped, so the query runs on PostgreSQL's current data, unlike
        // the real cluster, which reads the snapshot of the named epoch.
        String q = AT_EPOCH.matcher(sql).replaceFirst("");
        Matcher autocommit = AUTOCOMMIT.matcher(q);
        Matcher end = TRANSACTION_END.matcher(q);
        Matcher kv = KV_FROM.matcher(q);
        String refusal;
        try
        {
            if (autocommit.matches())
            {
                boolean on = autocommit.group(1).equalsIgnoreCase("on");
                pg.setAutoCommit(on);
                parameter("auto_commit", on ? "on" : "off");
                complete("SET");
            }
            else if (end.matches() && !pg.getAutoCommit())
            {
                // In autocommit mode PostgreSQL itself answers, with its warning that no transaction is open
                boolean commit = end.group(1).equalsIgnoreCase("commit");
                if (commit)
                    pg.commit();
                else
                    pg.rollback();
                complete(commit ? "COMMIT" : "ROLLBACK");
            }
            else if (q.isBlank())
                send('I');
            else if (q.toUpperCase().contains("/*+KV*/") && kv.find() && (refusal = cluster.kvRefusal(
                kv.group(1) == null ? "public" : kv.group(1), kv.group(2), node)) != null)
                fields('E', "ERROR", "0A000", refusal, null, null, 2242);
            else
                execute(q);
        }
        catch (SQLException e)
        {
            error(e);
        }
        ready();
    }

    private void execute(String q) throws SQLException, IOException
    {
        Statement st = pg.createStatement();
        running = st;
        try
        {
            for (boolean isResult = st.execute(q); ; isResult = st.getMoreResults())
            {
                if (isResult)
                {
                    try (ResultSet rs = st.getResultSet())
                    {
                        complete("SELECT " + rows(rs));
                    }
                }
                else if (st.getUpdateCount() >= 0)
                    complete(q.trim().split("\\s+", 2)[0].toUpperCase() + " " + st.getUpdateCount());
                else
                    break;
            }
        }
        finally
        {
            running = null;
            for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning())
            {
                ServerErrorMessage m = w instanceof PSQLWarning ? ((PSQLWarning) w).getServerErrorMessage() : null;
                String state = w.getSQLState() == null ? "01000" : w.getSQLState();
                if (m == null)
                    fields('N', "WARNING", state, w.getMessage(), null, null, -1);
                else
                    fields('N', m.getSeverity() == null ? "WARNING" : m.getSeverity(), state, m.getMessage(),
                        m.getDetail(), m.getHint(), -1);
            }
            st.close();
        }
    }

    // Sends T (type size and modifier -1, text format) and D messages for a result set; returns the row count.
    private int rows(ResultSet rs) throws SQLException, IOException
    {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] types = new int[n];
        msg.writeShort(n);
        for (int i = 0; i < n; i++)
        {
            int id = StandInCluster.typeId(md.getColumnType(i + 1), TypeUtils.getOIDFromSQLType(Types.VARCHAR));
            types[i] = TypeUtils.getSQLTypeFromOID(id, -1);
            cstring(msg, md.getColumnLabel(i + 1));
            msg.writeInt(0);
            msg.writeShort(0);
            msg.writeInt(id);
            msg.writeShort(-1);
            msg.writeInt(-1);
            msg.writeShort(0);
        }
        send('T');
        int count = 0;
        for (; rs.next(); count++)
        {
            msg.writeShort(n);
            for (int i = 0; i < n; i++)
            {
                byte[] value = value(rs, i + 1, types[i]);
                msg.writeInt(value == null ? -1 : value.length);
                if (value != null)
                    msg.write(value);
            }
            send('D');
        }
        return count;
    }

    private static byte[] value(ResultSet rs, int i, int type) throws SQLException
    {
        Object v;
        switch (type)
        {
            case Types.BOOLEAN -> v = rs.getBoolean(i);
            case Types.SMALLINT, Types.INTEGER, Types.BIGINT -> v = rs.getLong(i);
            case Types.REAL, Types.DOUBLE -> v = rs.getDouble(i);
            case Types.NUMERIC -> v = rs.getBigDecimal(i);
            case Types.DATE -> v = rs.getDate(i);
            case Types.TIME -> v = rs.getTime(i);
            case Types.TIMESTAMP -> v = rs.getTimestamp(i);
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> v = rs.getBytes(i);
            default -> v = rs.getString(i);
        }
        if (rs.wasNull() || v == null)
            return null;
        return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void error(SQLException e) throws IOException
    {
        ServerErrorMessage m = e instanceof PSQLException ? ((PSQLException) e).getServerErrorMessage() : null;
        String state = e.getSQLState() == null ? "XX000" : e.getSQLState();
        if (m == null)
            fields('E', "ERROR", state, e.getMessage(), null, null, -1);
        else
            fields('E', "ERROR", state, m.getMessage(), m.getDetail(), m.getHint(), -1);
    }

    // An error or notice; code -1 means the base-36 value of the SQLSTATE.
    private void fields(char type, String severity, String state, String message, String detail, String hint, int code)
        throws IOException
    {
        String[] values = { severity, state, message, detail, hint,
            Integer.toString(code < 0 ? Integer.parseInt(state, 36) : code) };
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                msg.write("SCMDHV".charAt(i));
                cstring(msg, values[i]);
            }
        }
        msg.write(0);
        send(type);
    }

    private void parameter(String name, String value) throws IOException
    {
        cstring(msg, name);
        cstring(msg, value);
        send('S');
    }

    private void complete(String tag) throws IOException
    {
        cstring(msg, tag);
        send('C');
    }

    private void ready() throws IOException, SQLException
    {
        TransactionState state = ((BaseConnection) pg).getTransactionState();
        msg.write(pg.getAutoCommit() ? 'I' : state == TransactionState.OPEN ? 'T' : state == TransactionState.FAILED ? 'E' : 'I');
        send('Z');
        out.flush();
    }

    // Writes one message from the bytes collected in msg.
    private void send(char type) throws IOException
    {
        out.write(type);
        out.writeInt(buffer.size() + 4);
        buffer.writeTo(out);
        buffer.reset();
    }

    private static void cstring(DataOutputStream o, String s) throws IOException
    {
        o.write(s.getBytes(StandardCharsets.UTF_8));
        o.write(0);
    }

    private static String md5(byte[] data, byte[] salt)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            if (salt != null)
                md.update(salt);
            return HexFormat.of().formatHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s)
    {
        return md5(s.getBytes(StandardCharsets.UTF_8), null);
    }
}
