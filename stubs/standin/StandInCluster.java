// Stand-in for the database cluster, written for tests: nodes on local ports hand all SQL to PostgreSQL.
package standin;

import com.nortebex.util.TypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

import org.postgresql.core.BaseConnection;

public class StandInCluster implements AutoCloseable
{
    public enum Auth
    {
        PASSWORD(3), MD5(5), GSS(7), CRYPT(4), SCM(6), KRB5(2);

        final int code;

        Auth(int code)
        {
            this.code = code;
        }
    }

    public enum UserState { OK, EXPIRED, GRACE }

    record User(String password, UserState state) { }

    final String pgUrl = setting("standin.pg.url", "STANDIN_PG_URL", "jdbc:postgresql://127.0.0.1:5432/standin");
    final String pgUser = setting("standin.pg.user", "STANDIN_PG_USER", "standin");
    final String pgPassword = setting("standin.pg.password", "STANDIN_PG_PASSWORD", "standin");
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<Integer, StandInSession> sessionsByPid = new ConcurrentHashMap<>();
    final List<Set<StandInSession>> sessions = new ArrayList<>();
    final AtomicInteger pids = new AtomicInteger(1000);
    final Auth[] auth;
    volatile SSLContext ssl;
    volatile Subject gssAcceptor;
    private final int[] ports;
    private final ServerSocket[] servers;
    private Connection admin;
    private int nextTarget;

    public StandInCluster(int nodeCount, int basePort)
    {
        auth = new Auth[nodeCount];
        ports = new int[nodeCount];
        servers = new ServerSocket[nodeCount];
        for (int i = 0; i < nodeCount; i++)
        {
            auth[i] = Auth.PASSWORD;
            ports[i] = basePort == 0 ? 0 : basePort + i;
            sessions.add(ConcurrentHashMap.newKeySet());
        }
        users.put(pgUser, new User(pgPassword, UserState.OK));
    }

