/*
 * Drives the driver's prepared and callable statements against the server that StandInTest starts.
 * It covers parameter metadata, every setter form, re-execution with new values, unset and NULL
 * parameters, long data sent as streams, and function calls with an out parameter. Rows written
 * through a prepared INSERT are read back by the row helper. That helper turns each column into a
 * string, so a whole row compares as one list.
 */
package simba.jdbc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Prepared statements and callable statements.
 */
public class PreparedStatementTest extends StandInTest {

    /**
     * The JDBC type of each of table p's 13 columns, in column order: index i holds the type of
     * parameter and column i + 1. The NULL loop and the row helper's array size both depend on
     * this order.
     */
    private static final int[] _TYPES = {Types.INTEGER, Types.TINYINT, Types.SMALLINT, Types.BIGINT, Types.BOOLEAN,
        Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};

    /**
     * Formats value with the pattern as it appears in zone tz rather than the JVM's default zone.
     * The expected strings for the Calendar setters are built this way, so they follow the JVM
     * zone and tz rather than being fixed text.
     */
    private static String zoned(String szFormat, java.util.Date value, TimeZone tz) {
        SimpleDateFormat format = new SimpleDateFormat(szFormat);
        format.setTimeZone(tz);
        return format.format(value);
    }

    /**
     * Binds id to the single placeholder, asserts that exactly one row matches, and returns that
     * row's 13 columns as strings.
     */
    private static String[] row(PreparedStatement query, int id) throws SQLException {
        query.setInt(1, id);
        ResultSet rs = query.executeQuery();
        assertTrue(rs.next());
        String[] asz = new String[_TYPES.length];
        for (int i = 0; i < asz.length; i++) {
            asz[i] = rs.getString(i + 1);
        }
        // Index 9 is column 10, the VARBINARY. It becomes Arrays.toString of its bytes (for
        // example "[1, 2, 3]") so expected lists can spell the bytes out, and it stays null for
        // SQL NULL.
        asz[9] = (rs.getBytes(10) == null) ? null : Arrays.toString(rs.getBytes(10));
        assertFalse(rs.next());
        return asz;
    }

