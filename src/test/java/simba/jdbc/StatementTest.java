/*
 * Runs plain Statements through the driver against the server that StandInTest starts. It checks
 * update counts and the execute and getMoreResults protocol, every column type read both as text
 * and through typed getters, NULLs, a 5000-row result, CLOB and BLOB columns, result metadata,
 * statement options, UTF-8 text, and the SQLSTATEs and messages of misuse. _ALL_TYPES, _VALUES and
 * _STRINGS describe one table and its first row column by column. assertFails and its two wrappers
 * turn a call that must throw into an assertion.
 */
package simba.jdbc;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/**
 * Statements and their results.
 */
public class StatementTest extends StandInTest {

    private static final String _ALL_TYPES = "CREATE TABLE alltypes(bt BOOLEAN, ti TINYINT, si SMALLINT, i INTEGER, "
        + "bi BIGINT, r REAL, d DOUBLE, d4 DECIMAL(4,0), d9 NUMERIC(9,0), d18 DECIMAL(18,0), d2 DECIMAL(10,2), "
        + "c CHAR(5), vc VARCHAR(20), b BINARY(3), vb VARBINARY(10), dt DATE, tm TIME, ts TIMESTAMP(9))";
    private static final String _VALUES = "INSERT INTO alltypes VALUES(TRUE, 12, -1234, 123456, 1234567890123, 1.5, "
        + "-2.25, 1234, 123456789, 123456789012345678, -12345678.91, 'ab', 'hello', X'010203', X'0a0b', "
        + "DATE '2024-02-29', TIME '13:45:56', TIMESTAMP '2024-02-29 13:45:56.123456789')";
    /**
     * _STRINGS[i] is the expected getString of column i + 1 for the row _VALUES inserts. CHAR(5)
     * 'ab' comes back blank-padded to five characters. The two binary columns are null here
     * because their text form is not compared; getBytes checks them instead.
     */
    private static final String[] _STRINGS = {"1", "12", "-1234", "123456", "1234567890123", "1.5", "-2.25", "1234",
        "123456789", "123456789012345678", "-12345678.91", "ab   ", "hello", null, null, "2024-02-29", "13:45:56",
        "2024-02-29 13:45:56.123456789"};

    /**
     * Checks update counts: 0 for CREATE, 3 for the three-row INSERT, 2 for the UPDATE of ids 2
     * and 3, and 1 for the DELETE. Id 2 is renamed twice, to 'z' and then 'y', which is why it
     * reads back as "y".
     */
    @Test
    public void runsUpdatesAndQueries() throws Exception {
        try (Connection conn = connect("stmt"); Statement stmt = conn.createStatement()) {
            assertEquals(0, stmt.executeUpdate("CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR(10))"));
            assertEquals(3, stmt.executeUpdate("INSERT INTO t VALUES(1, 'a'), (2, 'b'), (3, 'c')"));
            assertEquals(2, stmt.executeUpdate("UPDATE t SET name = 'z' WHERE id > 1"));
            assertEquals(1, stmt.executeUpdate("DELETE FROM t WHERE id = 3"));
            // execute returns false for an update, and its count is then available once. After
            // getMoreResults returns false, the update count of -1 signals that no results remain.
            assertFalse(stmt.execute("UPDATE t SET name = 'y' WHERE id = 2"));
            assertEquals(1, stmt.getUpdateCount());
            assertFalse(stmt.getMoreResults());
            assertEquals(-1, stmt.getUpdateCount());
            assertTrue(stmt.execute("SELECT id, name FROM t ORDER BY id"));
            assertEquals(-1, stmt.getUpdateCount());
            ResultSet rs = stmt.getResultSet();
            assertTrue(rs.next());
            // Columns are found by label in either case: "ID" and "name" both match.
            assertEquals(1, rs.getInt("ID"));
            assertEquals("a", rs.getString(2));
            assertTrue(rs.next());
            assertEquals("y", rs.getString("name"));
            assertFalse(rs.next());
            rs = stmt.executeQuery("SELECT COUNT(*) FROM t");
            assertTrue(rs.next());
            assertEquals(2, rs.getLong(1));
            rs = stmt.executeQuery("SELECT '12.50'");
            assertTrue(rs.next());
            // '12.50' is a character literal. getBigDecimal must keep its scale of 2, since
            // BigDecimal.equals also compares scale and 12.5 would not match.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(1));
            // Under JDBC, getMoreResults closes the current ResultSet, which is why rs is closed
            // afterwards.
            assertFalse(stmt.getMoreResults());
            assertTrue(rs.isClosed());
        }
    }

