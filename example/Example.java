/*
 * Runs one ordinary query and one routable get against a server on the local machine, using the
 * driver that DriverManager finds for the URL. The first connection passes user and password as
 * arguments. The second passes them as Properties so that it can also switch on routable queries,
 * which makes the driver return a connection that can prepare a get.
 */
import com.nortebex.jdbc.kv.Jdbc4RoutableConnectionImpl;
import com.nortebex.jdbc.kv.VGet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

// Connects to the stand-in cluster (README: start it first), prints the rows of a query, then does one routable get.
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String url = "jdbc:nortebex://127.0.0.1:5433/standin";
        // The resources close in reverse order (result set, statement, connection), even if
        // printing a row throws.
        try (Connection conn = DriverManager.getConnection(url, "standin", "standin");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select id, name, city from customers order by id"))
        {
            while (rs.next())
                System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getString("city"));
        }

        Properties props = new Properties();
        props.setProperty("user", "standin");
        props.setProperty("password", "standin");
        // With this set to true, VDriver.connect builds a Jdbc4RoutableConnectionImpl; without it
        // the cast below fails with ClassCastException.
        props.setProperty("EnableRoutableQueries", "true");
        try (Jdbc4RoutableConnectionImpl conn = (Jdbc4RoutableConnectionImpl) DriverManager.getConnection(url, props))
        {
            VGet get = conn.prepareGet("public", "customers");
            get.addPredicate("id", 3);
            ResultSet rs = get.execute();
            while (rs.next())
                System.out.println("get: " + rs.getInt("id") + " " + rs.getString("name") + " from " + get.getLastNodeUsed());
            get.close();
        }
    }
}
