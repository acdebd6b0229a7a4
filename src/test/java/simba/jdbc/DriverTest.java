package simba.jdbc;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * Connecting through DriverManager.
 */
public class DriverTest extends StandInTest {

    /**
     * Login properties for user sa with the given password, which may be wrong on purpose.
     */
    private static Properties login(String szPassword) {
        Properties props = new Properties();
        props.put("user", "sa");
        props.put("password", szPassword);
        return props;
    }

    @Test
    public void connectsInBothUrlForms() throws Exception {
        Connection conn = connect("drv");
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
        conn = DriverManager.getConnection("jdbc:simba://localhost:" + s_iPort + "/drv", login("sa"));
        assertTrue(conn instanceof SimbaConnection);
        conn.close();
    }

    @Test
    public void acceptsOnlySimbaUrlsAndListsItsProperties() throws Exception {
        Driver driver = DriverManager.getDriver(url("drv"));
        assertTrue(driver.acceptsURL("jdbc:simba:host:1583/dsn"));
        assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
        // A prefix with no host, port or database is not accepted.
        assertFalse(driver.acceptsURL("jdbc:simba:"));
        // With no properties given, five are listed; once user and password are supplied only
        // three remain, and the first is ArrayFetchOn.
        assertEquals(5, driver.getPropertyInfo(url("drv"), new Properties()).length);
        DriverPropertyInfo[] aInfo = driver.getPropertyInfo(url("drv"), login("sa"));
        assertEquals(3, aInfo.length);
        assertEquals("ArrayFetchOn", aInfo[0].name);
    }

    @Test
    public void reportsConnectMistakes() throws Exception {
        try {
            DriverManager.getConnection("jdbc:simba:localhost:port/drv", login("sa"));
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("Invalid database URL format"));
        }
        int iFreePort;
        // A socket opened on port zero gets a free port and closes at once, so nothing should be
        // listening there for the next connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            iFreePort = socket.getLocalPort();
        }
        try {
            DriverManager.getConnection("jdbc:simba:localhost:" + iFreePort + "/drv", login("sa"));
            fail();
        } catch (SQLException e) {
            // 08001 is the SQLState for failing to establish a connection, and 28000 below is the
            // one for a refused login.
            assertEquals("08001", e.getSQLState());
        }
        // The pwd database is reached once with the right password first, so the next failure
        // comes from the password alone.
        connect("pwd").close();
        try {
            DriverManager.getConnection(url("pwd"), login("wrong"));
            fail();
        } catch (SQLException e) {
            assertEquals("28000", e.getSQLState());
        }
    }
}
