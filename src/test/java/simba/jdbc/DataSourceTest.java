/*
 * Exercises the objects that hand out connections: SimbaDataSource built from server name, port,
 * database name and login or from a full URL, with an array fetch buffer and an optional name;
 * SimbaConnectionPoolDataSource with its per-login free list, size cap and idle timeout; and
 * rebuilding these and SimbaRowSet from JNDI references through NamingManager. Reuse of a physical
 * connection is detected by comparing the H2 SESSION_ID() of successive connections, since a
 * reused connection keeps its session. The helpers build a source aimed at s_iPort, read one
 * number from a query, and check that a connection attempt fails with a given message.
 */
package simba.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.sql.PooledConnection;

import org.junit.Test;

import simba.stub.StandInServer;

/** SimbaDataSource, connection pooling and JNDI references. */
public class DataSourceTest extends StandInTest {

    /**
     * Each call returns a new source, so a test that changes one part always starts again from
     * login sa/sa on database DS.
     */
    private static SimbaDataSource dataSource() throws SQLException {
        SimbaDataSource ds = new SimbaDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber((short) s_iPort);
        ds.setDatabaseName("DS");
        ds.setUserID("sa");
        ds.setPassword("sa");
        return ds;
    }

    /**
     * Returns the first column of the first row as a long, asserting that the query gives a row;
     * the statement and result set close on return.
     */
    private static long scalar(Connection con, String szSql) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(szSql)) {
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    /**
     * Passes only when getConnection throws a SQLException whose message contains the given text;
     * a connection that does open is closed and the test fails.
     */
    private static void assertFails(SimbaDataSource ds, String szMessage) {
        try { ds.getConnection().close(); fail("connected"); }
        catch (SQLException e) { assertTrue(e.getMessage(), e.getMessage().contains(szMessage)); }
    }

    @Test
    public void connectsFromItsParts() throws SQLException {
        SimbaDataSource ds = dataSource();
        try (Connection con = ds.getConnection()) { assertEquals(2, scalar(con, "SELECT 1 + 1")); }
        ds.setUserID(null);
        // With the stored user ID cleared, the login passed in this call is what lets the
        // connection open.
        try (Connection con = ds.getConnection("sa", "sa")) { assertEquals(3, scalar(con, "SELECT 1 + 2")); }
        assertFails(ds, "Wrong user name or password");    // the explicit login is not kept
        ds.setUserID("sa");
        // Buffer settings 0, 1 and 32 must all return the 3000 rows in order with matching text,
        // so the fetch buffer changes nothing in what is read.
        for (short siBuf : new short[] { 0, 1, 32 }) {
            ds.setArrayFetchBuffer(siBuf);
            try (Connection con = ds.getConnection(); Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 3000)")) {
                for (int i = 1; i <= 3000; i++) {
                    assertTrue(rs.next());
                    assertEquals("row " + i, i, rs.getLong(1));
                    assertEquals("row " + i, rs.getString(2));
                }
                assertFalse(rs.next());
            }
        }
        // the URL wins over the parts
        SimbaDataSource dsUrl = dataSource();
        // Server name and port are set to the values badPartsFail shows are refused, so the
        // connection opening proves those parts are ignored once a URL is set.
        dsUrl.setServerName("");
        dsUrl.setPortNumber((short) 0);
        dsUrl.setURL(url("DS"));
        try (Connection con = dsUrl.getConnection()) { assertEquals(1, scalar(con, "SELECT 1")); }
    }

    @Test
    public void badPartsFail() throws SQLException {
        SimbaDataSource ds = dataSource();
        ds.setServerName("");
        // Each case starts from a fresh source, so only one part is wrong at a time.
        assertFails(ds, "Server name cannot be empty.");
        ds = dataSource();
        ds.setDatabaseName(null);
        assertFails(ds, "Server DSN cannot be null or empty.");
        ds = dataSource();
        ds.setPortNumber((short) 0);
        assertFails(ds, "Server port cannot be zero.");
        // a part changed after a first connection counts
        ds.setPortNumber((short) s_iPort);
        // One good connection comes first, so the later failure shows the parts are checked again
        // on each getConnection.
        ds.getConnection().close();
        ds.setDatabaseName("");
        assertFails(ds, "Server DSN cannot be null or empty.");
    }

    @Test
    public void dataSourcePoolsItsConnections() throws SQLException {
        SimbaDataSource ds = dataSource();
        // With a data source name set, closing the handle keeps the physical connection, and the
        // next getConnection gets the same session back.
        ds.setDataSourceName("pool");
        Connection con = ds.getConnection();
        long lSession = scalar(con, "SELECT SESSION_ID()");
        con.close();
        assertTrue(con.isClosed());
        // The closed handle stays unusable even though its physical connection lives on.
        try {
            con.createStatement();
            fail("closed handle works");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("Connection not open"));
        }
        try (Connection con2 = ds.getConnection()) { assertEquals(lSession, scalar(con2, "SELECT SESSION_ID()")); }
    }

    @Test
    public void poolDataSourceTrimsItsFreeList() throws SQLException {
        SimbaConnectionPoolDataSource cpds = new SimbaConnectionPoolDataSource();
        // The URL and login properties set here serve every pooled connection requested later
        // without an explicit login.
        cpds.setConnectOptions(url("DS"), login());
        PooledConnection pc1 = cpds.getPooledConnection();
        PooledConnection pc2 = cpds.getPooledConnection("sa", "sa");
        assertNotSame(pc1, pc2);
        Connection con1 = pc1.getConnection(), con2 = pc2.getConnection();
        // Two pooled connections checked out at once have distinct sessions.
        assertNotEquals(scalar(con1, "SELECT SESSION_ID()"), scalar(con2, "SELECT SESSION_ID()"));
        con1.close();
        assertSame(pc1, cpds.getPooledConnection());    // back from the free list
        con1 = pc1.getConnection();

        // at most one free connection: of two coming back the older one is closed
        cpds.setMaxConnections((short) 1);
        con1.close();
        con2.close();
        // With a cap of one, the free con1 is closed when con2 comes back, so pc2 is reused and
        // the next request gives a new pc3.
        assertSame(pc2, cpds.getPooledConnection());
        PooledConnection pc3 = cpds.getPooledConnection();
        assertNotSame(pc1, pc3);
        assertNotSame(pc2, pc3);

        // idle time (minutes): a connection idle two minutes goes; one just back (held two minutes) stays
        cpds.setMaxConnections((short) 0);
        cpds.setMaxConnectionIdleTime(1);
        long lLongAgo = System.currentTimeMillis() - 120000;
        // pc2 goes back to the free list at once, and its close time is then moved two minutes
        // into the past, beyond the one-minute limit.
        pc2.getConnection().close();
        ((SimbaPooledConnection) pc2).setCloseTime(lLongAgo);
        // pc3's close time is moved back while it is still out; the close that follows sets it
        // again, so pc3 passes the idle check and is handed out again, while pc2 is dropped and
        // pc4 is new.
        Connection con3 = pc3.getConnection();
        ((SimbaPooledConnection) pc3).setCloseTime(lLongAgo);
        con3.close();
        assertSame(pc3, cpds.getPooledConnection());
        PooledConnection pc4 = cpds.getPooledConnection();
        assertNotSame(pc2, pc4);
        try (Connection con4 = pc4.getConnection()) { assertEquals(1, scalar(con4, "SELECT 1")); }
        pc3.close();
        pc4.close();
    }

    private static String user(PooledConnection pc) throws SQLException {
        try (Connection con = pc.getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT CURRENT_USER")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    public void poolKeepsEachLoginsConnections() throws SQLException {
        SimbaConnectionPoolDataSource cpds = new SimbaConnectionPoolDataSource();
        cpds.setConnectOptions(url("logins"), login());
        try (Connection con = cpds.getPooledConnection().getConnection(); Statement st = con.createStatement()) {
            // Runs as sa to create a second login, bob, in the same database.
            st.executeUpdate("CREATE USER bob PASSWORD 'pw' ADMIN");
        }
        // sa's free connection is not bob's, and bob's login is not kept for the next caller
        assertEquals("BOB", user(cpds.getPooledConnection("bob", "pw")));
        assertEquals("SA", user(cpds.getPooledConnection()));
        assertEquals("SA", user(cpds.getPooledConnection()));
    }

    @Test
    public void poolDropsAConnectionThatLostItsServer() throws Exception {
        // A separate server is used, so closing it cuts off only this pool's connection.
        StandInServer server = StandInServer.start(0);
        SimbaConnectionPoolDataSource cpds = new SimbaConnectionPoolDataSource();
        cpds.setConnectOptions("jdbc:simba:localhost:" + server.getPort() + "/lost", login());
        Connection con = cpds.getPooledConnection().getConnection();
        server.close();
        // Work on the cut-off connection fails with SQLState 08S01, the communication link failure
        // class.
        StatementTest.assertSQLState("08S01", () -> con.createStatement());
        // Closing the handle must not throw, even though the link behind it is broken.
        con.close();
        // not handed out again: a new connection is tried, and the server is gone
        StatementTest.assertFails(() -> cpds.getPooledConnection());
    }

    @Test
    public void referencesRebuildConnectingObjects() throws Exception {
        SimbaDataSource ds = dataSource();
        // NamingManager, given no name or context, rebuilds the object through the factory class
        // that the reference names.
        Object obj = NamingManager.getObjectInstance(ds.getReference(), null, null, null);
        assertTrue(obj instanceof SimbaDataSource);
        SimbaDataSource ds2 = (SimbaDataSource) obj;
        // The port is set again and the login is passed explicitly, so this connection does not
        // rely on either one coming through the reference.
        ds2.setPortNumber((short) s_iPort);
        try (Connection con = ds2.getConnection("sa", "sa")) { assertEquals(1, scalar(con, "SELECT 1")); }

        SimbaConnectionPoolDataSource cpds = new SimbaConnectionPoolDataSource();
        cpds.setConnectOptions(url("DS"), login());
        obj = NamingManager.getObjectInstance(cpds.getReference(), null, null, null);
        assertTrue(obj instanceof SimbaConnectionPoolDataSource);
        PooledConnection pc = ((SimbaConnectionPoolDataSource) obj).getPooledConnection("sa", "sa");
        try (Connection con = pc.getConnection()) { assertEquals(1, scalar(con, "SELECT 1")); }
        pc.close();

        // A hand-built reference with class and factory named as strings; each address type names
        // a SimbaRowSet property, and the getters below check that each value reached its field.
        Reference ref = new Reference("simba.jdbc.SimbaRowSet", "simba.jdbc.SimbaObjectFactory", null);
        ref.add(new StringRefAddr("DataSourceName", "rowsDS"));
        ref.add(new StringRefAddr("Url", url("DS")));
        ref.add(new StringRefAddr("Username", "sa"));
        ref.add(new StringRefAddr("Password", "secret"));
        SimbaRowSet rs = (SimbaRowSet) NamingManager.getObjectInstance(ref, null, null, null);
        assertEquals("rowsDS", rs.getDataSourceName());
        assertEquals(url("DS"), rs.getUrl());
        assertEquals("sa", rs.getUsername());
        assertEquals("secret", rs.getPassword());
    }
}