    /**
     * Inserts three rows through one prepared INSERT. Id 1 uses the typed setters. Id 2 uses
     * setObject and the Calendar setters. Id 3 has every parameter but the id NULL, except vc,
     * which is empty. A prepared SELECT then reads all three rows back.
     */
    @Test
    public void setsParametersAndExecutesAgain() throws Exception {
        try (Connection conn = connect("prep"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE p(id INT, ti TINYINT, si SMALLINT, bi BIGINT, bt BOOLEAN, r REAL, "
                + "d DOUBLE, dc DECIMAL(10,2), vc VARCHAR(20) NOT NULL, vb VARBINARY(10), dt DATE, tm TIME, ts TIMESTAMP(9))");
            PreparedStatement ins = conn.prepareStatement("INSERT INTO p VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Parameter metadata follows the INSERT's target columns in order. Parameter 9 is vc
            // VARCHAR(20) and 8 is dc DECIMAL(10,2), so their precisions are 20 and 10.
            SimbaParameterMetaData pmd = ((SimbaPreparedStatement) ins).getParameterMetaData_2();
            assertEquals(13, pmd.getParameterCount());
            assertEquals(Types.INTEGER, pmd.getParameterType(1));
            assertEquals(Types.TIMESTAMP, pmd.getParameterType(13));
            assertEquals("VARCHAR", pmd.getParameterTypeName(9));
            assertEquals("DECIMAL", pmd.getParameterTypeName(8));
            assertEquals(20, pmd.getPrecision(9));
            assertEquals(10, pmd.getPrecision(8));
            assertEquals(ParameterMetaData.parameterNullableUnknown, pmd.isNullable(9)); // as H2 describes it

            // The first run binds each of the 13 parameters with the setter matching its column
            // type.
            ins.setInt(1, 1);
            ins.setByte(2, (byte) 12);
            ins.setShort(3, (short) -1234);
            ins.setLong(4, 1234567890123L);
            ins.setBoolean(5, true);
            ins.setFloat(6, 1.5f);
            ins.setDouble(7, -2.25);
            ins.setBigDecimal(8, new BigDecimal("-12345678.91"));
            ins.setString(9, "hello");
            ins.setBytes(10, new byte[] {1, 2, 3});
            ins.setDate(11, Date.valueOf("2024-02-29"));
            ins.setTime(12, Time.valueOf("13:45:56"));
            ins.setTimestamp(13, Timestamp.valueOf("2024-02-29 13:45:56.123456789"));
            assertEquals(1, ins.executeUpdate());

            // again with new values: setObject with and without a target type, the Calendar forms
            TimeZone tz = TimeZone.getTimeZone("Pacific/Chatham");
            Calendar cal = Calendar.getInstance(tz);
            Date dt = Date.valueOf("2024-03-01");
            Time tm = Time.valueOf("23:30:00");
            Timestamp ts = Timestamp.valueOf("2024-03-01 23:30:00.5");
            // Only parameters 1 to 5, 8, 9 and 11 to 13 are rebound. Parameters 6, 7 and 10 keep
            // their first-run values, and row 2's expected list relies on this ("1.5", "-2.25",
            // "[1, 2, 3]").
            ins.setObject(1, Integer.valueOf(2));
            // A String with a target type is converted by the driver: "7" becomes TINYINT 7, and
            // "false" as BIT goes into the BOOLEAN column and reads back as "0".
            ins.setObject(2, "7", Types.TINYINT);
            ins.setObject(3, Short.valueOf((short) 8), Types.SMALLINT);
            ins.setObject(4, "9", Types.BIGINT);
            ins.setObject(5, "false", Types.BIT);
            ins.setObject(8, "3.25", Types.DECIMAL);
            ins.setObject(9, "obj");
            // With cal in the Pacific/Chatham zone, the date, time and timestamp are taken in that
            // zone. The .5 second fraction of ts isn't in zoned's pattern, so the expected
            // timestamp appends ".5".
            ins.setDate(11, dt, cal);
            ins.setTime(12, tm, cal);
            ins.setTimestamp(13, ts, cal);
            assertEquals(1, ins.executeUpdate());

            // after clearParameters every parameter is unset; then NULLs of every type, and ""
            ins.clearParameters();
            // With every parameter unset, the execute must throw an SQLException with SQLSTATE
            // 07001.
            try {
                ins.executeUpdate();
                fail("executed with unset parameters");
            } catch (SQLException e) {
                assertEquals("07001", e.getSQLState());
            }
            ins.setInt(1, 3);
            // The loop starts at 2 because parameter 1 carries the id. _TYPES[i - 1] gives
            // parameter i its own column's type, so the NULL path of every listed type runs once.
            for (int i = 2; i <= _TYPES.length; i++) {
                ins.setNull(i, _TYPES[i - 1]);
            }
            // vc is NOT NULL, so the loop's NULL is replaced by an empty string. Row 3 then reads
            // back with vc equal to "", which is checked through asz[8].
            ins.setString(9, "");
            assertEquals(1, ins.executeUpdate());
            ins.setString(9, null);
            try {
                ins.executeUpdate();
                fail("NULL into a NOT NULL column");
            } catch (SQLException e) { // the NULL string reached H2 as NULL, not as ""
            }
            // There are 13 placeholders, so index 14 is one past the last. The driver must reject
            // it at set time with SQLSTATE S1093.
            try {
                ins.setInt(14, 1);
                fail("index past the last parameter");
            } catch (SQLException e) {
                assertEquals("S1093", e.getSQLState());
            }

            // getMetaData is called before the query has ever executed, so the driver has to
            // describe the result from the prepare alone. The unquoted column name vc comes back
            // as "VC".
            PreparedStatement query = conn.prepareStatement("SELECT id, ti, si, bi, bt, r, d, dc, vc, vb, dt, tm, ts "
                + "FROM p WHERE id = ?");
            ResultSetMetaData md = query.getMetaData();
            assertEquals(13, md.getColumnCount());
            assertEquals("VC", md.getColumnName(9));
            // Row 1: the BOOLEAN TRUE reads as "1", the DECIMAL keeps its exact text
            // "-12345678.91", and the TIMESTAMP(9) keeps all nine fraction digits.
            assertEquals(Arrays.asList("1", "12", "-1234", "1234567890123", "1", "1.5", "-2.25", "-12345678.91", "hello",
                "[1, 2, 3]", "2024-02-29", "13:45:56", "2024-02-29 13:45:56.123456789"), Arrays.asList(row(query, 1)));
            assertEquals(Arrays.asList("2", "7", "8", "9", "0", "1.5", "-2.25", "3.25", "obj", "[1, 2, 3]",
                zoned("yyyy-MM-dd", dt, tz), zoned("HH:mm:ss", tm, tz), zoned("yyyy-MM-dd HH:mm:ss", ts, tz) + ".5"),
                Arrays.asList(row(query, 2)));
            // Row 3 is NULL everywhere but id and vc. asz[8] is checked for "" and then set to
            // null, so the whole row compares against a list of nulls.
            String[] asz = row(query, 3);
            assertEquals("", asz[8]);
            asz[8] = null;
            assertEquals(Arrays.asList("3", null, null, null, null, null, null, null, null, null, null, null, null),
                Arrays.asList(asz));
        }
    }

    /**
     * abText repeats 'a' to 'z', which is plain ASCII, so it decodes the same as ASCII or UTF-8.
     * abBin takes the low byte of i * 7; for example, i = 37 gives 259, which becomes byte 3. Each
     * array is 100 KB.
     */
    @Test
    public void streamsLongData() throws Exception {
        byte[] abText = new byte[100 * 1024];
        byte[] abBin = new byte[100 * 1024];
        for (int i = 0; i < abText.length; i++) {
            abText[i] = (byte) ('a' + i % 26);
            abBin[i] = (byte) (i * 7);
        }
        try (Connection conn = connect("lobs"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE lob(id INT, c CLOB, b BLOB)");
            PreparedStatement ins = conn.prepareStatement("INSERT INTO lob VALUES(?, ?, ?)");
            ins.setInt(1, 1);
            // Row 1 sends the text by setAsciiStream and the bytes by setBinaryStream, each with
            // the exact stream length.
            ins.setAsciiStream(2, new ByteArrayInputStream(abText), abText.length);
            ins.setBinaryStream(3, new ByteArrayInputStream(abBin), abBin.length);
            assertEquals(1, ins.executeUpdate());
            ins.setInt(1, 2);
            // Row 2 sends the same ASCII bytes as a Unicode stream. Parameter 3 is still bound to
            // the consumed binary stream, so it is reset to a NULL BLOB.
            ins.setUnicodeStream(2, new ByteArrayInputStream(abText), abText.length);
            ins.setNull(3, Types.BLOB);
            assertEquals(1, ins.executeUpdate());
            ResultSet rs = stmt.executeQuery("SELECT c, b FROM lob ORDER BY id");
            for (int i = 0; i < 2; i++) {
                assertTrue(rs.next());
                // Both CLOBs must equal the ASCII text, so the ASCII and Unicode streams have to
                // yield the same string. The BLOB is abBin in row 1 and null in row 2.
                assertEquals(new String(abText, "US-ASCII"), rs.getString(1));
                assertArrayEquals(i == 0 ? abBin : null, rs.getBytes(2));
            }
            assertFalse(rs.next());
        }
        // in another encoding a Unicode stream is read whole, though it comes in two reads
        Properties props = login();
        // Adds the Encoding property to the login properties for this second connection only.
        props.put("Encoding", "ISO-8859-1");
        try (Connection conn = DriverManager.getConnection(url("latin1"), props); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE u(c CLOB)");
            byte[] ab = "caf\u00e9 cr\u00e8me".getBytes("UTF8");
            PreparedStatement ins = conn.prepareStatement("INSERT INTO u VALUES(?)");
            // "café crème" is 12 bytes in UTF-8, split into the first 3 and the remaining 9. A
            // read from a SequenceInputStream never spans both streams, so the driver first gets a
            // short read and must keep reading until all 12 bytes arrive. The text must then read
            // back intact on an ISO-8859-1 connection.
            ins.setUnicodeStream(1, new SequenceInputStream(new ByteArrayInputStream(ab, 0, 3),
                new ByteArrayInputStream(ab, 3, ab.length - 3)), ab.length);
            assertEquals(1, ins.executeUpdate());
            ResultSet rs = stmt.executeQuery("SELECT c FROM u");
            assertTrue(rs.next());
            assertEquals("caf\u00e9 cr\u00e8me", rs.getString(1));
        }
    }

    /**
     * Calls functions with the JDBC escape {? = call F(?)}: parameter 1 is the registered return
     * value and parameter 2 the argument. wasNull reports on the most recent getter call, so each
     * check follows its get.
     */
    @Test
    public void callsFunctions() throws Exception {
        try (Connection conn = connect("call")) {
            CallableStatement cs = conn.prepareCall("{? = call ABS(?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, -5);
            cs.execute();
            assertEquals(5, cs.getInt(1));
            assertFalse(cs.wasNull());
            cs.setNull(2, Types.INTEGER);
            cs.execute();
            // ABS(NULL) is NULL, and getInt gives 0 for SQL NULL. Only wasNull separates this case
            // from a genuine 0.
            assertEquals(0, cs.getInt(1));
            assertTrue(cs.wasNull());

            cs = conn.prepareCall("{? = call UPPER(?)}");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, "abc");
            cs.execute();
            assertEquals("ABC", cs.getString(1));
            assertFalse(cs.wasNull());
            cs.setNull(2, Types.VARCHAR);
            cs.execute();
            // For a NULL VARCHAR result, getString returns null itself, and wasNull agrees.
            assertNull(cs.getString(1));
            assertTrue(cs.wasNull());
        }
    }
}
