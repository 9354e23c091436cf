/*
 * Registers itself with DriverManager when the class loads and opens connections for URLs that
 * match its pattern. connect merges the URL parts into a copy of the given Properties, builds and
 * opens a VConnection, and wraps it in a routable or an ordinary JDBC connection depending on
 * EnableRoutableQueries. Server errors from open are converted to SQLExceptions by
 * ExceptionConverter.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSIMessageSource;
import com.nortebex.jdbc.Jdbc4ConnectionImpl;
import com.nortebex.jdbc.kv.Jdbc4RoutableConnectionImpl;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionBuilder;
import com.nortebex.exceptions.ExceptionConverter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDBC driver. URLs are jdbc:nortebex://host:port/database; host, port and database may also
 * come as properties.
 */
public class VDriver implements Driver
{
    public static final String DRIVER_VERSION = "1.0.0";
    public static final String URL_PREFIX = "jdbc:nortebex";

    /**
     * Shared by every connection; VConnection.getMessageSource returns this instance.
     */
    public static final DSIMessageSource s_msgSrc = new DSIMessageSource();
    public static final ExceptionBuilder s_vExceptionBuilder = new ExceptionBuilder(101);

    // The connection properties, lower case
    private static final String[] PROPERTY_NAMES = { "user", "password", "database", "host", "port", "ssl",
        "connectionloadbalance", "sessionlabel", "jaasconfigname", "kerberosservicename", "kerberoshostname",
        "autocommit", "enableroutablequeries", "failonmultinodeplans", "nodedownwaittime",
        "maxpooledconnections", "maxpooledconnectionspernode", "maxpooledconnectionuses", "metadatacachelifetime" };

    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:nortebex(?:://([^:/]*)(?::(\\d+))?(?:/(.*))?)?");

    /**
     * Messages are registered before the driver is, so that a connect made straight after
     * registration can already format its errors.
     */
    static
    {
        s_msgSrc.registerMessages(VMessageKey.class.getName(), 101, "VJDBC");
        try
        {
            DriverManager.registerDriver(new VDriver());
        }
        catch (SQLException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        Matcher match = URL_PATTERN.matcher(url);
        // Returning null for a URL that is not this driver's lets DriverManager try the other
        // registered drivers.
        if (!match.matches())
            return null;
        // The caller's Properties object is copied and never changed.
        Properties props = new Properties();
        if (info != null)
            props.putAll(info);
        String[] urlParts = { "host", match.group(1), "port", match.group(2), "database", match.group(3) };
        for (int i = 0; i < urlParts.length; i += 2)
        {
            if (urlParts[i + 1] != null && !urlParts[i + 1].isEmpty())
                props.setProperty(urlParts[i], urlParts[i + 1]);
        }
        VConnection connection = new VConnection(props);
        try
        {
            connection.open();
        }
        catch (ErrorException ex)
        {
            throw ExceptionConverter.getInstance().toSQLException(ex);
        }
        try
        {
            // VConnection looks this up case-insensitively; only "true" in any case selects the
            // routable connection.
            Jdbc4ConnectionImpl jdbcConnection = Boolean.parseBoolean(connection.getPropertyValue("EnableRoutableQueries"))
                    ? new Jdbc4RoutableConnectionImpl(connection) : new Jdbc4ConnectionImpl(connection);
            String autoCommit = connection.getPropertyValue("AutoCommit");
            // Only an explicit value other than true switches autocommit off on the JDBC object;
            // an absent property leaves the wrapper's default.
            if (autoCommit != null && !Boolean.parseBoolean(autoCommit.trim()))
                jdbcConnection.setAutoCommit(false);
            return jdbcConnection;
        }
        catch (SQLException ex)
        {
            // If building the wrapper or setting autocommit fails, the opened session is closed
            // before the exception is rethrown.
            connection.close();
            throw ex;
        }
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        return url != null && URL_PATTERN.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        DriverPropertyInfo[] infos = new DriverPropertyInfo[PROPERTY_NAMES.length];
        for (int i = 0; i < PROPERTY_NAMES.length; i++)
            infos[i] = new DriverPropertyInfo(PROPERTY_NAMES[i], info == null ? null : info.getProperty(PROPERTY_NAMES[i]));
        return infos;
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger()
    {
        return Logger.getLogger("com.nortebex.jdbc");
    }
}