    // The same row read by array fetch, and by row fetch where a long column is added.
    @Test
    public void readsEveryTypeAndNull() throws Exception {
        // The loop runs twice: first over the 18 columns alone, then with a NULL CLOB appended as
        // column 19; columns 1 to 18 are checked the same way each time. ORDER BY i NULLS LAST
        // places the full row first and the row with only a NULL bt second.
        try (Connection conn = connect("types"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(_ALL_TYPES);
            stmt.executeUpdate(_VALUES);
            stmt.executeUpdate("INSERT INTO alltypes(bt) VALUES(NULL)");
            for (String szLong : new String[] {"", ", CAST(NULL AS CLOB)"}) {
                ResultSet rs = stmt.executeQuery("SELECT *" + szLong + " FROM alltypes ORDER BY i NULLS LAST");
                assertTrue(rs.next());
                for (int i = 1; i <= _STRINGS.length; i++) {
                    if (_STRINGS[i - 1] != null) {
                        assertEquals("column " + i, _STRINGS[i - 1], rs.getString(i));
                    }
                    // getObject must be non-null for every column of the full row, including the
                    // two binary columns whose text is skipped.
                    assertNotNull(rs.getObject(i));
                    assertFalse(rs.wasNull());
                }
                // BOOLEAN TRUE must also read as 1.0 through getDouble.
                assertTrue(rs.getBoolean(1));
                assertEquals(1.0, rs.getDouble(1), 0);
                assertEquals(12, rs.getByte(2));
                assertEquals(-1234, rs.getShort(3));
                assertEquals(1234567890123L, rs.getLong(5));
                assertEquals(1.5f, rs.getFloat(6), 0);
                assertEquals(-2.25, rs.getDouble(7), 0);
                assertEquals(new BigDecimal("-12345678.91"), rs.getBigDecimal(11));
                assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(14));
                assertArrayEquals(new byte[] {10, 11}, rs.getBytes(15));
                assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(16));
                assertEquals(java.sql.Time.valueOf("13:45:56"), rs.getTime(17));
                // The TIMESTAMP(9) must keep its nanoseconds, 123456789, through getTimestamp.
                assertEquals(123456789, rs.getTimestamp(18).getNanos());
                assertTrue(rs.next());
                // In the second row every column is NULL: getString and getObject return null, and
                // wasNull is true after each.
                for (int i = 1; i <= _STRINGS.length; i++) {
                    assertNull(rs.getString(i));
                    assertTrue(rs.wasNull());
                    assertNull(rs.getObject(i));
                }
                // getInt on a NULL INTEGER returns 0, so wasNull is the only sign of NULL.
                assertEquals(0, rs.getInt(4));
                assertTrue(rs.wasNull());
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Inserts 5000 rows in which s has length X * 7 mod 2001, a range of 0 to 2000. For example,
     * id 1 gives 7 and id 2001 gives 14007 mod 2001 = 0. Each id and length is checked in order,
     * so a row lost, repeated or misplaced anywhere fails.
     */
    @Test
    public void readsLargeResultsOverManyFetches() throws Exception {
        try (Connection conn = connect("big"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE big(id INT, s VARCHAR(2000))");
            stmt.executeUpdate("INSERT INTO big SELECT X, REPEAT('x', MOD(X * 7, 2001)) FROM SYSTEM_RANGE(1, 5000)");
            ResultSet rs = stmt.executeQuery("SELECT id, s FROM big ORDER BY id");
            for (int i = 1; i <= 5000; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
                assertEquals(i * 7 % 2001, rs.getString(2).length());
            }
            assertFalse(rs.next());
        }
    }

    /**
     * Row 1 holds a 100000-character CLOB of 'abcdefghij' repeats and a 100000-byte BLOB of
     * '0123456789' repeats; row 2 holds NULL in both. Each long column of row 1 is read twice,
     * first whole and then as a stream, so the driver must let the current row's long data be read
     * again.
     */
    @Test
    public void readsLongColumnsByRowFetch() throws Exception {
        try (Connection conn = connect("lobs"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE lobs(id INT, c CLOB, b BLOB)");
            stmt.executeUpdate("INSERT INTO lobs VALUES(1, REPEAT('abcdefghij', 10000), "
                + "CAST(STRINGTOUTF8(REPEAT('0123456789', 10000)) AS BLOB)), (2, NULL, NULL)");
            ResultSet rs = stmt.executeQuery("SELECT id, c, b FROM lobs ORDER BY id");
            assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(2));
            assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(3));
            assertTrue(rs.next());
            assertEquals("abcdefghij".repeat(10000), rs.getString(2));
            byte[] ab = rs.getBytes(3);
            assertEquals(100000, ab.length);
            // Index 99999 is the last byte of 10000 repeats of '0123456789', so it holds '9'.
            assertEquals('9', ab[99999]);
            assertEquals(100000, readAll(rs.getAsciiStream(2)));
            assertEquals(100000, readAll(rs.getBinaryStream(3)));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            assertNull(rs.getBytes(3));
            assertFalse(rs.next());
        }
    }

    /**
     * Counts the bytes of the stream up to its end.
     */
    static int readAll(InputStream is) throws Exception {
        return is.readAllBytes().length;
    }

    /**
     * Table m has 100 rows with a NOT NULL INT, a DECIMAL(10,2) and a VARCHAR(30). The metadata
     * must report their types, precisions, the scale 2 and their nullability.
     */
    @Test
    public void describesResultsAndTakesOptions() throws Exception {
        try (Connection conn = connect("opts"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE m(id INT NOT NULL, amount DECIMAL(10,2), name VARCHAR(30))");
            stmt.executeUpdate("INSERT INTO m SELECT X, X, 'n' || X FROM SYSTEM_RANGE(1, 100)");
            ResultSetMetaData md = stmt.executeQuery("SELECT id, amount, name FROM m").getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("AMOUNT", md.getColumnName(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            // DECIMAL(10,2) may be reported with either the DECIMAL or the NUMERIC type code.
            assertTrue(md.getColumnType(2) == Types.DECIMAL || md.getColumnType(2) == Types.NUMERIC);
            assertEquals(10, md.getPrecision(2));
            assertEquals(2, md.getScale(2));
            assertEquals(30, md.getPrecision(3));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
            // With 100 rows in m, getting exactly 10 shows the setMaxRows limit was applied to the
            // query.
            stmt.setMaxRows(10);
            assertEquals(10, stmt.getMaxRows());
            ResultSet rs = stmt.executeQuery("SELECT id FROM m");
            int iRows = 0;
            while (rs.next()) {
                iRows++;
            }
            assertEquals(10, iRows);
            // Max field size, query timeout and cursor name only have to be stored and read back.
            // The cursor name is read from a ResultSet of the same statement.
            stmt.setMaxFieldSize(100);
            assertEquals(100, stmt.getMaxFieldSize());
            stmt.setQueryTimeout(5);
            assertEquals(5, stmt.getQueryTimeout());
            stmt.setCursorName("c1");
            assertEquals("c1", stmt.executeQuery("SELECT id FROM m").getCursorName());
            // cancel with nothing running must not throw, and the statement must report no
            // warnings.
            stmt.cancel();
            assertNull(stmt.getWarnings());
            stmt.clearWarnings();
        }
    }

    @Test
    public void roundTripsUtf8Text() throws Exception {
        // Only the Encoding property changes. The German and Greek text travels once as VARCHAR
        // and once cast to CLOB, so both column paths must decode it as UTF-8.
        Properties props = login();
        props.put("Encoding", "UTF8");
        try (Connection conn = DriverManager.getConnection(url("utf8"), props); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE u(s VARCHAR(20))");
            stmt.executeUpdate("INSERT INTO u VALUES('Grüße, Ελλάδα')");
            ResultSet rs = stmt.executeQuery("SELECT s, CAST(s AS CLOB) FROM u");
            assertTrue(rs.next());
            assertEquals("Grüße, Ελλάδα", rs.getString(1));
            assertEquals("Grüße, Ελλάδα", rs.getString(2));
        }
    }

    @Test
    public void reportsStatementMistakes() throws Exception {
        // stmt is created outside the try-with-resources because it is closed partway through and
        // then used again. The lambdas capture stmt and rs, which is why both are effectively
        // final.
        try (Connection conn = connect("err")) {
            Statement stmt = conn.createStatement();
            // Only the SQLSTATE class is checked: any state starting with "42" passes for the
            // misspelled SELECT.
            assertSQLState("42", () -> stmt.executeQuery("SELEC 1"));
            ResultSet rs = stmt.executeQuery("SELECT 'abc', 1");
            assertTrue(rs.next());
            // The result has two columns, so 0 and 3 both fall outside the valid range of 1 to 2.
            assertMessage("Invalid column number", () -> rs.getString(0));
            assertMessage("Invalid column number", () -> rs.getString(3));
            // Reading 'abc' as an int must fail with SQLSTATE 22003.
            assertSQLState("22003", () -> rs.getInt(1));
            assertMessage("Result of an executeUpdate was a java.sql.ResultSet", () -> stmt.executeUpdate("SELECT 1"));
            stmt.close();
            assertMessage("Statement is no longer valid", () -> stmt.executeQuery("SELECT 1"));
        }
    }

    /**
     * Like Runnable, but run may throw SQLException, so lambdas that call JDBC methods fit.
     */
    interface Call {
        void run() throws SQLException;
    }

    /**
     * Returns the SQLException that the call throws. A normal return fails with AssertionError,
     * and any unchecked exception passes through unchanged.
     */
    static SQLException assertFails(Call call) {
        try {
            call.run();
        } catch (SQLException e) {
            return e;
        }
        throw new AssertionError("no SQLException");
    }

    /**
     * Passes if the state starts with szPrefix. The actual state is the assertion message, so a
     * failure shows it.
     */
    static void assertSQLState(String szPrefix, Call call) {
        String szState = assertFails(call).getSQLState();
        assertTrue(szState, szState.startsWith(szPrefix));
    }

    /**
     * Passes if the message contains szText anywhere, and shows the full message on failure.
     */
    static void assertMessage(String szText, Call call) {
        String szMessage = assertFails(call).getMessage();
        assertTrue(szMessage, szMessage.contains(szText));
    }
}
