import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

// Connects to the stand-in cluster (README: start it first) and prints the rows of a query.
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String url = "jdbc:nortebex://127.0.0.1:5433/standin";
        try (Connection conn = DriverManager.getConnection(url, "standin", "standin");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select id, name, city from customers order by id"))
        {
            while (rs.next())
                System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getString("city"));
        }
    }
}
