/*
 * Presents the rows of a data set through the JDBC ResultSet interface, so callers step forward
 * with next and read typed column values from the current row. Every index getter first goes
 * through value, which checks that the set is open, that the metadata accepts the column number
 * and that a row is current; it then hands the raw object and the column's SQL type to a DataSet
 * conversion method. Cursor state lives in two flags, m_fOnRow and m_fAfterLast, which next
 * updates and close clears. Label getters resolve the label with findColumn and delegate to the
 * index forms, while scrolling, updates and other optional features throw a "Driver Not Capable."
 * exception.
 */
package simba.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * This class implements the JDBC ResultSet object: a forward only, read only
 * cursor over the rows of a DataSet (row fetch) or an ArrayDataSet (array fetch).
 */
public class SimbaResultSet implements ResultSet {
    /**
     * Update count handed to the constructor and kept as given.
     */
    protected int m_iUpdateCount;
    /**
     * Metadata that supplies the SQL type, scale, label and name of each column; the same object
     * is returned by getMetaData and consulted on every getter call.
     */
    protected SimbaResultSetMetaData m_mdResultSet;
    /**
     * Source of the row values and of the null flag that wasNull reports; next also resets its
     * per-row cache fields before fetching, so it is shared state between this cursor and the
     * conversions.
     */
    protected DataSet m_dataSet;
    /**
     * Null until setCursorName stores a name; getCursorName returns it unchanged.
     */
    protected String m_szCursorName = null;
    /**
     * Set by close and never cleared, so a closed result set cannot be reopened; checkOpen turns
     * it into an exception.
     */
    protected boolean m_fClosed = false;
    /**
     * True only after the data set's next returned true; value refuses to read while it is false,
     * which covers both before the first next and after the end.
     */
    protected boolean m_fOnRow = false;         // positioned on a row
    /**
     * Once true, next returns false without asking the data set again, so the data set is never
     * advanced past its end a second time.
     */
    protected boolean m_fAfterLast = false;     // next() has returned false
    /**
     * Nothing in this class assigns it, so it stays null unless set from outside; getStatement
     * returns it as is.
     */
    protected Statement m_statement = null;     // keeps the statement (its finalizer closes this) alive

    /**
     * Stores the count and metadata and picks the data set: a supplied ds is used as it is,
     * otherwise a new row-fetch DataSet is built from the RPC channel, statement handle and
     * metadata.
     */
    public SimbaResultSet(int iUpdateCount, RPCInterface rpc, Properties connProps, Handle hStmt,
                          SimbaResultSetMetaData mdResultSet, boolean fArrayFetch, DataSet ds) throws SQLException {
        m_iUpdateCount = iUpdateCount;
        m_mdResultSet = mdResultSet;
        // without a data set handed in, the rows are fetched one by one (row fetch)
        m_dataSet = (ds != null) ? ds : new DataSet(rpc, hStmt, mdResultSet);
        // An encoding already set on a supplied data set takes priority over the connection
        // property; with connProps null nothing is set, and when the "Encoding" property is absent
        // getProperty gives null, which is what setEncoding then receives.
        if (m_dataSet.m_Encoding == null && connProps != null)
            m_dataSet.setEncoding(connProps.getProperty("Encoding"));
    }

    /**
     * Builds the exception thrown by every unsupported method; being made with the message-only
     * constructor, it carries a null SQL state and vendor code 0.
     */
    private static SQLException notCapable() {
        return new SQLException("Driver Not Capable.");
    }

    /**
     * Guards every read that reaches the data set; after close it throws with SQL state "S100" and
     * vendor code 2.
     */
    private void checkOpen() throws SQLException {
        if (m_fClosed)
            throw new SQLException(SimbaDriver.szDriverName + "Result set is no longer valid", "S100", 2);
    }

    // the SQL type (ODBC code) of a column; checks the column number
    private int type(int column) throws SQLException {
        // The closed check runs before the metadata lookup, so a closed set reports that it is
        // closed rather than raising a column error.
        checkOpen();
        return m_mdResultSet.getSQLType(column);
    }

    // the value of a column in the current row
    private Object value(int column) throws SQLException {
        // The type lookup runs only for its checks (open set, valid column) and its result is
        // dropped, so a bad column number fails before the row state is tested.
        type(column);
        // Before the first next, after next has returned false, and after close, no row is current
        // and this throws with state "24000".
        if (!m_fOnRow)
            throw new SQLException(SimbaDriver.szDriverName + "Invalid cursor state", "24000", 0);
        // Returns the raw stored object; callers pass it together with the column type into a
        // DataSet conversion.
        return m_dataSet.getValue(column);
    }

