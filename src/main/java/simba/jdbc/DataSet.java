/*
 * Holds one fetched batch of result rows for a statement and serves column values from the current
 * row, converting each to the Java type a caller asks for. next() walks an index through the batch
 * in m_aaObjects, asks the RPC layer for another batch when the current one is used up and
 * m_fMoreData is set, and closes everything once no rows remain. setData decodes columns one after
 * another from the protocol buffer reached through m_RPC, storing them in row 0. Long character
 * and binary columns are only placeholders in the batch; getValue pulls them through a stream on
 * demand and caches one per row. The convertTo methods check canConvert first and then record in
 * m_fWasNull whether the value was SQL NULL.
 */
package simba.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

/**
 * This class implements the mechanism for retriving row sets from
 * the server, and storing the current row set.  Conversion routines are
 * provided, along with the capability to retrive long data are provided.
 */
class DataSet {
    // this is where all the row data lives
    protected Object[][] m_aaObjects = null;

    // Set when the server has more rows to fetch
    protected boolean m_fMoreData = false;

    // This is used to indicate when the last value returned was null
    protected boolean m_fWasNull = false;

    // This is the index of the current row
    protected int m_iRowIndex = -1;

    // This is always the last known RPC
    protected RPCInterface m_RPC = null;

    // This always contains the lastest response
    protected RPCResponse m_rpcResponse = null;

    // This is the handle for the current statement
    protected Handle m_hstmt = null;

    // This keeps track of the result set metadata
    protected SimbaResultSetMetaData m_resultMetaData = null;

    // This is the last stream we read
    protected InputStream m_LastStream = null;

    // Connection properties
    protected Properties m_connProps = null;

    // Encoding for turning binary data into strings; null uses the platform default
    protected String m_Encoding = null;

    // Column index and value of the long data cached for the current row
    protected int m_iRefetchCurr = -1;
    /**
     * Holds the byte[] read for column m_iRefetchCurr, so repeated getValue calls on the same long
     * column of a row reuse it; next() clears both.
     */
    protected Object m_CurrentObj;

    /**
     * Leaves the handle, RPC and metadata null, so checkStatement rejects any fetch until they are
     * set.
     */
    protected  DataSet(){}

    /**
     * Starts with no batch and a row index of -1, so the first next() triggers the first fetch.
     */
    protected DataSet(RPCInterface RPCIfc, Handle StmtHandle, SimbaResultSetMetaData tableMD) {
        m_resultMetaData = tableMD;
        m_hstmt = StmtHandle;
        m_RPC = RPCIfc;
    }

    /**
     * Drops every row reference, closes the last long-data stream and clears the handle, RPC,
     * metadata and encoding; afterwards checkStatement fails, so a later next() or long-data read
     * throws SQLException with state S100. m_iRowIndex and m_fMoreData keep their values.
     */
    protected void close() {
        if (m_aaObjects != null) {
            for (int i = 0; i < m_aaObjects.length; i++) {
                if (m_aaObjects[i] != null) {
                    for (int j = 0; j < m_aaObjects[i].length; j++)
                        m_aaObjects[i][j] = null;
                }
                m_aaObjects[i] = null;
            }
            m_aaObjects = null;
        }
        // An error while closing the stream is ignored so the remaining references are still
        // cleared.
        try {
            if (m_LastStream != null)
                m_LastStream.close();
        } catch (Exception e) {};
        m_LastStream = null;
        m_hstmt = null;
        m_RPC = null;
        m_resultMetaData = null;
        m_Encoding = null;
    }

    protected void setEncoding(String szEncoding) {
        m_Encoding = szEncoding;
    }

