/*
 * Checks the driver's DatabaseMetaData against an H2 database reached through connect, comparing
 * product details and limits with a direct H2 in-memory connection. One class-wide connection and
 * its metadata object are opened after three tables are made: TA with a primary key and a NOT NULL
 * column, TB with a foreign key to TA and an index on it, and XC with no keys; the connection is
 * closed after all tests. The tests then read table, column, key, index, type and table-type lists
 * and compare them with what those tables imply.
 */
package simba.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DatabaseMetaData through the driver against the stand-in's H2. */
public class DatabaseMetaDataTest extends StandInTest {
    /**
     * Shared by every test; the tests only read through it, so their order does not matter.
     */
    private static Connection s_con;
    private static DatabaseMetaData s_md;

    @BeforeClass
    public static void makeTables() throws SQLException {
        s_con = connect("META");
        Statement st = s_con.createStatement();
        st.executeUpdate("CREATE TABLE TA (ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, NOTE VARCHAR(50))");
        // TB's named foreign key pairs TB.TA_ID with TA.ID; getImportedKeys on TB and
        // getExportedKeys on TA must both report it.
        st.executeUpdate("CREATE TABLE TB (ID INT PRIMARY KEY, TA_ID INT, CONSTRAINT FK_TB_TA FOREIGN KEY (TA_ID) REFERENCES TA(ID))");
        st.executeUpdate("CREATE INDEX IDX_TB_TA ON TB(TA_ID)");
        // XC has no keys, which gives a table whose imported-key list must be empty.
        st.executeUpdate("CREATE TABLE XC (ID INT)");
        st.close();
        s_md = s_con.getMetaData();
    }

    @AfterClass
    public static void closeConnection() throws SQLException {
        // Null when makeTables failed before connecting; the check keeps cleanup from throwing on
        // top of that failure.
        if (s_con != null) s_con.close();
    }

    /**
     * Gathers one named column from every row into a set, dropping duplicates and order, and
     * closes the result set.
     */
    private static Set<String> column(ResultSet rs, String szColumn) throws SQLException {
        Set<String> set = new HashSet<String>();
        while (rs.next()) set.add(rs.getString(szColumn));
        rs.close();
        return set;
    }

    @Test
    public void infoAsH2ReportsIt() throws SQLException {
        // An unnamed in-memory H2 database serves as the reference for values that depend on the
        // H2 release.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:", "sa", "sa")) {
            DatabaseMetaData h2md = h2.getMetaData();
            assertTrue(s_md.getDatabaseProductName().contains("H2"));
            assertEquals(h2md.getDatabaseProductName(), s_md.getDatabaseProductName());
            assertEquals(h2md.getDatabaseProductVersion(), s_md.getDatabaseProductVersion());
            assertEquals(h2md.getDatabaseMajorVersion(), s_md.getDatabaseMajorVersion());
            assertEquals(h2md.getDatabaseMinorVersion(), s_md.getDatabaseMinorVersion());
            assertEquals("\"", s_md.getIdentifierQuoteString());
            assertEquals(h2md.getSQLKeywords(), s_md.getSQLKeywords());
            assertEquals(h2md.getMaxColumnNameLength(), s_md.getMaxColumnNameLength());
            assertEquals(h2md.getMaxTableNameLength(), s_md.getMaxTableNameLength());
            assertEquals(h2md.getMaxStatementLength(), s_md.getMaxStatementLength());
            assertTrue(s_md.supportsTransactions());
            assertEquals(h2md.getDefaultTransactionIsolation(), s_md.getDefaultTransactionIsolation());
            assertTrue(s_md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
            assertTrue(s_md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
            assertEquals(h2md.supportsDataManipulationTransactionsOnly(), s_md.supportsDataManipulationTransactionsOnly());
            assertEquals(h2md.dataDefinitionCausesTransactionCommit(), s_md.dataDefinitionCausesTransactionCommit());
        }
        // A second connection to the same database is closed right away, so its metadata object
        // can be tried after close.
        Connection con = connect("META");
        DatabaseMetaData md = con.getMetaData();
        con.close();
        try {
            md.getDatabaseProductName();
            fail("closed connection's metadata answers");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("Connection not open"));
        }
        // The shared connection's metadata still answers, giving the URL built for META and driver
        // version 2.0.
        assertEquals(url("META"), s_md.getURL());
        assertEquals("2.0", s_md.getDriverVersion());
    }