    /**
     * Wraps the array in an in-memory stream; a null array stays null, so a NULL column gives a
     * null stream.
     */
    private static InputStream stream(byte[] ab) {
        return (ab == null) ? null : new ByteArrayInputStream(ab);
    }

    /**
     * Encodes with the given charset; String.getBytes replaces characters the charset cannot map,
     * so with US_ASCII a character such as 'é' becomes '?'.
     */
    private static InputStream stream(String s, Charset cs) {
        return (s == null) ? null : new ByteArrayInputStream(s.getBytes(cs));
    }

    // reads a date/time value held in the default time zone as one in the Calendar's zone
    private static long shift(java.util.Date d, Calendar cal) {
        long t = d.getTime();
        return t + TimeZone.getDefault().getOffset(t) - cal.getTimeZone().getOffset(t);
    }

    /**
     * Advances the cursor one row and reports whether a row is now current; once the end has been
     * seen, later calls return false straight away.
     */
    public boolean next() throws SQLException {
        checkOpen();
        if (m_fAfterLast)
            return false;
        // Cleared before fetching so that, if the data set's next throws, no row counts as current
        // and getters fail with invalid cursor state instead of reading stale values.
        m_fOnRow = false;
        // forget the long value cached for the previous row (ArrayDataSet.next does not)
        m_dataSet.m_iRefetchCurr = -1;
        m_dataSet.m_CurrentObj = null;
        // A single false from the data set ends the cursor for good, because m_fAfterLast is set
        // from it and checked first on the next call.
        m_fOnRow = m_dataSet.next();
        m_fAfterLast = !m_fOnRow;
        return m_fOnRow;
    }

    // closes the data set only: the statement keeps its handle and reuses the metadata
    public void close() {
        // Each call closes the data set again; the flags are simply set once more, and close
        // throws nothing because its signature declares no SQLException.
        if (m_dataSet != null)
            m_dataSet.close();
        // From here on checkOpen rejects the getters, wasNull, getMetaData and findColumn, while
        // isClosed, getCursorName and the fixed property getters still answer.
        m_fClosed = true;
        m_fOnRow = false;
    }

    /**
     * Skips checkOpen so that it can be asked after close.
     */
    public boolean isClosed() throws SQLException {
        return m_fClosed;
    }

    /**
     * Reports the data set's flag, which describes the last value read; before any getter on the
     * current row it still holds whatever the data set last recorded.
     */
    public boolean wasNull() throws SQLException {
        checkOpen();
        return m_dataSet.m_fWasNull;
    }

