/*
 * Adds output-parameter handling, by index, to the prepared statement. Before execute,
 * registerOutParameter marks a parameter as output or input/output in the shared ParameterSet.
 * After execute, each getter reads the value the server returned, converts it to the requested
 * Java type and records whether it was SQL NULL for wasNull. Character output held as bytes is
 * decoded with the connection's Encoding property, binary output stays as bytes, and numbers and
 * date/time values are parsed from text when they did not arrive as the Java type. Every by-name
 * method, and every getter for an unsupported JDBC type, throws.
 */
package simba.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A prepared statement with output parameters. The output values come back at execute
 * through PackBuffer.getParameterSet into ParameterSet.setParameter.
 */
public class SimbaCallableStatement extends SimbaPreparedStatement implements CallableStatement {

    /**
     * getOutput sets this on every read, so wasNull answers for the latest get call of any kind,
     * including the internal reads made by getObject.
     */
    private boolean m_fWasNull = false;

    protected SimbaCallableStatement(Handle h, RPCInterface r, Properties conn, StmtOptions o,
                                     ParameterDescSet pds, int iParamLength, SimbaResultSetMetaData mdRS)
                                     throws SQLException
    {
        super(h, r, conn, o, pds, iParamLength, mdRS);
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // Example: with parameter 2 unset, registerOutParameter(2, Types.DATE) makes it
        // output-only (4) with the ODBC data type JavaTypeToODBC gives. If a setter ran first, the
        // parameter becomes input/output (2) and keeps the input's type. A setter called after
        // registration also turns 4 into 2 through setInParameter, so either order gives
        // input/output.
        checkParameter(parameterIndex);
        int i = parameterIndex - 1;
        // m_afSet is true for any set value, SQL NULL included, so a parameter set to NULL also
        // becomes input/output.
        if (m_parameterSet.m_afSet[i]) {
            m_parameterSet.m_aiSQLParameterType[i] = 2; // input/output: the input's type is sent
        } else {
            m_parameterSet.m_aiSQLParameterType[i] = 4;
            m_parameterSet.m_aiDataTypes[i] = SQLDefines.JavaTypeToODBC(sqlType);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
        // The scale is stored after the two-argument call, so it holds in both the output-only and
        // the input/output case.
        m_parameterSet.m_aiScales[parameterIndex - 1] = scale;
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName plays no part; the call acts like the two-argument form.
        registerOutParameter(parameterIndex, sqlType);
    }

    public boolean wasNull() throws SQLException {
        // Reflects only the last output value read; before any read it is false.
        return m_fWasNull;
    }

    /** The output value of a parameter; character data comes as a String. */
    private Object getOutput(int parameterIndex) throws SQLException {
        checkStatement();
        checkParameter(parameterIndex);
        // ParameterSet.setParameter fills m_aOutObjects from the execute reply; an index the reply
        // never filled stays null and reads as SQL NULL.
        Object o = m_parameterSet.m_aOutObjects[parameterIndex - 1];
        m_fWasNull = (o == null);
        // The type comes from the reply, not from registerOutParameter, so decoding follows what
        // the server sent.
        switch (m_parameterSet.m_aiOutSQLTypes[parameterIndex - 1]) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return o;
        }
        // Any non-binary output held as a byte[] becomes a String here, so the getters below meet
        // a byte[] only for the three binary types.
        return (o instanceof byte[]) ? decode((byte[]) o) : o;
    }