    public static void main(String[] args) throws Exception
    {
        int base = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 5433);
        StandInCluster cluster = new StandInCluster(3, base);
        cluster.start();
        for (int i = 0; i < 3; i++)
            System.out.println(cluster.nodeName(i) + " listening on 127.0.0.1:" + cluster.port(i));
        Thread.currentThread().join();
    }

    private static String setting(String property, String env, String def)
    {
        String value = System.getProperty(property, System.getenv(env));
        return value == null ? def : value;
    }

    // Sets up the catalog and demo data in PostgreSQL and starts every node.
    public synchronized void start() throws IOException, SQLException
    {
        admin = connect("standin");
        InputStream in = StandInCluster.class.getResourceAsStream("standin.sql");
        String sql = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
            : Files.readString(Path.of("stubs/standin/standin.sql"));
        admin.setAutoCommit(false);
        try (Statement st = admin.createStatement())
        {
            st.execute(sql);
            st.execute("delete from nodes; delete from node_resources; delete from standin_type_ids");
            for (int i = 0; i < ports.length; i++)
                st.execute("insert into nodes values ('" + nodeName(i) + "', '127.0.0.1', '0')");
            ResultSet rs = st.executeQuery("select oid from pg_type where typtype = 'b' and typcategory <> 'A'");
            List<Integer> oids = new ArrayList<>();
            while (rs.next())
                oids.add(rs.getInt(1));
            for (int oid : oids)
            {
                int id = typeId(((BaseConnection) admin).getTypeInfo().getSQLType(oid), -1);
                if (id > 0)
                    st.execute("insert into standin_type_ids values (" + oid + ", " + id + ")");
            }
            for (int i = 0; i < ports.length; i++)
            {
                startNode(i);
                st.execute("insert into node_resources values ('" + nodeName(i) + "', " + ports[i] + ")");
            }
            admin.commit();
        }
        catch (Exception e)
        {
            admin.rollback();
            throw e;
        }
        finally
        {
            admin.setAutoCommit(true);
        }
    }

    // The type id for a java.sql.Types value: BIT is BOOLEAN, types without an id get orElse.
    static int typeId(int sqlType, int orElse)
    {
        try
        {
            return TypeUtils.getOIDFromSQLType(sqlType == Types.BIT ? Types.BOOLEAN : sqlType);
        }
        catch (IllegalArgumentException e)
        {
            return orElse;
        }
    }

    Connection connect(String applicationName) throws SQLException
    {
        Properties props = new Properties();
        props.setProperty("user", pgUser);
        props.setProperty("password", pgPassword);
        props.setProperty("ApplicationName", applicationName);
        return DriverManager.getConnection(pgUrl, props);
    }

    @Override
    public synchronized void close()
    {
        for (int i = 0; i < ports.length; i++)
            stopNode(i);
        try
        {
            if (admin != null)
                admin.close();
        }
        catch (SQLException e)
        {
            // already gone
        }
    }

    public String nodeName(int i)
    {
        return String.format("node%04d", i + 1);
    }

    public int port(int i)
    {
        return ports[i];
    }

    // Closes the node's listening socket and every open session of the node.
    public synchronized void stopNode(int i)
    {
        try
        {
            if (servers[i] != null)
                servers[i].close();
        }
        catch (IOException e)
        {
            // already closed
        }
        servers[i] = null;
        for (StandInSession session : sessions.get(i))
            session.close();
    }

    public synchronized void startNode(int i) throws IOException
    {
        if (servers[i] != null)
            return;
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", ports[i]));
        ports[i] = server.getLocalPort();
        servers[i] = server;
        Thread t = new Thread(() ->
        {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    Thread s = new Thread(new StandInSession(this, i, socket), nodeName(i) + " session");
                    s.setDaemon(true);
                    s.start();
                }
                catch (IOException e)
                {
                    // closed by stopNode, or a failed accept
                }
            }
        }, nodeName(i));
        t.setDaemon(true);
        t.start();
    }

    public void setAuth(int node, Auth kind)
    {
        auth[node] = kind;
    }

    public void addUser(String name, String password, UserState state)
    {
        users.put(name, new User(password, state));
    }

    public int sessionCount(int node)
    {
        return (int) sessions.get(node).stream().filter(s -> s.pg != null).count();
    }

    // With a key store the SSL request is accepted; null turns SSL off again.
    public void setKeyStore(KeyStore ks, char[] pass) throws GeneralSecurityException
    {
        if (ks == null)
        {
            ssl = null;
            return;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        ssl = context;
    }

    // A Subject holding the service's key (Krb5LoginModule from its keytab, isInitiator=false) lets GSS nodes
    // accept the client's tokens; null turns GSS off again ("GSS not configured").
    public void setGssAcceptor(Subject acceptor)
    {
        gssAcceptor = acceptor;
    }

    // Puts an unsegmented projection ("proj" or "schema.proj") on another node.
    public synchronized void moveProjection(String projection, int node) throws SQLException
    {
        try (PreparedStatement ps = admin.prepareStatement(
            "update standin_projections set node_name = ? where projection_name = ?"))
        {
            ps.setString(1, nodeName(node));
            ps.setString(2, projection.substring(projection.lastIndexOf('.') + 1));
            ps.executeUpdate();
        }
    }

    // The refusal message for a KV query on schema.projection at this node, or null when it may run here.
    synchronized String kvRefusal(String schema, String projection, int node) throws SQLException
    {
        try (PreparedStatement ps = admin.prepareStatement("select node_name from standin_projections"
            + " where schema_name = ? and projection_name = ? and seg_cols = ''"))
        {
            ps.setString(1, schema);
            ps.setString(2, projection);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && !nodeName(node).equals(rs.getString(1)))
                return "Query plan is not single node: projection " + schema + "." + projection
                    + " has no segment on node " + nodeName(node);
            return null;
        }
    }

    // The next running node other than this one (round robin), or -1 when there is none.
    synchronized int balanceTarget(int node)
    {
        for (int n = 0; n < ports.length; n++)
        {
            int i = nextTarget++ % ports.length;
            if (i != node && servers[i] != null)
                return i;
        }
        return -1;
    }

    void cancel(int pid, int key)
    {
        StandInSession session = sessionsByPid.get(pid);
        if (session != null)
            session.cancel(key);
    }
}
