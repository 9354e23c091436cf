/*
 * Before all tests a KDC is started, a krb5.conf is written and pointed to, and a JAAS
 * configuration is installed. The service principal then logs in from its keytab so the cluster
 * can accept GSS tokens. After all tests each step is undone in reverse. Each test switches node 2
 * to GSS and restores password login in finally, since the cluster is shared with other tests.
 */
package com.nortebex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.TestCluster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInCluster;

// GSS login: an in-process KDC, krb5.conf, keytab and JAAS entries in a temp directory; the stand-in accepts the tokens.
class KerberosLoginTest
{
    private static final String REALM = "NORTEBEX.TEST";
    /**
     * Its service and host parts match the KerberosServiceName and KerberosHostName that connect
     * passes.
     */
    private static final String SERVICE = "nortebex/localhost@" + REALM;
    private static final int NODE = 2;
    private static SimpleKdcServer kdc;
    private static Configuration previous;

    @BeforeAll
    static void startKdc(@TempDir Path dir) throws Exception
    {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("127.0.0.1");
        // With UDP off here and udp_preference_limit = 1 in krb5.conf, client and KDC talk over
        // TCP only.
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("standin@" + REALM, "standin");
        File keytab = dir.resolve("service.keytab").toFile();
        kdc.createAndExportPrincipals(keytab, SERVICE);
        // Hostname canonicalization and reverse lookup are off, so localhost stays as written in
        // the service principal.
        Path conf = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM
            + "\n udp_preference_limit = 1\n dns_canonicalize_hostname = false\n rdns = false\n[realms]\n " + REALM
            + " = {\n  kdc = 127.0.0.1:" + kdc.getKdcPort() + "\n }\n");
        // Set before any login, because the Kerberos login module reads this file to find the
        // realm and KDC.
        System.setProperty("java.security.krb5.conf", conf.toString());
        previous = Configuration.getConfiguration();
        Configuration.setConfiguration(new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                // The acceptor entry logs in from the keytab and stores the key so its subject can
                // accept tokens. nortebex-test has no keytab, and the wrong-password test expects
                // PREAUTH_FAILED, so the connection's password is what reaches the KDC. Any other
                // name gets no entry.
                Map<String, String> options = name.equals("standin-gss-acceptor")
                    ? Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "storeKey", "true", "isInitiator", "false",
                        "principal", SERVICE, "doNotPrompt", "true", "refreshKrb5Config", "true")
                    : name.equals("nortebex-test") ? Map.of("refreshKrb5Config", "true") : null;
                return options == null ? null : new AppConfigurationEntry[] { new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    options) };
            }
        });
        LoginContext acceptor = new LoginContext("standin-gss-acceptor");
        acceptor.login();
        TestCluster.get().setGssAcceptor(acceptor.getSubject());
    }

    @AfterAll
    static void stopKdc() throws Exception
    {
        // The acceptor is dropped before the configuration and the KDC it depends on go away.
        TestCluster.get().setGssAcceptor(null);
        Configuration.setConfiguration(previous);
        System.clearProperty("java.security.krb5.conf");
        kdc.stop();
    }

    private static Connection connect(String password) throws Exception
    {
        return TestCluster.connect(NODE, "password", password, "JAASConfigName", "nortebex-test",
            "KerberosServiceName", "nortebex", "KerberosHostName", "localhost");
    }

    @Test
    void gssLoginRunsQueries() throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        cluster.setAuth(NODE, StandInCluster.Auth.GSS);
        try (Connection conn = connect("standin"))
        {
            ResultSet rs = conn.createStatement().executeQuery("select name from customers where id = 1");
            assertTrue(rs.next());
            assertEquals("Ada", rs.getString(1));
        }
        finally
        {
            cluster.setAuth(NODE, StandInCluster.Auth.PASSWORD);
        }
    }

    @Test
    void wrongPasswordFailsWithTheJaasLoginError() throws Exception
    {
        StandInCluster cluster = TestCluster.get();
        cluster.setAuth(NODE, StandInCluster.Auth.GSS);
        try
        {
            // A failed JAAS login must surface as the authorization-spec exception with state
            // 28000, not as a plain SQLException.
            SQLInvalidAuthorizationSpecException ex = assertThrows(SQLInvalidAuthorizationSpecException.class,
                () -> connect("wrong"));
            assertEquals("28000", ex.getSQLState());
            // the KDC itself refused the password (not, say, an unreachable KDC)
            assertTrue(ex.getMessage().contains("JAAS login with the configuration nortebex-test failed")
                && ex.getMessage().contains("PREAUTH_FAILED"), ex.getMessage());
        }
        finally
        {
            cluster.setAuth(NODE, StandInCluster.Auth.PASSWORD);
        }
    }
}
