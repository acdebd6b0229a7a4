/*
 * Shared setup for the test classes. s_server and s_iPort are static and set once before a class's
 * tests run, so url and connect work only between startStandIn and stopStandIn. StandInServer is
 * asked for port 0, and url uses whatever port getPort reports. Every connection logs in with the
 * same user and password from login.
 */
package simba.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import simba.stub.StandInServer;

/**
 * Starts the stand-in server on a free loopback port for the tests of one class.
 */
public abstract class StandInTest {
    protected static StandInServer s_server = null;
    protected static int s_iPort = 0;

    @BeforeClass
    public static void startStandIn() throws Exception {
        s_server = StandInServer.start(0);
        s_iPort = s_server.getPort();
        Class.forName("simba.jdbc.SimbaDriver");
    }

    @AfterClass
    public static void stopStandIn() {
        s_server.close();
    }

    protected static String url(String szDSN) {
        return "jdbc:simba:localhost:" + s_iPort + "/" + szDSN;
    }

    protected static Properties login() {
        Properties props = new Properties();
        props.put("user", "sa");
        props.put("password", "sa");
        return props;
    }

    protected static Connection connect(String szDSN) throws SQLException {
        return DriverManager.getConnection(url(szDSN), login());
    }
}