    @Test
    public void tablesAndColumns() throws SQLException {
        // The pattern T% matches TA and TB but not XC, and the TABLE filter keeps out other table
        // types.
        assertEquals(Set.of("TA", "TB"), column(s_md.getTables(null, null, "T%", new String[] { "TABLE" }), "TABLE_NAME"));
        // A pattern that matches nothing gives an empty result rather than an error; a null types
        // array means every type.
        assertFalse(s_md.getTables(null, null, "NO_SUCH%", null).next());
        assertFalse(s_md.getColumns(null, null, "TA", "NO_SUCH%").next());

        ResultSet rs = s_md.getColumns(null, null, "TA", null);
        Map<String, int[]> cols = new HashMap<String, int[]>();
        while (rs.next())
            cols.put(rs.getString("COLUMN_NAME"), new int[] { rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("NULLABLE") });
        rs.close();
        assertEquals(Set.of("ID", "NAME", "NOTE"), cols.keySet());
        assertEquals(Types.INTEGER, cols.get("ID")[0]);
        // ID reports no nulls because it is the primary key, though it is declared without NOT
        // NULL.
        assertEquals(DatabaseMetaData.columnNoNulls, cols.get("ID")[2]);
        assertArrayEquals(new int[] { Types.VARCHAR, 20, DatabaseMetaData.columnNoNulls }, cols.get("NAME"));
        assertArrayEquals(new int[] { Types.VARCHAR, 50, DatabaseMetaData.columnNullable }, cols.get("NOTE"));
    }

    @Test
    public void keysAndIndexes() throws SQLException {
        assertEquals(Set.of("ID"), column(s_md.getPrimaryKeys(null, null, "TA"), "COLUMN_NAME"));
        // The check uses contains rather than equality, so other indexes on TB may be listed as
        // well.
        assertTrue(column(s_md.getIndexInfo(null, null, "TB", false, false), "INDEX_NAME").contains("IDX_TB_TA"));

        ResultSet rs = s_md.getImportedKeys(null, null, "TB");
        assertTrue(rs.next());
        assertEquals("TA", rs.getString("PKTABLE_NAME"));
        assertEquals("ID", rs.getString("PKCOLUMN_NAME"));
        assertEquals("TB", rs.getString("FKTABLE_NAME"));
        assertEquals("TA_ID", rs.getString("FKCOLUMN_NAME"));
        // TB has exactly one foreign key, so there is exactly one row.
        assertFalse(rs.next());
        rs.close();
        assertEquals(Set.of("TB"), column(s_md.getExportedKeys(null, null, "TA"), "FKTABLE_NAME"));
        assertFalse(s_md.getImportedKeys(null, null, "XC").next());
    }

    @Test
    public void typeInfoAndTableTypes() throws SQLException {
        // Every type row must carry a name, and INTEGER and VARCHAR must be among the listed
        // types.
        ResultSet rs = s_md.getTypeInfo();
        Set<Integer> types = new HashSet<Integer>();
        while (rs.next()) {
            assertNotNull(rs.getString("TYPE_NAME"));
            types.add(rs.getInt("DATA_TYPE"));
        }
        rs.close();
        assertTrue(types.contains(Types.INTEGER));
        assertTrue(types.contains(Types.VARCHAR));
        assertTrue(column(s_md.getTableTypes(), "TABLE_TYPE").contains("TABLE"));
    }
}