    /**
     * Returns the same metadata object the constructor received.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return m_mdResultSet;
    }

    /**
     * Searches labels over all columns first and only then names, both ignoring case; if column 2
     * is labelled "ID" and column 1 is named "id", a search for "id" gives 2. The first match in a
     * pass wins, so duplicate labels resolve to the lowest number, and a null label skips both
     * loops and throws "S0022".
     */
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        int n = m_mdResultSet.getColumnCount();
        for (int i = 1; columnLabel != null && i <= n; i++)
            if (columnLabel.equalsIgnoreCase(m_mdResultSet.getColumnLabel(i)))
                return i;
        for (int i = 1; columnLabel != null && i <= n; i++)
            if (columnLabel.equalsIgnoreCase(m_mdResultSet.getColumnName(i)))
                return i;
        throw new SQLException(SimbaDriver.szDriverName + "Invalid column name", "S0022", 0);
    }

    /**
     * Each typed getter follows this pattern: value() is evaluated first, so the state and row
     * checks run before anything else, then type() supplies the SQL type that picks the DataSet
     * conversion.
     */
    public String getString(int columnIndex) throws SQLException {
        return m_dataSet.convertToString(value(columnIndex), type(columnIndex));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return m_dataSet.convertToBoolean(value(columnIndex), type(columnIndex));
    }

    public byte getByte(int columnIndex) throws SQLException {
        return m_dataSet.convertToByte(value(columnIndex), type(columnIndex));
    }

    public short getShort(int columnIndex) throws SQLException {
        return m_dataSet.convertToShort(value(columnIndex), type(columnIndex));
    }

    public int getInt(int columnIndex) throws SQLException {
        return m_dataSet.convertToInt(value(columnIndex), type(columnIndex));
    }

    public long getLong(int columnIndex) throws SQLException {
        return m_dataSet.convertToLong(value(columnIndex), type(columnIndex));
    }

    public float getFloat(int columnIndex) throws SQLException {
        return m_dataSet.convertToFloat(value(columnIndex), type(columnIndex));
    }

    public double getDouble(int columnIndex) throws SQLException {
        return m_dataSet.convertToDouble(value(columnIndex), type(columnIndex));
    }

    /**
     * The scale comes from the column metadata, unlike the deprecated form below, which takes it
     * from the caller.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return m_dataSet.convertToBigDecimal(value(columnIndex), type(columnIndex), m_mdResultSet.getScale(columnIndex));
    }

    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The caller's scale is passed to the conversion and then enforced with HALF_UP rounding:
        // 2.345 at scale 2 gives 2.35, and 2 at scale 2 gives 2.00; a NULL column stays null.
        BigDecimal bd = m_dataSet.convertToBigDecimal(value(columnIndex), type(columnIndex), scale);
        return (bd == null) ? null : bd.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Performs no conversion: the stored object is returned directly once the column type is
     * accepted as convertible to BINARY.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object obj = value(columnIndex);
        // The check runs after value(), so closed-set, column and row errors take precedence over
        // a type refusal with state "07006".
        if (!m_dataSet.canConvert(type(columnIndex), DataSet.BINARY))
            throw new SQLException(SimbaDriver.szDriverName + "The data value cannot be converted to the type specified", "07006", 2);
        // No DataSet conversion runs on this path, so the null flag for wasNull is set here from
        // the stored object.
        m_dataSet.m_fWasNull = (obj == null);
        return (byte[]) obj;
    }

    /**
     * Date, time and timestamp conversion is left wholly to DataSet; the Calendar forms below
     * start from these results.
     */
    public Date getDate(int columnIndex) throws SQLException {
        return m_dataSet.convertToDate(value(columnIndex), type(columnIndex));
    }

    public Time getTime(int columnIndex) throws SQLException {
        return m_dataSet.convertToTime(value(columnIndex), type(columnIndex));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return m_dataSet.convertToTimestamp(value(columnIndex), type(columnIndex));
    }

    /**
     * With no Calendar, or a NULL column, the getDate result is returned unchanged; otherwise
     * shift keeps its wall-clock reading and places it in the calendar's zone.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Date d = getDate(columnIndex);
        return (d == null || cal == null) ? d : new Date(shift(d, cal));
    }

    /**
     * Same handling as the Calendar form of getDate, applied to a time value.
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time t = getTime(columnIndex);
        return (t == null || cal == null) ? t : new Time(shift(t, cal));
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(columnIndex);
        if (ts == null || cal == null)
            return ts;
        // new Timestamp(long) keeps only millisecond precision in its nanos, so the original nanos
        // are copied back; 12:00:00.123456789 would otherwise come out as 12:00:00.123.
        Timestamp tsShifted = new Timestamp(shift(ts, cal));
        tsShifted.setNanos(ts.getNanos());
        return tsShifted;
    }

    // the stored object; long character data as a String, long binary data as a byte[]
    public Object getObject(int columnIndex) throws SQLException {
        Object obj = value(columnIndex);
        // Only LONGVARCHAR columns go through a conversion, to String; every other type, long
        // binary included, is returned as the stored object.
        if (type(columnIndex) == Types.LONGVARCHAR)
            return m_dataSet.convertToString(obj, Types.LONGVARCHAR);
        // The null flag is set here because the non-LONGVARCHAR path calls no conversion that
        // could record it.
        m_dataSet.m_fWasNull = (obj == null);
        return obj;
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // The whole value is read into a String before the stream is built, so the full value sits
        // in memory at once.
        return stream(getString(columnIndex), StandardCharsets.US_ASCII);
    }

    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // UTF-16BE gives two bytes per character, high byte first, so "AB" becomes 00 41 00 42.
        return stream(getString(columnIndex), StandardCharsets.UTF_16BE);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Goes through getBytes, so the same BINARY convertibility check applies and a NULL column
        // gives null.
        return stream(getBytes(columnIndex));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // A NULL column gives a null reader rather than an empty one.
        String s = getString(columnIndex);
        return (s == null) ? null : new StringReader(s);
    }

    /**
     * Each label form runs the two-pass findColumn search on every call, so a loop over many rows
     * repeats it; calling findColumn once and using the index forms avoids that.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Deprecated public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    @Deprecated public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    /**
     * Does not check whether the set is closed; it returns whatever setCursorName last stored.
     */
    public String getCursorName() throws SQLException {
        return m_szCursorName;
    }

    /**
     * Not part of the ResultSet interface; it only records the name for getCursorName.
     */
    public void setCursorName(String szName) {
        m_szCursorName = szName;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public int getFetchDirection() throws SQLException {
        // Fixed to match the forward-only cursor; changing the direction is refused by
        // setFetchDirection below.
        return ResultSet.FETCH_FORWARD;
    }

    public int getFetchSize() throws SQLException {
        // Always 0, meaning no fetch size hint; setFetchSize below throws, so the value cannot
        // change.
        return 0;
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        // A fixed value, not read from the statement or the connection.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public Statement getStatement() throws SQLException {
        // Returns the field as it stands, null unless it was assigned from outside this class.
        return m_statement;
    }

    // not supported: scrolling, updates, SQL3 types, type maps, wrappers
    public boolean absolute(int row) throws SQLException { throw notCapable(); }
    public void afterLast() throws SQLException { throw notCapable(); }
    public void beforeFirst() throws SQLException { throw notCapable(); }
    public void cancelRowUpdates() throws SQLException { throw notCapable(); }
    public void deleteRow() throws SQLException { throw notCapable(); }
    public boolean first() throws SQLException { throw notCapable(); }
    public Array getArray(int columnIndex) throws SQLException { throw notCapable(); }
    public Array getArray(String columnLabel) throws SQLException { throw notCapable(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw notCapable(); }
    public Blob getBlob(String columnLabel) throws SQLException { throw notCapable(); }
    public Clob getClob(int columnIndex) throws SQLException { throw notCapable(); }
    public Clob getClob(String columnLabel) throws SQLException { throw notCapable(); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw notCapable(); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw notCapable(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw notCapable(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw notCapable(); }
    /**
     * The N-prefixed getters throw; getString and getCharacterStream are the routes for reading
     * text.
     */
    public String getNString(int columnIndex) throws SQLException { throw notCapable(); }
    public String getNString(String columnLabel) throws SQLException { throw notCapable(); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw notCapable(); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw notCapable(); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw notCapable(); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw notCapable(); }
    public Ref getRef(int columnIndex) throws SQLException { throw notCapable(); }
    public Ref getRef(String columnLabel) throws SQLException { throw notCapable(); }
    /**
     * getRow is refused as well, so callers must count next() calls themselves to know the row
     * number.
     */
    public int getRow() throws SQLException { throw notCapable(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw notCapable(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw notCapable(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw notCapable(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw notCapable(); }
    public URL getURL(int columnIndex) throws SQLException { throw notCapable(); }
    public URL getURL(String columnLabel) throws SQLException { throw notCapable(); }
    public void insertRow() throws SQLException { throw notCapable(); }
    /**
     * The position queries all throw, even though next keeps its own record of whether the end has
     * been passed.
     */
    public boolean isAfterLast() throws SQLException { throw notCapable(); }
    public boolean isBeforeFirst() throws SQLException { throw notCapable(); }
    public boolean isFirst() throws SQLException { throw notCapable(); }
    public boolean isLast() throws SQLException { throw notCapable(); }
    public boolean last() throws SQLException { throw notCapable(); }
    public void moveToCurrentRow() throws SQLException { throw notCapable(); }
    public void moveToInsertRow() throws SQLException { throw notCapable(); }
    public boolean previous() throws SQLException { throw notCapable(); }
    public void refreshRow() throws SQLException { throw notCapable(); }
    public boolean relative(int rows) throws SQLException { throw notCapable(); }
    public boolean rowDeleted() throws SQLException { throw notCapable(); }
    public boolean rowInserted() throws SQLException { throw notCapable(); }
    public boolean rowUpdated() throws SQLException { throw notCapable(); }
    /**
     * Both setters throw even when given the values that the getters above already report.
     */
    public void setFetchDirection(int direction) throws SQLException { throw notCapable(); }
    public void setFetchSize(int rows) throws SQLException { throw notCapable(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw notCapable(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notCapable(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notCapable(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw notCapable(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notCapable(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notCapable(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notCapable(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notCapable(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw notCapable(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw notCapable(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw notCapable(); }
    /**
     * Every update method throws, in line with the read-only concurrency reported by
     * getConcurrency.
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notCapable(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notCapable(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notCapable(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notCapable(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notCapable(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notCapable(); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw notCapable(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw notCapable(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw notCapable(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw notCapable(); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw notCapable(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw notCapable(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw notCapable(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw notCapable(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw notCapable(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notCapable(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notCapable(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw notCapable(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw notCapable(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw notCapable(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw notCapable(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notCapable(); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw notCapable(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw notCapable(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw notCapable(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw notCapable(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw notCapable(); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw notCapable(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw notCapable(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw notCapable(); }
    public void updateNull(int columnIndex) throws SQLException { throw notCapable(); }
    public void updateNull(String columnLabel) throws SQLException { throw notCapable(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notCapable(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw notCapable(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notCapable(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw notCapable(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw notCapable(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw notCapable(); }
    public void updateRow() throws SQLException { throw notCapable(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notCapable(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notCapable(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw notCapable(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw notCapable(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notCapable(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notCapable(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw notCapable(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw notCapable(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw notCapable(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw notCapable(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notCapable(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notCapable(); }
    /**
     * unwrap and isWrapperFor also throw, so code that asks isWrapperFor before unwrapping gets an
     * exception rather than false.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notCapable(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notCapable(); }
}