    /**
     * Returns the stored object for a 1-based column of the current row; long columns instead
     * return a byte[] read from the server. Only the most recently read long column is cached, and
     * reading another one closes the previous stream. A column of 0 or of column count plus one
     * gives S1002.
     */
    protected Object getValue(int columnIndex) throws SQLException {
        // The result set has been closed
        if ((m_resultMetaData == null) && (m_hstmt == null) && (m_RPC == null))
            throw new SQLException(SimbaDriver.szDriverName+"Result set is no longer valid", "S100", 2);

        //Test for column number
        if ((m_resultMetaData.getColumnCount() < columnIndex) ||
                (columnIndex < 1))
            throw new SQLException(SimbaDriver.szDriverName+"Invalid column number", "S1002", 0);

        // Long columns hold only a placeholder object in the row array, so their value has to be
        // fetched here.
        if ((m_resultMetaData.getSQLType(columnIndex) == Types.LONGVARCHAR) || (m_resultMetaData.getSQLType(columnIndex) == Types.LONGVARBINARY)) {
            // Return the cached long value if this column was already fetched
            if (m_iRefetchCurr == columnIndex && m_iRefetchCurr != -1)
                return m_CurrentObj;
            // Example: reading long column 3 twice in one row fetches once; reading column 3, then
            // 4, then 3 again fetches three times, since only one column is cached.
            m_CurrentObj = getLongDataAsBinary(getLongData(columnIndex));
            m_iRefetchCurr = columnIndex;
            return m_CurrentObj;
        }
        else
            return m_aaObjects[m_iRowIndex][columnIndex - 1];
    }


    /**
     * Opens a stream for one long column of the current row through the RPC; a stream from an
     * earlier call is closed first, so only one is open at a time and earlier streams can no
     * longer be read.
     */
    protected InputStream getLongData(int columnIndex) throws SQLException
    {
        try {
            if (m_LastStream != null)
                m_LastStream.close();
        } catch (Exception e) {};

        // Fails with S100 once the data set is closed instead of calling the RPC with a null
        // handle.
        checkStatement();
        m_LastStream = m_RPC.SQLGetLongDataSP(m_hstmt, columnIndex, m_resultMetaData.getSQLType(columnIndex));
        return m_LastStream;
    }

    /**
     * Moves to the next row, fetching a new batch when needed, and returns false when no row
     * remains; returning false also closes the data set. Example with a batch of 3 rows: the calls
     * set the index to 0, 1 and 2; the fourth call sees 2 + 1 >= 3 and either fetches the next
     * batch or closes.
     */
    protected boolean next() throws SQLException {
        // A new row makes the cached long value stale.
        m_iRefetchCurr = -1;
        m_CurrentObj = null;
        // First call: there is no batch yet, so one is fetched. This data set is handed to the
        // fetch together with the column descriptions, and rows are read from m_aaObjects
        // afterwards.
        if (m_aaObjects == null) {
            checkStatement();
            m_RPC.SQLFetchMP(m_hstmt, this, m_resultMetaData.getColumnInfoSet());
            // Reset to -1 so the increment below lands on row 0 of the new batch.
            m_iRowIndex = -1;
        }
        else if (m_iRowIndex + 1 >= m_aaObjects.length) {
            // The long-data stream belongs to the batch being left, so it is closed before moving
            // on.
            if (m_LastStream != null)
                try {
                    m_LastStream.close();
                } catch (Exception e) {}
            if (m_fMoreData) {
                checkStatement();
                // The old batch is dropped before fetching, so a fetch that yields no rows is
                // caught by the empty check below and closes the data set.
                m_aaObjects = null;
                m_RPC.SQLFetchMP(m_hstmt, this, m_resultMetaData.getColumnInfoSet());
                m_iRowIndex = -1;
            }
            else {
                close();
                return false;
            }
        }

        // A missing or zero-length batch ends the result set.
        if ((m_aaObjects == null) || (m_aaObjects.length < 1)) {
            close();
            return false;
        }

        m_iRowIndex++;
        return true;
    }

    /**
     * Guards every RPC call: the handle, the metadata and the RPC interface must all still be set.
     */
    protected void checkStatement() throws SQLException {
        if ((m_hstmt == null) ||
            (m_resultMetaData == null) ||
            (m_RPC == null))
            throw new SQLException(SimbaDriver.szDriverName+"Result set is no longer valid", "S100", 2);
    }

