/*
 * Checks a driver connection's own behaviour against the database that connect reaches:
 * transaction control with auto-commit off, the read-only, catalog and isolation settings, reading
 * one large CLOB under different long-data buffer sizes, and refusal of work after close. Each
 * test opens its own connection under a distinct database name, so a table made in one test is not
 * seen by another.
 */
package simba.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import simba.stub.StandInServer;

/**
 * The connection's transactions, options and long data buffer.
 */
public class ConnectionTest extends StandInTest {

    /**
     * Counts the rows of table t, which the caller must have created, and reads the one row
     * COUNT(*) returns as an int.
     */
    private static int count(Statement stmt) throws Exception {
        ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM t");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void commitsAndRollsBack() throws Exception {
        try (Connection conn = connect("txn"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE t(id INT)");
            assertTrue(conn.getAutoCommit());
            conn.setAutoCommit(false);
            assertFalse(conn.getAutoCommit());
            stmt.executeUpdate("INSERT INTO t VALUES(1)");
            // Rolling back right after the insert leaves the table empty only because auto-commit
            // was turned off; with it on, the insert would already be committed.
            conn.rollback();
            assertEquals(0, count(stmt));
            stmt.executeUpdate("INSERT INTO t VALUES(2)");
            conn.commit();
            // The rollback after a commit has nothing left to undo, so the count is 1: row 1 was
            // rolled back and row 2 was committed.
            conn.rollback();
            assertEquals(1, count(stmt));
        }
    }

    @Test
    public void setsItsOptions() throws Exception {
        try (Connection conn = connect("copts")) {
            conn.setReadOnly(true);
            assertTrue(conn.isReadOnly());
            conn.setReadOnly(false);
            assertFalse(conn.isReadOnly());
            conn.setCatalog("COPTS");
            assertEquals("COPTS", conn.getCatalog());
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
            assertNull(conn.getWarnings());
            conn.clearWarnings();
        }
    }

    @Test
    public void readsLongDataWithAnyBufferSize() throws Exception {
        try (Connection conn = connect("lbuf"); Statement stmt = conn.createStatement()) {
            SimbaConnection simbaConn = (SimbaConnection) conn;
            // A size of zero is refused with "Invalid buffer size" before any size is set.
            StatementTest.assertMessage("Invalid buffer size", () -> simbaConn.setLongDataBufferSize(0));
            for (int iSize : new int[] {1000, 100000}) {
                simbaConn.setLongDataBufferSize(iSize);
                assertEquals(iSize, simbaConn.getLongDataBufferSize());
                // The CLOB is ten thousand repeats of a ten-character text, 100000 characters, and
                // it must come back whole under both the 1000 and the 100000 buffer size.
                ResultSet rs = stmt.executeQuery("SELECT CAST(REPEAT('0123456789', 10000) AS CLOB)");
                assertTrue(rs.next());
                assertEquals("0123456789".repeat(10000), rs.getString(1));
            }
        }
    }

    @Test
    public void refusesWorkOnceClosed() throws Exception {
        Connection conn = connect("closed");
        conn.close();
        assertTrue(conn.isClosed());
        StatementTest.assertMessage("Connection not open", () -> conn.createStatement());
        StatementTest.assertMessage("Connection not open", () -> conn.commit());

        // closed, though the server is gone and the disconnect fails
        StandInServer server = StandInServer.start(0);
        // The connection uses this server's own port, so closing the server cuts off only this
        // connection.
        Connection lost = DriverManager.getConnection("jdbc:simba:localhost:" + server.getPort() + "/lost", login());
        server.close();
        lost.close();
        assertTrue(lost.isClosed());
    }
}
