package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.TestCluster;
import com.nortebex.core.VDriver;
import com.nortebex.localization.VMessageKey;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInCluster;
import standin.StandInCluster.Auth;

class SessionOptionsTest
{
    private static String message(VMessageKey key, Object... args)
    {
        // Loads text for component 101 in the default locale, so the expected strings follow
        // whatever locale the test JVM runs in.
        return VDriver.s_msgSrc.loadMessage(Locale.getDefault(), 101, key.toString(), args);
    }

    private static String node(Connection conn) throws SQLException
    {
        ResultSet rs = conn.createStatement().executeQuery("select current_setting('application_name')");
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    void loadBalanceMovesTheSessionToAnotherNode() throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        try (Connection conn = TestCluster.connect(0, "ConnectionLoadBalance", "true"))
        {
            // Node 0 answers with another node; the session's PostgreSQL connection is named after its node
            String node = node(conn);
            // Node 0 itself is not in the list, so a session that stays on it fails.
            assertTrue(List.of(cluster.nodeName(1), cluster.nodeName(2)).contains(node), node);
        }
    }

    // A new key store whose one self-signed certificate names the host san ("ip:..." or "dns:...")
    private static KeyStore keyStore(Path dir, String san) throws Exception
    {
        // The SAN's colon becomes an underscore in the file name, so each store gets its own file
        // in the temp directory.
        Path store = dir.resolve(san.replace(':', '_') + ".p12");
        String host = san.substring(san.indexOf(':') + 1);
        // keytool from the running JDK makes an EC key pair and a self-signed certificate valid
        // for one day, saved as PKCS12 with password changeit; its output is discarded.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "node", "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=" + san,
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store))
        {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    private static SSLContext trusting(KeyStore ks) throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes only from this store's certificate; no key managers are given, so the client
        // sends no certificate.
        tmf.init(ks);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, tmf.getTrustManagers(), null);
        return trusting;
    }

    @Test
    void sslRunsOverTlsOnlyWhenTheNodeHasAKeyStore(@TempDir Path dir) throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        SQLException refused = assertThrows(SQLException.class, () -> TestCluster.connect(2, "SSL", "true"));
        // Without a key store the node refuses TLS, and the message is ERROR_SSL_STARTUP_FAILED
        // with an empty parameter.
        assertEquals(message(VMessageKey.ERROR_SSL_STARTUP_FAILED, ""), refused.getMessage());

        KeyStore ks = keyStore(dir, "ip:127.0.0.1");
        // SSLContext.setDefault is JVM-wide, so the old default is kept for finally.
        SSLContext previous = SSLContext.getDefault();
        cluster.setKeyStore(ks, "changeit".toCharArray());
        try
        {
            // The default trust store doesn't know the node's certificate: the TLS handshake fails
            assertThrows(SQLException.class, () -> TestCluster.connect(2, "SSL", "true"));
            SSLContext.setDefault(trusting(ks));
            try (Connection conn = TestCluster.connect(2, "SSL", "true"))
            {
                assertEquals(cluster.nodeName(2), node(conn));
            }
            // A trusted certificate that names another host is refused
            KeyStore elsewhere = keyStore(dir, "dns:elsewhere.example");
            cluster.setKeyStore(elsewhere, "changeit".toCharArray());
            SSLContext.setDefault(trusting(elsewhere));
            assertThrows(SQLException.class, () -> TestCluster.connect(2, "SSL", "true"));
        }
        finally
        {
            // Restored even on failure, so later tests see the JVM default and node 2 goes back to
            // no TLS.
            SSLContext.setDefault(previous);
            cluster.setKeyStore(null, null);
        }
    }

    @Test
    void cancelEndsARunningStatement() throws Exception
    {
        try (Connection conn = TestCluster.connect(0))
        {
            Statement st = conn.createStatement();
            FutureTask<ResultSet> sleep = new FutureTask<>(() -> st.executeQuery("select pg_sleep(30)"));
            new Thread(sleep).start();
            // Until the query reaches the server a cancel finds nothing to cancel
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !sleep.isDone() && System.nanoTime() < end; )
            {
                // Cancel is repeated every 50 ms for at most 10 seconds; if the query is still
                // running then, get below times out and assertThrows fails on the
                // TimeoutException.
                st.cancel();
                Thread.sleep(50);
            }
            ExecutionException ex = assertThrows(ExecutionException.class, () -> sleep.get(1, TimeUnit.SECONDS));
            // The 57 class maps to DEFAULT in ServerErrorData, so only a plain SQLException with
            // this state is required.
            assertEquals("57014", assertInstanceOf(SQLException.class, ex.getCause()).getSQLState());
        }
    }

    @Test
    void noticesAndAutoCommit() throws Exception
    {
        // Created through a separate connection on node 0, so the table exists and is empty before
        // either session starts.
        TestCluster.sql("drop table if exists session_ac; create table session_ac(x int)");
        // off starts with auto-commit off through the AutoCommit property; conn starts with it on
        // and is switched later.
        try (Connection conn = TestCluster.connect(0); Connection off = TestCluster.connect(0, "AutoCommit", "false"))
        {
            Statement st = conn.createStatement();
            st.executeQuery("do $$ begin raise warning 'w1'; end $$");
            assertEquals("w1", st.getWarnings().getMessage());
            assertNull(conn.getWarnings());
            // A notice outside a statement, here PostgreSQL's for a rollback with no transaction, goes to the connection
            conn.rollback();
            assertEquals("there is no transaction in progress", conn.getWarnings().getMessage());
            // The rollback notice didn't reach the statement, whose chain still holds only w1.
            assertNull(st.getWarnings().getNextWarning());

            assertTrue(conn.getAutoCommit());
            conn.setAutoCommit(false);
            assertFalse(conn.getAutoCommit());
            assertFalse(off.getAutoCommit());
            for (Connection c : List.of(conn, off))
            {
                // executeQuery also runs the insert, and each session's rollback must undo its own
                // row.
                c.createStatement().executeQuery("insert into session_ac values (1)");
                c.rollback();
            }
            assertFalse(st.executeQuery("select x from session_ac").next());
            st.executeQuery("set session autocommit to on");
            // Setting autocommit through SQL must change what getAutoCommit reports.
            assertTrue(conn.getAutoCommit());
        }
        finally
        {
            TestCluster.sql("drop table if exists session_ac");
        }
    }

    @Test
    void passwordStatesAndUnsupportedAuthMethods() throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        cluster.addUser("expired_user", "pw1", StandInCluster.UserState.EXPIRED);
        cluster.addUser("grace_user", "pw2", StandInCluster.UserState.GRACE);
        SQLException expired = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(TestCluster.url(1), "expired_user", "pw1"));
        assertEquals(message(VMessageKey.ERROR_AUTH_FAILED_PW_EXPIRED, ""), expired.getMessage());
        try (Connection conn = DriverManager.getConnection(TestCluster.url(1), "grace_user", "pw2"))
        {
            // A user in grace connects with a warning that names the user, and the session still
            // runs on node 1.
            assertEquals(message(VMessageKey.WARNING_PW_EXPIRING, "grace_user"), conn.getWarnings().getMessage());
            assertEquals(cluster.nodeName(1), node(conn));
        }
        // Each row pairs an Auth mode with the exact message the driver must give; CRYPT and SCM
        // name the method, and KRB5 has its own key.
        Object[][] refusals = { { Auth.CRYPT, message(VMessageKey.ERROR_AUTH_FAILED_BAD_ALGO, "AuthCrypt") },
            { Auth.SCM, message(VMessageKey.ERROR_AUTH_FAILED_BAD_ALGO, "AuthSCM") },
            { Auth.KRB5, message(VMessageKey.ERROR_AUTH_FAILED_KRB5) } };
        try
        {
            for (Object[] refusal : refusals)
            {
                cluster.setAuth(1, (Auth) refusal[0]);
                SQLException ex = assertThrows(SQLException.class, () -> TestCluster.connect(1));
                assertEquals(refusal[1], ex.getMessage());
            }
        }
        finally
        {
            // Node 1 goes back to password login for the tests that follow.
            cluster.setAuth(1, Auth.PASSWORD);
        }
    }
}