    /**
     * Decides whether a value of SQL type sqlType may be read as the requested kind data_type, one
     * of the constants near the end of this class. Any type can be read as STRING; numeric types
     * allow every kind except BINARY, DATE, TIME and TIMESTAMP; binary types allow only BINARY;
     * character types allow all but BINARY; any SQL type not listed allows nothing but STRING.
     */
    protected boolean canConvert(int sqlType, int data_type) {
        boolean result;

        if (data_type == STRING)
           result = true;
        else
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.BIT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                    result = (data_type != BINARY) && (data_type != DATE) && (data_type != TIME) && (data_type != TIMESTAMP);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    result = data_type == BINARY;
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    result = data_type != BINARY;
                    break;
                // legacy date, time and timestamp type codes
                case 9:
                case 11:
                    // Codes 9 and 11 accept DATE and TIMESTAMP, but not TIME or any numeric kind.
                    result = (data_type == DATE) || (data_type == TIMESTAMP);
                    break;
                // Code 10 accepts TIME and TIMESTAMP but not DATE.
                case 10:
                    result = (data_type == TIME) || (data_type == TIMESTAMP);
                    break;
                // The java.sql.Types date-time codes accept every kind, BINARY included.
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    result = true;
                    break;
          default:
                    result = false;
            }
        return result;
    }

    /**
     * Reads the stream to its end into one byte array, growing it by copying on each later read.
     * Example: 5000 bytes arriving as 4096 then 904 first adopt the full 4096-byte buffer, then
     * build a new 5000-byte array from both parts. A null stream gives null, an empty stream gives
     * an empty array, and any read error becomes SQLException 08S01.
     */
    private byte[] getLongDataAsBinary(InputStream is) throws SQLException {
        byte[] result = null;
        byte[] bBuf = new byte[4096];
        int n = 0;
        int r;
        try {
            while (null != is && (r = is.read(bBuf)) >= 0) {
                if (result != null) {
                    byte[] newResult = result;
                    result = new byte[n + r];
                    for (int i = 0; i < n; i++)
                        result[i] = newResult[i];
                    for (int x = 0; x < r; x++)
                        result[x + n] = bBuf[x];
                }
                else if (r != bBuf.length) {
                    result = new byte[r];
                    for (int i = 0; i < r; i++)
                        result[i] = bBuf[i];
                }
                else {
                    // Adopting the full buffer saves a copy; bBuf must then be replaced so the
                    // next read does not overwrite the result.
                    result = bBuf;
                    bBuf = new byte[4096];
                }
                n += r;
            }
        } catch (Exception e) {
            throw new SQLException(SimbaDriver.szDriverName+e.getMessage(), "08S01", 1);
        }
        // a zero-length value is empty, not NULL
        return (result == null && is != null) ? new byte[0] : result;
    }

    /**
     * Long and binary values are stored as byte[] and decoded with m_Encoding, or with the
     * platform default when none was set; an unknown encoding name becomes SQLException 08S01.
     * Other objects use toString.
     */
    protected String convertToString(Object obj, int sqlType) throws SQLException
    {
        // canConvert always allows STRING, so this check never throws here.
        if (!canConvert(sqlType, STRING))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        // m_fWasNull is set on every call, so it reflects only the most recent conversion.
        if (obj == null) {
            m_fWasNull = true;
            return null;
        }
        else
            m_fWasNull = false;

        if (sqlType == Types.LONGVARCHAR || sqlType == Types.LONGVARBINARY || sqlType == Types.BINARY || sqlType == Types.VARBINARY) {
            if (m_Encoding == null)
                return new String((byte[]) obj);
            try {
                return new String((byte[])obj,m_Encoding);
            } catch (Exception e) {
                throw new SQLException(SimbaDriver.szDriverName+e.getMessage(), "08S01", 1);
            }
        }

        return obj.toString();
    }

    /**
     * NUMERIC, DECIMAL, BIGINT and character values are parsed from their string form, long
     * character or binary bytes are decoded with the platform default charset and parsed, and
     * other numbers go through double. Text that is not a number, such as "abc", makes the
     * BigDecimal constructor throw NumberFormatException rather than SQLException.
     */
    protected BigDecimal convertToBigDecimal(Object obj, int sqlType, int scale) throws SQLException
    {
        if (!canConvert(sqlType, BIGDECIMAL))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return null;
        }
        else
            m_fWasNull = false;

        if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.BIGINT || sqlType == Types.CHAR || sqlType == Types.VARCHAR)
            return new BigDecimal(obj.toString());

        if (sqlType == Types.LONGVARCHAR || sqlType == Types.LONGVARBINARY)
            return new BigDecimal(new String((byte[]) obj));

        // new BigDecimal(double) keeps the exact binary value, so a REAL of 0.1 yields a long
        // expansion instead of 0.1.
        return new BigDecimal(((Number) obj).doubleValue());
    }

    /**
     * Maps 0 to false and 1 to true; any other value, such as 2 or 0.5, gives 22003, and NULL
     * gives false with m_fWasNull set. BIT values are tried as a short first and otherwise fall
     * through to the double check.
     */
    protected boolean convertToBoolean(Object obj, int sqlType) throws SQLException
    {
        if (obj == null) {
            m_fWasNull = true;
            return false;
        }
        else
            m_fWasNull = false;

        if (Types.BIT == sqlType) {
            short val = convertToShort(obj, sqlType);
            if (0 == val)
                return false;
            else if (1 == val)
                return true;
        }

        // The type check happens inside convertToDouble, so types that cannot be read as numbers
        // throw 07006 from there.
        double val = convertToDouble(obj, sqlType);
        if (val == 0)
            return false;
        else if (val == 1)
            return true;

        throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
    }

    /**
     * Narrows through convertToLong, which also sets m_fWasNull and returns 0 for NULL. Example:
     * 300 exceeds Byte.MAX_VALUE 127 and gives 22003, while 100 passes; fractions are truncated
     * first, so 3.9 becomes 3.
     */
    protected byte convertToByte(Object obj, int sqlType) throws SQLException
    {
        long val = convertToLong(obj, sqlType);

        if ((val > Byte.MAX_VALUE) ||
                (val < Byte.MIN_VALUE))
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);

        return (byte) val;
    }

    /**
     * Same range rule as convertToByte with the short limits, so 40000 gives 22003.
     */
    protected short convertToShort(Object obj, int sqlType) throws SQLException
    {
        long val = convertToLong(obj, sqlType);

        if ((val > Short.MAX_VALUE) ||
                (val < Short.MIN_VALUE))
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);

        return (short) val;
    }

    /**
     * Same rule with the int limits, so a BIGINT of 3000000000 gives 22003.
     */
    protected int convertToInt(Object obj, int sqlType) throws SQLException
    {
        long val = convertToLong(obj, sqlType);

        if ((val > Integer.MAX_VALUE) ||
                (val < Integer.MIN_VALUE))
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);

        return (int) val;
    }


    /**
     * Compares the magnitude of the double with the float limits: above Float.MAX_VALUE, or
     * nonzero but below Float.MIN_VALUE such as 1e-50, gives 22003, while zero passes. The final
     * cast rounds to the nearest float.
     */
    protected float convertToFloat(Object obj, int sqlType) throws SQLException
    {
        double val = convertToDouble(obj, sqlType);

        BigDecimal bd = new BigDecimal(val).abs();
        if ((bd.floatValue() > Float.MAX_VALUE) || (val != 0 && bd.floatValue() < Float.MIN_VALUE))
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);

        return (float) val;
    }

    /**
     * Numeric wrappers go through longValue, which truncates fractions; BIT is matched by its text
     * "0" or "1"; character types are parsed with Long.valueOf, so "12.5" or "abc" gives 22003.
     * Long character bytes are decoded with the platform default charset. NULL returns 0 with
     * m_fWasNull set.
     */
    protected long convertToLong(Object obj, int sqlType) throws SQLException
    {
        if (!canConvert(sqlType, LONG))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return 0;
        }
        else
            m_fWasNull = false;

        if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.REAL || sqlType == Types.FLOAT || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.BIGINT || sqlType == Types.DOUBLE)
            return ((Number) obj).longValue();

        if (Types.BIT == sqlType) {
            if (obj.toString().equals("0"))
                return 0;
            else if (obj.toString().equals("1"))
                return 1;
        }

        if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR) {
            String val;
            if (sqlType == Types.LONGVARCHAR)
                val = new String((byte[])obj);
            else
                val = (String) obj;
            try {
                return (Long.valueOf(val)).longValue();
            } catch (Exception e) {}
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
        }


        return 0;
    }

    /**
     * Works like convertToLong but through double: numeric and BIT wrappers use doubleValue and
     * text uses Double.valueOf, so "12.5" parses while "abc" gives 22003. NULL returns 0 with
     * m_fWasNull set.
     */
    protected double convertToDouble(Object obj, int sqlType) throws SQLException
    {
        if (!canConvert(sqlType, DOUBLE))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return 0;
        }
        else
            m_fWasNull = false;

        if (sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.REAL || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.BIGINT || sqlType == Types.TINYINT)
            return ((Number) obj).doubleValue();

        if (Types.BIT == sqlType)
            return ((Number) obj).doubleValue();

        if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR) {
            String val;
            if (sqlType == Types.LONGVARCHAR)
                val = new String((byte[])obj);
            else
                val = (String) obj;

            try {
                return (Double.valueOf(val)).doubleValue();
            } catch (Exception e) {}
            throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
        }
        return 0;
    }

    protected Date convertToDate(Object obj, int sqlType) throws SQLException
    {
        // Dates and timestamps are converted directly, anything else is parsed from its string form
        if (!canConvert(sqlType, DATE))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return null;
        }
        else
            m_fWasNull = false;

        if (sqlType == 9 || sqlType == Types.DATE)
            return (Date) obj;

        // Built from the timestamp's millisecond value, so the time-of-day part stays inside the
        // Date object.
        if (sqlType == 11 || sqlType == Types.TIMESTAMP)
            return new Date(((Timestamp) obj).getTime());

        // Text must be in the year-month-day form Date.valueOf accepts; anything else gives 22003.
        String val = convertToString(obj, sqlType);

        try {
            return Date.valueOf(val);
        } catch (Exception e) {}
        throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
    }


    /**
     * Code 11 is refused by canConvert with 07006; a Types.TIMESTAMP value passes that check but
     * reaches Time.valueOf through its text, which holds a date as well, so it gives 22003.
     */
    protected Time convertToTime(Object obj, int sqlType) throws SQLException
    {
        // Times are returned directly, anything else is parsed from its string form
        if (!canConvert(sqlType, TIME))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return null;
        }
        else
            m_fWasNull = false;

        if (sqlType == 10 || sqlType == Types.TIME)
            return (Time) obj;

        String val = convertToString(obj, sqlType);

        try {
            return Time.valueOf(val);
        } catch (Exception e) {}
        throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
    }


    protected Timestamp convertToTimestamp(Object obj, int sqlType) throws SQLException
    {
        //Timestamps, dates and times are converted directly, anything else is parsed from its string form
        if (!canConvert(sqlType, TIMESTAMP))
            throw new SQLException(SimbaDriver.szDriverName+"The data value cannot be converted to the type specified", "07006", 2);

        if (obj == null) {
            m_fWasNull = true;
            return null;
        }
        else
            m_fWasNull = false;

        if ((sqlType == 11) || (sqlType == Types.TIMESTAMP))
            return (Timestamp) obj;

        // Dates and times are widened through their millisecond value; other types are parsed by
        // Timestamp.valueOf, and text it rejects gives 22003.
        if (sqlType == 10 || sqlType == Types.TIME || sqlType == 9 || sqlType == Types.DATE)
            return new Timestamp(((java.util.Date) obj).getTime());

        String val = convertToString(obj, sqlType);

        try {
            return Timestamp.valueOf(val);
        } catch (Exception e) {}
        throw new SQLException(SimbaDriver.szDriverName+"Numeric value is out of range the range of the requested data type", "22003", 2);
    }

    /******************************************************************
    * Reads the value of one column of the current row from the
    * protocol buffer and stores it in the row data.
    * @param columnIndex zero-based column index
    * @param ciSet the column descriptions
    * @throws IOException if the column type is unknown
    **/
    protected final void setData(int columnIndex, ColumnInfoSet ciSet) throws IOException {
          java.lang.String tmpString = null;
      int temp;

          // Each getter reads the next item from the shared protocol buffer and ignores its column
          // argument, so columns must be decoded in wire order and each case must consume exactly
          // the bytes sent for its column.
          switch (ciSet.m_aColumnInfo[columnIndex].sSQLType) {
                case Types.BIT:
                        // For fixed-size types an int comes first: a positive value means the data
                        // follows, otherwise the column is NULL and nothing more is read. BIT and
                        // TINYINT data arrive as a short of which only the low 8 bits are kept, so
                        // 255 becomes Byte -1.
                        temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Byte((byte) ((getShort(columnIndex)) & 0xff));
                        else
                                m_aaObjects[0][columnIndex] = null;
                        break;
                case Types.TINYINT:
            temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Byte((byte) ((getShort(columnIndex)) & 0xff));
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                case Types.SMALLINT:
                        temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Short(getShort(columnIndex));
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                case Types.INTEGER:
                        temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Integer(getInt(columnIndex));
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                // BIGINT arrives as a string; a null string stores NULL, and text that is not a
                // long makes Long.valueOf throw NumberFormatException.
                case Types.BIGINT:
                        tmpString = getString(columnIndex);
                        m_aaObjects[0][columnIndex] = null;
                        if (tmpString != null)
                            m_aaObjects[0][columnIndex] = java.lang.Long.valueOf(tmpString);
                        break;
                case Types.REAL:
                        temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Float(getFloat(columnIndex));
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                case Types.FLOAT:
                case Types.DOUBLE:
                        temp = getInt(columnIndex);
                        if (temp > 0)
                                m_aaObjects[0][columnIndex] = new Double(getDouble(columnIndex));
                        else
                            m_aaObjects[0][columnIndex] = null;
                        break;
                case Types.DECIMAL:
                        m_aaObjects[0][columnIndex] = null;
                        // With scale 0, precision up to 4 arrives as a short and precision up to 9
                        // as an int, each after the presence int; anything else arrives as a
                        // string. Example: precision 7, scale 0 reads an int such as 1234567 and
                        // stores BigDecimal 1234567.
                        if (0 == ciSet.m_aColumnInfo[columnIndex].sScale &&
                    (4 >= ciSet.m_aColumnInfo[columnIndex].iPrecision))
                        {
                                temp = getInt(columnIndex);
                                if (0 < temp)
                                        tmpString = String.valueOf(getShort(columnIndex));
                                else
                                        tmpString = null;
                            }
                        else if (0 == ciSet.m_aColumnInfo[columnIndex].sScale &&
                    (9 >= ciSet.m_aColumnInfo[columnIndex].iPrecision))
                        {
                                temp = getInt(columnIndex);
                                if (0 < temp)
                                        tmpString = String.valueOf(getInt(columnIndex));
                                else
                                        tmpString = null;
                        }
                        else
                                tmpString = getString(columnIndex);
                        if (null != tmpString)
                                m_aaObjects[0][columnIndex] = new java.math.BigDecimal(tmpString);
                        break;
                // NUMERIC uses the same wire layout as DECIMAL.
                case Types.NUMERIC:
                        m_aaObjects[0][columnIndex] = null;
                        if (0 == ciSet.m_aColumnInfo[columnIndex].sScale &&
                    (4 >= ciSet.m_aColumnInfo[columnIndex].iPrecision))
                        {
                                temp = getInt(columnIndex);
                                if (0 < temp)
                                        tmpString = String.valueOf(getShort(columnIndex));
                                else
                                        tmpString = null;
                            }
                        else if (0 == ciSet.m_aColumnInfo[columnIndex].sScale &&
                    (9 >= ciSet.m_aColumnInfo[columnIndex].iPrecision))
                        {
                                temp = getInt(columnIndex);
                                if (0 < temp)
                                        tmpString = String.valueOf(getInt(columnIndex));
                                else
                                        tmpString = null;
                        }
                        else
                                tmpString = getString(columnIndex);
                        if (null != tmpString)
                                m_aaObjects[0][columnIndex] = new java.math.BigDecimal(tmpString);
                        break;
                case Types.CHAR:
            case Types.VARCHAR:
                        // Character and binary values are read without a leading presence int.
                        m_aaObjects[0][columnIndex] = getString(columnIndex);
                        break;
                case Types.BINARY:
            case Types.VARBINARY:
                        m_aaObjects[0][columnIndex] = getByteArray(columnIndex);
                        break;
                case 9:
            temp = getInt(columnIndex);
                        // Code 9 sends a length int, and only 6 means a value: three shorts for
                        // year, month and day, each read as unsigned by the 0xFFFF mask. The Date
                        // constructor takes the year minus 1900 and a zero-based month.
                        if (6 == temp)
                        {
                                int year = getShort(columnIndex) & 0xFFFF;
                                int month = getShort(columnIndex) &0xFFFF;
                                int day = getShort(columnIndex) & 0xFFFF;
                                m_aaObjects[0][columnIndex] = new java.sql.Date(year - 1900, month - 1, day);
                        }
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                case 10:
            temp = getInt(columnIndex);
                        // Code 10 uses the same length 6 with three unsigned shorts for hour,
                        // minute and second.
                        if (6 == temp)
                        {
                                int hour = getShort(columnIndex) & 0xFFFF;
                                int minute = getShort(columnIndex) &0xFFFF;
                                int second = getShort(columnIndex) & 0xFFFF;
                                m_aaObjects[0][columnIndex] = new java.sql.Time(hour,minute,second);
                        }
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
                case 11:
            temp = getInt(columnIndex);
                        // Code 11 needs length 16: six 2-byte shorts plus a 4-byte int for the
                        // nanoseconds; any other length stores NULL without reading further.
                        if (16 == temp)
                        {
                                int year = getShort(columnIndex) & 0xFFFF;
                                int month = getShort(columnIndex) &0xFFFF;
                                int day = getShort(columnIndex) & 0xFFFF;
                                int hour = getShort(columnIndex) & 0xFFFF;
                                int minute = getShort(columnIndex) &0xFFFF;
                                int second = getShort(columnIndex) & 0xFFFF;
                                int nanos = getInt(columnIndex);
                                m_aaObjects[0][columnIndex] = new java.sql.Timestamp(year - 1900, month - 1, day, hour, minute, second, nanos);
                        }
                        else
                    m_aaObjects[0][columnIndex] = null;
            break;
        case Types.LONGVARCHAR:
                case Types.LONGVARBINARY:
                        // long data is fetched separately when the column is read
                        m_aaObjects[0][columnIndex] = new Object();
                        break;
                default:
                        m_aaObjects[0][columnIndex] = null;
                        // Decoding stops on an unknown type because its size in the buffer is
                        // unknown, so later columns could not be located.
                        throw new IOException("Unknown data type while reading results");
        }
    }

    /**
     * This function retrieves an int
    */
    protected int getInt(int col) {
       // Reads from the current position of the buffer reached through m_RPC and moves that
       // position on; col is not consulted.
       return m_RPC.m_protoStack.m_packBuf.getInt();
    }

    protected short getShort(int col) {
       return m_RPC.m_protoStack.m_packBuf.getShort();
    }

    protected float getFloat(int col) {
       return m_RPC.m_protoStack.m_packBuf.getFloat();
    }

    protected long getLong(int col) {
       return m_RPC.m_protoStack.m_packBuf.getLong();
    }

    protected double getDouble(int col) {
       return m_RPC.m_protoStack.m_packBuf.getDouble();
    }

    protected String getString(int col) {
       return m_RPC.m_protoStack.m_packBuf.getString();
    }

    protected byte[] getByteArray(int col) {
       return m_RPC.m_protoStack.m_packBuf.getByteArray();
    }

    /**
     * Kinds a caller may request, passed to canConvert as data_type; DATE, TIME and TIMESTAMP
     * share the values 9, 10 and 11 with the type codes handled in setData.
     */
    public static final int STRING = 1;
    public static final int BINARY = 2;
    public static final int DATE = 9;
    public static final int TIME = 10;
    public static final int TIMESTAMP = 11;
    public static final int BIGDECIMAL = 6;
    public static final int LONG = 7;
    public static final int DOUBLE = 8;
    public static final int SHORT_MAX_VALUE = 32767;
    public static final int SHORT_MIN_VALUE = -32768;
    public static final int BYTE_MAX_VALUE = 127;
    public static final int BYTE_MIN_VALUE = -128;

    /**
     * Names the Java class setData stores for each SQL type, with long types reported as
     * java.lang.Object, the placeholder class; unknown types throw SQLException.
     */
    public static final String getColumnClassName(short sSQLType, int column) throws SQLException
    {
       switch (sSQLType) {
        case Types.BIT:
        case Types.TINYINT:
                // BIT and TINYINT both map to Byte, matching how setData stores them.
                return "java.lang.Byte";
      case Types.SMALLINT:
                return "java.lang.Short";
        case Types.INTEGER:
                return "java.lang.Integer";
        case Types.BIGINT:
                return "java.lang.Long";
        case Types.REAL:
                return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
                return "java.lang.Double";
        case Types.NUMERIC:
        case Types.DECIMAL:
                return "java.math.BigDecimal";
        case 9:
                return "java.sql.Date";
        case 10:
                return "java.sql.Time";
        case 11:
                return "java.sql.Timestamp";
        //The getObject will return a string
        case Types.CHAR:
        case Types.VARCHAR:
                return "java.lang.String";
        case Types.BINARY:
        case Types.VARBINARY:
                // "[B" is the JVM class name of byte[].
                return "[B";
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY:
                return "java.lang.Object";
        default:
                throw new SQLException("Unknown data type while getting column class name");
        }
  }
}
