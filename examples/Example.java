/*
 * Shows the driver end to end: it opens a connection by URL, makes sure the table exists, empties
 * it, inserts three rows and prints them in id order. Try-with-resources then closes the statement
 * and the connection.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to the server on this machine, creates a table, inserts rows and reads them back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Class.forName("simba.jdbc.SimbaDriver");
        try (Connection conn = DriverManager.getConnection("jdbc:simba:localhost:1583/demo", "sa", "sa");
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fruit(id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(6,2))");
            // Emptying the table first lets the example run again without the inserts hitting
            // existing primary keys.
            stmt.executeUpdate("DELETE FROM fruit");
            stmt.executeUpdate("INSERT INTO fruit VALUES(1, 'apple', 1.25), (2, 'pear', 2.50), (3, 'plum', 0.75)");
            ResultSet rs = stmt.executeQuery("SELECT id, name, price FROM fruit ORDER BY id");
            while (rs.next()) {
                System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getBigDecimal(3));
            }
        }
    }
}