    /** Character data in the connection's encoding (as DataSet reads it). */
    private String decode(byte[] ab) throws SQLException {
        // With no Encoding property the platform default charset is used; an unsupported name
        // makes the String constructor throw, which is reported as SQLState 08S01.
        String szEncoding = m_connProps.getProperty("Encoding");
        try {
            return (szEncoding != null) ? new String(ab, szEncoding) : new String(ab);
        } catch (Exception e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 1);
        }
    }

    private SQLException conversionError() {
        // Every failed conversion in the getters reports SQLState 07006 through this one builder.
        return new SQLException(SimbaDriver.szDriverName + "The data value cannot be converted to the type specified", "07006", 2);
    }

    /** The output value as a number; null for SQL NULL. */
    private Number getNumber(int parameterIndex) throws SQLException {
        // getOutput has already decoded character bytes, so text such as ' 12.50 ' is trimmed and
        // parsed into BigDecimal 12.50; a value that arrived as a Number is returned unchanged.
        Object o = getOutput(parameterIndex);
        if (o == null || o instanceof Number) {
            return (Number) o;
        }
        try {
            // A binary output's byte[] has no numeric text form, so it ends in the conversion
            // error.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw conversionError();
        }
    }

    public String getString(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        // Only binary output reaches here as a byte[]; it is decoded as text in the connection's
        // encoding rather than rejected.
        if (o instanceof byte[]) {
            return decode((byte[]) o);
        }
        return (o == null) ? null : o.toString();
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        // Only the words true and false, in any case and with surrounding blanks ignored, are read
        // as text. Any other string must parse as a number, so '1' is true, '0' is false and 'yes'
        // is a conversion error.
        if (o instanceof String && (((String) o).trim().equalsIgnoreCase("true")
                || ((String) o).trim().equalsIgnoreCase("false"))) {
            return ((String) o).trim().equalsIgnoreCase("true");
        }
        // This second read repeats getOutput for the same parameter, so m_fWasNull keeps the value
        // the first read set; SQL NULL gives false.
        Number n = getNumber(parameterIndex);
        return n != null && n.doubleValue() != 0;
    }

    public byte getByte(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        // SQL NULL reads as 0, with wasNull true. Narrowing follows Number.byteValue, so an output
        // of 300 gives 44.
        return (n == null) ? 0 : n.byteValue();
    }

    public short getShort(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        return (n == null) ? 0 : n.shortValue();
    }

    public int getInt(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        // intValue drops any fraction: 12.9 gives 12 and -12.9 gives -12.
        return (n == null) ? 0 : n.intValue();
    }

    public long getLong(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        // A value beyond the long range keeps only its low-order 64 bits, as BigDecimal.longValue
        // gives them.
        return (n == null) ? 0 : n.longValue();
    }

    public float getFloat(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        return (n == null) ? 0 : n.floatValue();
    }

    public double getDouble(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        return (n == null) ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        Number n = getNumber(parameterIndex);
        // BigDecimal output, including text that getNumber parsed, is returned as is and keeps its
        // scale.
        if (n == null || n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        // A Double goes through BigDecimal.valueOf, which uses its shortest decimal string, so 0.1
        // gives 0.1 and not the long binary expansion; whole-number types go through longValue.
        return (n instanceof Double) ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
    }

    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        BigDecimal bd = getBigDecimal(parameterIndex);
        // HALF_UP rounding: 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34. A larger scale pads
        // with zeros, so 2.3 at scale 3 gives 2.300.
        return (bd == null) ? null : bd.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        // By this point only binary output is a byte[], so reading character or numeric output as
        // bytes gives the conversion error.
        if (o == null || o instanceof byte[]) {
            return (byte[]) o;
        }
        throw conversionError();
    }

    public Date getDate(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        try {
            if (o == null || o instanceof Date) {
                return (Date) o;
            }
            // A Timestamp or other java.util.Date keeps its full millisecond value, time of day
            // included, inside the Date.
            if (o instanceof java.util.Date) {
                return new Date(((java.util.Date) o).getTime());
            }
            String sz = o.toString().trim();
            // Text longer than the 10 characters of yyyy-mm-dd is read as a full timestamp whose
            // milliseconds become the Date. Malformed text throws IllegalArgumentException, which
            // is reported as the conversion error.
            return (sz.length() > 10) ? new Date(Timestamp.valueOf(sz).getTime()) : Date.valueOf(sz);
        } catch (IllegalArgumentException e) {
            throw conversionError();
        }
    }

    public Time getTime(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        try {
            if (o == null || o instanceof Time) {
                return (Time) o;
            }
            if (o instanceof Timestamp) {
                // A Timestamp keeps its milliseconds, so its date part stays inside the returned
                // Time.
                return new Time(((Timestamp) o).getTime());
            }
            // Text longer than the 8 characters of hh:mm:ss is parsed as a timestamp, and text
            // containing a '-' is taken as a full date and time. Example: hh:mm:ss.fff has 12
            // characters and no '-', so it gets the prefix.
            String sz = o.toString().trim();
            // a time with fractional seconds has no date part: it is read on 1970-01-01
            return (sz.length() > 8) ? new Time(Timestamp.valueOf((sz.indexOf('-') < 0 ? "1970-01-01 " : "") + sz).getTime()) : Time.valueOf(sz);
        } catch (IllegalArgumentException e) {
            throw conversionError();
        }
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        try {
            if (o == null || o instanceof Timestamp) {
                return (Timestamp) o;
            }
            if (o instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) o).getTime());
            }
            String sz = o.toString().trim();
            // Text of 10 characters or fewer is a bare date and gives a Timestamp at midnight of
            // that date in the default time zone.
            return (sz.length() > 10) ? Timestamp.valueOf(sz) : new Timestamp(Date.valueOf(sz).getTime());
        } catch (IllegalArgumentException e) {
            throw conversionError();
        }
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        Date d = getDate(parameterIndex);
        if (d == null || cal == null) {
            return d;
        }
        // Shifts in the opposite direction to SimbaCalendar.getDatabaseDate: the wall-clock fields
        // read in the default zone are kept and placed in the Calendar's zone. Example: with
        // default zone UTC, a Calendar in UTC+2 and a value of 12:00 UTC, the result is the
        // instant that reads 12:00 in UTC+2, which is 10:00 UTC.
        return new Date(SimbaCalendar.shiftZone(d, TimeZone.getDefault(), cal.getTimeZone()));
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        Time t = getTime(parameterIndex);
        if (t == null || cal == null) {
            return t;
        }
        return new Time(SimbaCalendar.shiftZone(t, TimeZone.getDefault(), cal.getTimeZone()));
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(parameterIndex);
        if (ts == null || cal == null) {
            return ts;
        }
        Timestamp tsCal = new Timestamp(SimbaCalendar.shiftZone(ts, TimeZone.getDefault(), cal.getTimeZone()));
        // shiftZone works in milliseconds, so the nanos are copied back to keep sub-millisecond
        // precision.
        tsCal.setNanos(ts.getNanos());
        return tsCal;
    }

    public Object getObject(int parameterIndex) throws SQLException {
        Object o = getOutput(parameterIndex);
        // SQL NULL returns null here, not the 0 or false the typed getters would give.
        if (o == null) {
            return null;
        }
        // The server's type picks the Java class: DECIMAL and NUMERIC give BigDecimal, BIGINT
        // gives Long, BIT gives Boolean, and the three date/time codes give Date, Time or
        // Timestamp. Any other type returns the stored object, such as a decoded String or the raw
        // bytes of binary output.
        switch (m_parameterSet.m_aiOutSQLTypes[parameterIndex - 1]) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Each branch reads the output again through its getter, which repeats the
                // conversion and sets m_fWasNull to the same value.
                return getBigDecimal(parameterIndex);
            case Types.BIGINT:
                return Long.valueOf(getLong(parameterIndex));
            case Types.BIT:
                return Boolean.valueOf(getBoolean(parameterIndex));
            case 9:  // SQL_DATE
                return getDate(parameterIndex);
            case 10: // SQL_TIME
                return getTime(parameterIndex);
            case 11: // SQL_TIMESTAMP
                return getTimestamp(parameterIndex);
        }
        return o;
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        // Type maps and target-class conversion are not offered; the exception carries no
        // SQLState.
        throw new SQLException("Driver Not Capable.");
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        // Ref, Blob, Clob, Array, URL, RowId, NClob, SQLXML, national-character and
        // character-stream outputs all throw the same exception, so such output is read through
        // getBytes, getString or getObject instead.
        throw new SQLException("Driver Not Capable.");
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Array getArray(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public URL getURL(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public String getNString(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    /* Named parameters are not supported. */

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // Every method that takes a parameterName throws without using its arguments, so
        // parameters can only be addressed by index.
        throw new SQLException("Driver Not Capable.");
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setURL(String parameterName, URL val) throws SQLException {
        // The by-name setters inherited from CallableStatement all end here too, whatever the
        // value type.
        throw new SQLException("Driver Not Capable.");
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setInt(String parameterName, int x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setLong(String parameterName, long x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNString(String parameterName, String value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public String getString(String parameterName) throws SQLException {
        // The by-name getters mirror the index forms above but throw instead, and they leave
        // m_fWasNull unchanged.
        throw new SQLException("Driver Not Capable.");
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public byte getByte(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public short getShort(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public int getInt(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public long getLong(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public float getFloat(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public double getDouble(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Date getDate(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Time getTime(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Object getObject(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Array getArray(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public URL getURL(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public String getNString(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        // Last of the by-name getters; like the index form of getCharacterStream, it throws.
        throw new SQLException("Driver Not Capable.");
    }
}
