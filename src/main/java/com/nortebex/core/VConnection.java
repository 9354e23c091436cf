/*
 * Holds a session's settings and the state the server reports for it. The settings come from the
 * connection Properties and sit in a case-insensitive map, next to numeric SDK properties such as
 * autocommit. VDriver constructs it, calls open to start and authenticate the session over a
 * ProtocolStream, and then wraps it in a JDBC connection. close sets the closed flag and closes
 * that stream, so it needs open to have created the stream first. The server-state setters only
 * store what they are given.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.impl.DSIMessageSource;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.ProtocolStream;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.WarningChain;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A session's settings, read from the connection properties (names in any case), and the state the
 * server reports for it.
 */
public class VConnection
{
    // Property id of autocommit, a Variant of type Variant.TYPE_LONG holding 1 or 0
    public static final int PROP_AUTOCOMMIT = 19;

    /**
     * Because of the case-insensitive order, "AutoCommit", "autocommit" and "AUTOCOMMIT" are one
     * key. This lets the mixed-case names in the getters match the lower-case names VDriver
     * advertises. If two input names differ only in case, the one kept depends on the iteration
     * order of stringPropertyNames.
     */
    private final Map<String, String> m_properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Settings keyed by numeric id rather than name; the constructor always seeds PROP_AUTOCOMMIT,
     * so getAutoCommit finds an entry unless a caller replaces it.
     */
    private final Map<Integer, Variant> m_sdkProperties = new TreeMap<Integer, Variant>();
    private final DSILogger m_log = new DSILogger("com.nortebex.jdbc");
    private final WarningChain m_warnings = new WarningChain();
    private ProtocolStream m_protocol;
    /**
     * volatile so that a thread calling isClosed sees a close made on another thread.
     */
    private volatile boolean m_isClosed;

    private boolean m_standardConformingStrings;
    private boolean m_longStringsEnabled;
    private String m_serverVersion;
    private String m_serverLocale;
    private char m_txnState;
    private ServerErrorData m_lastError;

    public VConnection(Properties info)
    {
        for (String name : info.stringPropertyNames())
            m_properties.put(name, info.getProperty(name));
        // AutoCommit is read once here: a missing value gives 1, and "false" or any text other
        // than "true" (in any case) gives 0. After construction only setPropertySDKOnly changes
        // it.
        m_sdkProperties.put(PROP_AUTOCOMMIT, new Variant(Variant.TYPE_LONG, getBoolean("AutoCommit", true) ? 1L : 0L));
    }

    // Opens and authenticates the session
    public void open() throws ErrorException
    {
        // The stream is created before the try so that both failure branches can close it before
        // throwing.
        m_protocol = new ProtocolStream(this);
        try
        {
            m_protocol.initSession(getPassword());
            // Reached only after initSession returns without an exception.
            m_protocol.enableOpenChecking();
        }
        catch (IOException ioe)
        {
            m_protocol.close();
            // An IOException becomes a non-transient connection error whose message parameters are
            // host, port and the I/O message. Component 101 is the id under which VDriver
            // registers its messages.
            throw new NonTransientConnectionException(DiagState.DIAG_CONN_DOES_NOT_EXIST, 101,
                    VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                    new String[] { getHost(), getPort() + "", ioe.getLocalizedMessage() }, ioe);
        }
        catch (ErrorException ex)
        {
            m_protocol.close();
            throw ex;
        }
    }

    public ProtocolStream getProtocolStream()
    {
        return m_protocol;
    }

    public void close()
    {
        // The flag is set before the stream is closed, so isClosed already reports true while the
        // close runs.
        m_isClosed = true;
        m_protocol.close();
    }

    public boolean isClosed()
    {
        return m_isClosed;
    }

    public String getPropertyValue(String name)
    {
        return m_properties.get(name);
    }

    private String getString(String name, String defaultValue)
    {
        String value = m_properties.get(name);
        return value == null ? defaultValue : value;
    }

    private boolean getBoolean(String name, boolean defaultValue)
    {
        String value = m_properties.get(name);
        // The value is trimmed first, so " TRUE " gives true, while "1" or "yes" give false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private int getInt(String name, int defaultValue)
    {
        String value = m_properties.get(name);
        // Text that is not an integer, such as "30s", makes Integer.parseInt throw
        // NumberFormatException, an unchecked exception that reaches whoever called the getter.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public String getUser() { return getString("user", ""); }
    public String getPassword() { return getString("password", ""); }
    public String getDatabaseName() { return getString("database", ""); }
    public String getHost() { return getString("host", "localhost"); }
    public String getServer() { return getHost(); }
    /**
     * Writes into the same map that the URL and Properties filled, so it replaces their host for
     * every later getter.
     */
    public void setHost(String host) { m_properties.put("host", host); }
    public int getPort() { return getInt("port", 5433); }
    public void setPort(int port) { m_properties.put("port", Integer.toString(port)); }
    public boolean getSSLEnabled() { return getBoolean("SSL", false); }
    public boolean getConnectionLoadBalance() { return getBoolean("ConnectionLoadBalance", false); }
    public String getSessionLabel() { return getString("SessionLabel", ""); }
    public String getJAASConfigName() { return getString("JAASConfigName", "nortebex"); }
    public String getKerberosServiceName() { return getString("KerberosServiceName", "nortebex"); }
    /**
     * The default is computed on each call, so after setHost it follows the new host.
     */
    public String getKerberosHostName() { return getString("KerberosHostName", getHost()); }
    public boolean getFailOnMultiNodePlans() { return getBoolean("FailOnMultiNodePlans", true); }
    public int getNodeDownWaitTime() { return getInt("NodeDownWaitTime", 30); }
    public int getMaxPooledConnections() { return getInt("MaxPooledConnections", 20); }
    public int getMaxPooledConnectionsPerNode() { return getInt("MaxPooledConnectionsPerNode", 5); }
    public int getMaxPooledConnectionUses() { return getInt("MaxPooledConnectionUses", 1000); }
    public int getMetadataCacheLifetime() { return getInt("MetadataCacheLifetime", 300); }

    public Variant getProperty(int id) throws ErrorException
    {
        // Returns null for an id that was never set.
        return m_sdkProperties.get(id);
    }

    public void setPropertySDKOnly(int id, Variant value) throws ErrorException
    {
        m_sdkProperties.put(id, value);
    }

    public boolean getAutoCommit() throws UtilsException
    {
        // True only when the stored value equals exactly 1; a Variant holding no Number makes
        // getLong throw UtilsException.
        return m_sdkProperties.get(PROP_AUTOCOMMIT).getLong() == 1;
    }

    public void setUseStandardConformingStrings(boolean on) { m_standardConformingStrings = on; }
    public void setLongStringsEnabled(boolean on) { m_longStringsEnabled = on; }
    public void setServerVersion(String version) { m_serverVersion = version; }
    public void setServerLocale(String locale, boolean notifyServer) throws ErrorException { m_serverLocale = locale; }
    public void setServerTxnState(char state, boolean notify, boolean force) { m_txnState = state; }
    public void setCurrentServerErrorData(ServerErrorData error) { m_lastError = error; }

    public WarningChain getWarningListener() { return m_warnings; }
    public DSIMessageSource getMessageSource() { return VDriver.s_msgSrc; }
    public Locale getLocale() { return Locale.getDefault(); }
    public DSILogger getConnectionLog() { return m_log; }
}
