// Stand-in for the DBIntegrator server, handing each call to H2: this file turns H2's answers
// (result metadata, values, DatabaseMetaData) into the driver's wire formats (as RPCInterface and PackBuffer lay them out).
package simba.stub;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import simba.stub.StandInServer.Reply;

final class StandInCoder {

    private StandInCoder() {}

    // ODBC SQL type codes (the codes DataSet and ArrayDataSet read)
    static final int SQL_BIT = -7, SQL_TINYINT = -6, SQL_SMALLINT = 5, SQL_INTEGER = 4, SQL_BIGINT = -5,
                     SQL_REAL = 7, SQL_FLOAT = 6, SQL_DOUBLE = 8, SQL_NUMERIC = 2, SQL_DECIMAL = 3,
                     SQL_CHAR = 1, SQL_VARCHAR = 12, SQL_LONGVARCHAR = -1, SQL_BINARY = -2,
                     SQL_VARBINARY = -3, SQL_LONGVARBINARY = -4, SQL_DATE = 9, SQL_TIME = 10, SQL_TIMESTAMP = 11;

    /** The ODBC code for a java.sql.Types code; what has no ODBC counterpart goes as VARCHAR (getString). */
    static int odbcType(int iJdbcType) {
        switch (iJdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return SQL_BIT;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return iJdbcType;
            case Types.FLOAT:
            case Types.DOUBLE:
                return SQL_DOUBLE;
            case Types.NCHAR:
                return SQL_CHAR;
            case Types.NVARCHAR:
                return SQL_VARCHAR;
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return SQL_LONGVARCHAR;
            case Types.BLOB:
                return SQL_LONGVARBINARY;
            case Types.DATE:
                return SQL_DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return SQL_TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return SQL_TIMESTAMP;
            default:
                return SQL_VARCHAR;
        }
    }

    /** The java.sql.Types code for an ODBC code (setNull, registerOutParameter). */
    static int jdbcType(int iOdbcType) {
        switch (iOdbcType) {
            case SQL_DATE:
                return Types.DATE;
            case SQL_TIME:
                return Types.TIME;
            case SQL_TIMESTAMP:
                return Types.TIMESTAMP;
            case SQL_BIT: case SQL_TINYINT: case SQL_SMALLINT: case SQL_INTEGER: case SQL_BIGINT:
            case SQL_REAL: case SQL_FLOAT: case SQL_DOUBLE: case SQL_NUMERIC: case SQL_DECIMAL:
            case SQL_CHAR: case SQL_VARCHAR: case SQL_LONGVARCHAR:
            case SQL_BINARY: case SQL_VARBINARY: case SQL_LONGVARBINARY:
                return iOdbcType;
            default:
                return Types.VARCHAR;
        }
    }

    static int clipInt(long l) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l));
    }

    static short clipShort(long l) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, l));
    }

    /** One result column as the client sees it (PackBuffer.getColumnInfo). */
    static final class Column {
        int m_iType;
        int m_iDispSize;
        int m_iLength;
        int m_iPrecision;
        int m_iScale;
        int m_iNullable;
        String m_szLabel;
        String m_szName;
        String m_szTable;
        String m_szSchema;
        String m_szCatalog;

        boolean isLong() {
            return m_iType == SQL_LONGVARCHAR || m_iType == SQL_LONGVARBINARY;
        }

        boolean isBinary() {
            return m_iType == SQL_BINARY || m_iType == SQL_VARBINARY || m_iType == SQL_LONGVARBINARY;
        }

        // NUMERIC/DECIMAL sent as a short, as an int or (0) as text; the client decides the same way.
        int numericForm() {
            if (m_iScale == 0 && m_iPrecision <= 4) {
                return 2;
            }
            if (m_iScale == 0 && m_iPrecision <= 9) {
                return 4;
            }
            return 0;
        }
    }

    static Column[] describe(ResultSetMetaData md) throws SQLException {
        if (md == null || md.getColumnCount() == 0) {
            return null;
        }
        Column[] aCols = new Column[md.getColumnCount()];
        for (int i = 0; i < aCols.length; i++) {
            Column col = new Column();
            int iCol = i + 1;
            col.m_iType = odbcType(md.getColumnType(iCol));
            col.m_iDispSize = md.getColumnDisplaySize(iCol);
            col.m_iPrecision = md.getPrecision(iCol);
            col.m_iLength = col.m_iPrecision;
            col.m_iScale = clipShort(md.getScale(iCol));
            col.m_iNullable = md.isNullable(iCol);
            col.m_szLabel = md.getColumnLabel(iCol);
            col.m_szName = md.getColumnName(iCol);
            col.m_szTable = md.getTableName(iCol);
            col.m_szSchema = md.getSchemaName(iCol);
            col.m_szCatalog = md.getCatalogName(iCol);
            aCols[i] = col;
        }
        return aCols;
    }

    /** ColumnInfoSet: int n (0 = no result set), n x ColumnInfo, short 0. */
    static void putColumnInfoSet(Reply reply, Column[] aCols) {
        reply.putInt(aCols == null ? 0 : aCols.length);
        for (int i = 0; aCols != null && i < aCols.length; i++) {
            Column col = aCols[i];
            reply.putInt(col.m_iDispSize);
            reply.putInt(col.m_iLength);
            reply.putInt(0);                 // attributes
            reply.putShort(col.m_iType);
            reply.putInt(col.m_iPrecision);
            reply.putShort(col.m_iScale);
            reply.putShort(col.m_iNullable);
            reply.putString(col.m_szLabel);
            reply.putString(col.m_szName);
            reply.putString(col.m_szTable);
            reply.putString(col.m_szSchema);
            reply.putString(col.m_szCatalog);
        }
        reply.putShort(0);
    }

    /** True when rows of these columns can travel in array blocks (the client's rule). */
    static boolean canArrayFetch(Column[] aCols, int iArrayBufferSize) {
        for (Column col : aCols) {
            if (col.isLong() || col.m_iLength > (iArrayBufferSize + 1) * 1024 - 16) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of a column of the current row as the Java object the encoders take
     * (null for SQL NULL and for long columns, which are read by GET_LONG_DATA).
     * iMaxLength > 0 cuts character and binary values (statement option max length).
     */
    static Object getValue(ResultSet rs, int iCol, Column col, int iMaxLength) throws SQLException {
        Object o;
        switch (col.m_iType) {
            case SQL_BIT: {
                boolean f = rs.getBoolean(iCol);
                o = Integer.valueOf(f ? 1 : 0);
                break;
            }
            case SQL_TINYINT:
            case SQL_SMALLINT:
            case SQL_INTEGER:
                o = Integer.valueOf(rs.getInt(iCol));
                break;
            case SQL_BIGINT:
                o = Long.valueOf(rs.getLong(iCol));
                break;
            case SQL_REAL:
                o = Float.valueOf(rs.getFloat(iCol));
                break;
            case SQL_FLOAT:
            case SQL_DOUBLE:
                o = Double.valueOf(rs.getDouble(iCol));
                break;
            case SQL_NUMERIC:
            case SQL_DECIMAL:
                o = rs.getBigDecimal(iCol);
                break;
            case SQL_BINARY:
            case SQL_VARBINARY: {
                byte[] ab = rs.getBytes(iCol);
                if (ab != null && iMaxLength > 0 && ab.length > iMaxLength) {
                    ab = Arrays.copyOf(ab, iMaxLength);
                }
                o = ab;
                break;
            }
            case SQL_DATE:
                o = rs.getDate(iCol);
                break;
            case SQL_TIME:
                o = rs.getTime(iCol);
                break;
            case SQL_TIMESTAMP:
                o = rs.getTimestamp(iCol);
                break;
            case SQL_LONGVARCHAR:
            case SQL_LONGVARBINARY:
                return null;
            default: {
                String sz = rs.getString(iCol);
                if (sz != null && iMaxLength > 0 && sz.length() > iMaxLength) {
                    sz = sz.substring(0, iMaxLength);
                }
                o = sz;
                break;
            }
        }
        return rs.wasNull() ? null : o;
    }

    // Values that travel as text: character data, BIGINT, and NUMERIC/DECIMAL beyond an int.
    private static boolean isText(Column col) {
        switch (col.m_iType) {
            case SQL_CHAR:
            case SQL_VARCHAR:
            case SQL_BIGINT:
                return true;
            case SQL_NUMERIC:
            case SQL_DECIMAL:
                return col.numericForm() == 0;
            default:
                return false;
        }
    }

    /**
     * One column value of a FETCH row, in DataSet.setData's format: int length (text: -1 for NULL,
     * else 0 for NULL), then the value's bytes; as in an array block, except that DATE, TIME and
     * TIMESTAMP fields are shorts here. Long columns send nothing (GET_LONG_DATA reads them).
     */
    static void putRowValue(Reply reply, Column col, Object o, Charset charset) {
        if (col.isLong()) {
            return;
        }
        if (o == null) {
            reply.putInt(isText(col) ? -1 : 0);
            return;
        }
        switch (col.m_iType) {
            case SQL_DATE: {
                LocalDate d = ((java.sql.Date) o).toLocalDate();
                reply.putInt(6);
                reply.putShort(d.getYear());
                reply.putShort(d.getMonthValue());
                reply.putShort(d.getDayOfMonth());
                break;
            }
            case SQL_TIME: {
                LocalTime t = ((java.sql.Time) o).toLocalTime();
                reply.putInt(6);
                reply.putShort(t.getHour());
                reply.putShort(t.getMinute());
                reply.putShort(t.getSecond());
                break;
            }
            case SQL_TIMESTAMP: {
                java.sql.Timestamp ts = (java.sql.Timestamp) o;
                LocalDateTime dt = ts.toLocalDateTime();
                reply.putInt(16);
                reply.putShort(dt.getYear());
                reply.putShort(dt.getMonthValue());
                reply.putShort(dt.getDayOfMonth());
                reply.putShort(dt.getHour());
                reply.putShort(dt.getMinute());
                reply.putShort(dt.getSecond());
                reply.putInt(ts.getNanos());
                break;
            }
            default: {
                byte[] ab = arrayValue(col, o, charset);
                reply.putInt(ab.length);
                reply.putBytes(ab);
                break;
            }
        }
    }

    /** The bytes of one value in an array block (ArrayDataSet.setData); null for NULL. */
    static byte[] arrayValue(Column col, Object o, Charset charset) {
        if (o == null || col.isLong()) {
            return null;
        }
        switch (col.m_iType) {
            case SQL_BIT:
            case SQL_TINYINT:
            case SQL_SMALLINT:
                return bigEndian(((Number) o).intValue(), 2);
            case SQL_INTEGER:
                return bigEndian(((Number) o).intValue(), 4);
            case SQL_BIGINT:
                return o.toString().getBytes(charset);
            case SQL_REAL:
                return bigEndian(Float.floatToIntBits(((Number) o).floatValue()), 4);
            case SQL_FLOAT:
            case SQL_DOUBLE: {
                long l = Double.doubleToLongBits(((Number) o).doubleValue());
                byte[] ab = new byte[8];
                for (int i = 0; i < 8; i++) {
                    ab[i] = (byte) (l >>> (56 - 8 * i));
                }
                return ab;
            }
            case SQL_NUMERIC:
            case SQL_DECIMAL: {
                int iForm = col.numericForm();
                if (iForm == 0) {
                    return ((BigDecimal) o).toPlainString().getBytes(charset);
                }
                return bigEndian(((BigDecimal) o).intValue(), iForm);
            }
            case SQL_BINARY:
            case SQL_VARBINARY:
                return (byte[]) o;
            case SQL_DATE: {
                LocalDate d = ((java.sql.Date) o).toLocalDate();
                return new byte[] { (byte) (d.getYear() >> 8), (byte) d.getYear(),
                                    (byte) d.getMonthValue(), (byte) d.getDayOfMonth() };
            }
            case SQL_TIME: {
                LocalTime t = ((java.sql.Time) o).toLocalTime();
                return new byte[] { (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond() };
            }
            case SQL_TIMESTAMP: {
                java.sql.Timestamp ts = (java.sql.Timestamp) o;
                LocalDateTime dt = ts.toLocalDateTime();
                byte[] abNanos = bigEndian(ts.getNanos(), 4);
                return new byte[] { (byte) (dt.getYear() >> 8), (byte) dt.getYear(),
                                    (byte) dt.getMonthValue(), (byte) dt.getDayOfMonth(),
                                    (byte) dt.getHour(), (byte) dt.getMinute(), (byte) dt.getSecond(),
                                    abNanos[0], abNanos[1], abNanos[2], abNanos[3] };
            }
            default:
                return ((String) o).getBytes(charset);
        }
    }

    private static byte[] bigEndian(int i, int n) {
        byte[] ab = new byte[n];
        for (int k = 0; k < n; k++) {
            ab[k] = (byte) (i >>> (8 * (n - 1 - k)));
        }
        return ab;
    }

    /**
     * The value lengths of one column of an array block, kept as rows are added, so that
     * the encoded size of the column is known before the row is taken (ArrayColumnInfo.GetColumn).
     */
    static final class ColumnStat {
        static final long TOO_BIG = Long.MAX_VALUE / 4;
        int m_nRows;
        int m_nNull;
        int m_iMinLen = Integer.MAX_VALUE;
        int m_iMaxLen = -1;
        long m_lSumLen;

        // The encoded size of the column if a value of length iLen (-1 = NULL) were added.
        long sizeWith(int iLen) {
            int nRows = m_nRows + 1;
            int nNull = m_nNull + (iLen < 0 ? 1 : 0);
            int iMin = iLen < 0 ? m_iMinLen : Math.min(m_iMinLen, iLen);
            int iMax = Math.max(m_iMaxLen, iLen);
            long lSum = m_lSumLen + Math.max(iLen, 0);
            return size(nRows, nNull, iMin, iMax, lSum);
        }

        void add(int iLen) {
            m_nRows++;
            if (iLen < 0) {
                m_nNull++;
            }
            else {
                m_iMinLen = Math.min(m_iMinLen, iLen);
                m_iMaxLen = Math.max(m_iMaxLen, iLen);
                m_lSumLen += iLen;
            }
        }

        private static long size(int nRows, int nNull, int iMin, int iMax, long lSum) {
            if (nNull == nRows) {
                return 2;                                  // control 1
            }
            if (iMin > Short.MAX_VALUE) {
                return TOO_BIG;                            // lengBase is a short
            }
            if (nNull == 0 && iMin == iMax) {
                return 4 + (long) nRows * iMin;            // control 0, lengBase, values
            }
            int iWidth = bitWidth(iMax - iMin + (nNull > 0 ? 1 : 0));
            if (iWidth > 15) {
                return TOO_BIG;
            }
            return 4 + ((long) nRows * iWidth + 7) / 8 + lSum;
        }
    }

    static int bitWidth(int iCode) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(iCode));
    }

    /** Encodes the columns of the rows (each byte[] a value, null = NULL) in GetColumn's format. */
    static byte[] encodeColumns(List<byte[][]> rows, int nCols) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nRows = rows.size();
        for (int iCol = 0; iCol < nCols; iCol++) {
            ColumnStat stat = new ColumnStat();
            for (byte[][] row : rows) {
                stat.add(row[iCol] == null ? -1 : row[iCol].length);
            }
            if (stat.m_nNull == nRows) {
                putShort(out, 1);
                continue;
            }
            int iHasNull = stat.m_nNull > 0 ? 1 : 0;
            if (iHasNull == 0 && stat.m_iMinLen == stat.m_iMaxLen) {
                putShort(out, 0);
                putShort(out, stat.m_iMinLen);
            }
            else {
                int iWidth = bitWidth(stat.m_iMaxLen - stat.m_iMinLen + iHasNull);
                putShort(out, iHasNull | (iWidth << 1));
                putShort(out, stat.m_iMinLen);
                byte[] abCodes = new byte[(nRows * iWidth + 7) / 8];
                for (int iRow = 0; iRow < nRows; iRow++) {
                    byte[] ab = rows.get(iRow)[iCol];
                    int iCode = ab == null ? 0 : ab.length - stat.m_iMinLen + iHasNull;
                    int iBit = iRow * iWidth;
                    for (int k = 0; k < iWidth; k++, iBit++) {
                        if (((iCode >> k) & 1) != 0) {
                            abCodes[iBit >> 3] |= 1 << (iBit & 7);
                        }
                    }
                }
                out.write(abCodes, 0, abCodes.length);
            }
            for (byte[][] row : rows) {
                if (row[iCol] != null) {
                    out.write(row[iCol], 0, row[iCol].length);
                }
            }
        }
        return out.toByteArray();
    }

    private static void putShort(ByteArrayOutputStream out, int s) {
        out.write(s >>> 8);
        out.write(s);
    }

    /** A parameter value in PackBuffer.getObject's format, by the parameter's ODBC type. */
    static void putOutValue(Reply reply, int iType, CallableStatement cs, int iParam, Charset charset)
        throws SQLException {
        switch (iType) {
            case SQL_BIT:
            case SQL_TINYINT: {
                int i = iType == SQL_BIT ? (cs.getBoolean(iParam) ? 1 : 0) : cs.getInt(iParam);
                reply.putShort(iType);
                if (cs.wasNull()) {
                    reply.putInt(0);
                }
                else {
                    reply.putInt(1);
                    reply.putByte(i);
                }
                break;
            }
            case SQL_SMALLINT:
            case SQL_INTEGER: {
                int i = cs.getInt(iParam);
                reply.putShort(iType);
                if (cs.wasNull()) {
                    reply.putInt(0);
                }
                else if (iType == SQL_SMALLINT) {
                    reply.putInt(2);
                    reply.putShort(i);
                }
                else {
                    reply.putInt(4);
                    reply.putInt(i);
                }
                break;
            }
            case SQL_REAL:
            case SQL_FLOAT:
            case SQL_DOUBLE: {
                double d = cs.getDouble(iParam);
                reply.putShort(SQL_DOUBLE);
                if (cs.wasNull()) {
                    reply.putInt(0);
                }
                else {
                    reply.putInt(8);
                    reply.putLong(Double.doubleToLongBits(d));
                }
                break;
            }
            case SQL_DATE:
            case SQL_TIME:
            case SQL_TIMESTAMP: {
                java.util.Date d = iType == SQL_DATE ? cs.getDate(iParam)
                                   : iType == SQL_TIME ? cs.getTime(iParam) : cs.getTimestamp(iParam);
                reply.putShort(iType);
                if (d == null) {
                    reply.putInt(0);
                }
                else {
                    reply.putInt(iType == SQL_TIMESTAMP ? 12 : 8);
                    reply.putLong(d.getTime());
                    if (iType == SQL_TIMESTAMP) {
                        reply.putInt(((java.sql.Timestamp) d).getNanos());
                    }
                }
                break;
            }
            default: {
                boolean fBinary = iType == SQL_BINARY || iType == SQL_VARBINARY || iType == SQL_LONGVARBINARY;
                byte[] ab;
                if (fBinary) {
                    ab = cs.getBytes(iParam);
                }
                else {
                    String sz = cs.getString(iParam);
                    ab = sz == null ? null : sz.getBytes(charset);
                }
                reply.putShort(fBinary ? SQL_BINARY : SQL_CHAR);
                if (ab == null) {
                    reply.putInt(0);
                }
                else {
                    reply.putInt(ab.length);
                    reply.putInt(ab.length);
                    reply.putBytes(ab);
                }
                break;
            }
        }
    }

    /** ParameterDescSet: int n, n x (short sqlType, int colDef, short scale, short nullable), short n. */
    static void putParameterDescSet(Reply reply, ParameterMetaData pmd) throws SQLException {
        int n = pmd == null ? 0 : pmd.getParameterCount();
        reply.putInt(n);
        for (int i = 1; i <= n; i++) {
            reply.putShort(odbcType(pmd.getParameterType(i)));
            reply.putInt(pmd.getPrecision(i));
            reply.putShort(clipShort(pmd.getScale(i)));
            reply.putShort(pmd.isNullable(i));
        }
        reply.putShort(n);
    }

    // ------------------------------------------------------------------------------------
    // CONNECT: ConnectionInfo, ConnOptions, StmtOptions, table types and TypeInfoSet

    private static String yn(boolean f) {
        return f ? "Y" : "N";
    }

    // ODBC SQL_FN_* bits, in bit order (bit i = 1 << i); "ODBCNAME ALIAS..." names H2 may list
    private static final String[] NUMERIC_FNS = {
        "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING CEIL", "COS", "COT", "EXP", "FLOOR",
        "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER",
        "RADIANS", "ROUND", "TRUNCATE TRUNC" };
    private static final String[] STRING_FNS = {
        "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE LOWER", "REPEAT", "REPLACE",
        "RIGHT", "RTRIM", "SUBSTRING", "UCASE UPPER", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2 LOCATE",
        "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH CHAR_LENGTH", "OCTET_LENGTH",
        "POSITION" };
    private static final String[] SYSTEM_FNS = {
        "USERNAME USER CURRENT_USER", "DBNAME DATABASE CURRENT_CATALOG", "IFNULL COALESCE" };
    private static final String[] TIMEDATE_FNS = {
        "NOW CURRENT_TIMESTAMP", "CURDATE CURRENT_DATE", "DAYOFMONTH DAY_OF_MONTH", "DAYOFWEEK DAY_OF_WEEK",
        "DAYOFYEAR DAY_OF_YEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME CURRENT_TIME", "HOUR",
        "MINUTE", "SECOND", "TIMESTAMPADD DATEADD", "TIMESTAMPDIFF DATEDIFF", "DAYNAME", "MONTHNAME",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT" };

    // The bitmask of the functions of a comma-separated list from DatabaseMetaData
    private static int functionBits(String szList, String[] aszTable) {
        Set<String> set = new HashSet<String>();
        if (szList != null) {
            for (String sz : szList.split(",")) {
                set.add(sz.trim().toUpperCase(Locale.ROOT));
            }
        }
        int iBits = 0;
        for (int i = 0; i < aszTable.length; i++) {
            for (String szName : aszTable[i].split(" ")) {
                if (set.contains(szName)) {
                    iBits |= 1 << i;
                }
            }
        }
        return iBits;
    }

    // java.sql.Types of the ODBC SQL_CVT_* bits, in bit order
    private static final int[] CVT_BITS = {
        Types.CHAR, Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT, Types.FLOAT, Types.REAL,
        Types.DOUBLE, Types.VARCHAR, Types.LONGVARCHAR, Types.BINARY, Types.VARBINARY, Types.BIT,
        Types.TINYINT, Types.BIGINT, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.LONGVARBINARY };
    // the types of the iConvert<Type> fields, in ConnectionInfo order
    private static final int[] CVT_FIELDS = {
        Types.BIGINT, Types.BINARY, Types.BIT, Types.CHAR, Types.DATE, Types.DECIMAL, Types.DOUBLE,
        Types.FLOAT, Types.INTEGER, Types.LONGVARCHAR, Types.NUMERIC, Types.REAL, Types.SMALLINT,
        Types.TIME, Types.TIMESTAMP, Types.TINYINT, Types.VARBINARY, Types.VARCHAR, Types.LONGVARBINARY };

    /** ConnectionInfo in PackBuffer.getConnectionInfo's order, each field as ODBC SQLGetInfo encodes it. */
    static void putConnectionInfo(Reply reply, DatabaseMetaData md) throws SQLException {
        // strings
        reply.putString(yn(md.allProceduresAreCallable()));              // szAccessProcs
        reply.putString(yn(md.allTablesAreSelectable()));                // szAccessTables
        reply.putString(yn(md.supportsColumnAliasing()));                // szColumnAlias
        reply.putString(md.getDatabaseProductName());                    // szDBMSName
        reply.putString(md.getDatabaseProductVersion());                 // szDBMSVersion
        reply.putString(yn(md.isReadOnly()));                            // szDSReadOnly
        reply.putString(md.getSearchStringEscape());                     // szEscape
        reply.putString(yn(md.supportsExpressionsInOrderBy()));          // szExprInOrderBy
        reply.putString(yn(md.supportsIntegrityEnhancementFacility()));  // szIEF
        reply.putString(md.getIdentifierQuoteString());                  // szIdentifierQuoteChars
        reply.putString(md.getSQLKeywords());                            // szKeywords
        reply.putString(yn(md.supportsLikeEscapeClause()));              // szLikeEscapes
        reply.putString(yn(md.doesMaxRowSizeIncludeBlobs()));            // szMaxRowSizeLongs
        reply.putString(yn(md.supportsMultipleTransactions()));          // szMultActiveTxns
        reply.putString(yn(md.supportsMultipleResultSets()));            // szMultResultSets
        reply.putString("N");                                            // szNeedLongDataLen
        reply.putString(yn(!md.supportsOrderByUnrelated()));             // szOrderByInSelect
        reply.putString(yn(md.supportsOuterJoins()));                    // szOuterJoins
        reply.putString(md.getSchemaTerm());                             // szOwnerTerm
        reply.putString(yn(md.supportsStoredProcedures()));              // szProcedures
        reply.putString(md.getProcedureTerm());                          // szProcedureTerm
        reply.putString(md.getCatalogSeparator());                       // szQualifierNameSeparator
        reply.putString(md.getCatalogTerm());                            // szQualifierTerm
        reply.putString(yn(md.updatesAreDetected(ResultSet.TYPE_FORWARD_ONLY)));  // szRowUpdates
        reply.putString(md.getURL());                                    // szServerName
        reply.putString(md.getExtraNameCharacters());                    // szSpecialChars
        reply.putString("table");                                        // szTableTerm
        // ints
        reply.putInt((md.supportsAlterTableWithAddColumn() ? 1 : 0) |
                     (md.supportsAlterTableWithDropColumn() ? 2 : 0));   // iAlterTable
        reply.putInt(0);                                                 // iBookMarkPersist
        reply.putInt(md.getDefaultTransactionIsolation());               // iDefaultIsolation
        reply.putInt(1);                                                 // iFetchDirection: SQL_FD_FETCH_NEXT
        reply.putInt(3);                                                 // iGetDataExtensions: any column, any order
        reply.putInt(0);                                                 // iLockTypes
        reply.putInt(md.getMaxBinaryLiteralLength());                    // iMaxBinaryLiteral
        reply.putInt(md.getMaxCharLiteralLength());                      // iMaxCharLiteral
        reply.putInt(md.getMaxIndexLength());                            // iMaxIndexSize
        reply.putInt(md.getMaxRowSize());                                // iMaxRowSize
        reply.putInt(md.getMaxStatementLength());                        // iMaxStmtLength
        reply.putInt(md.getMaxTablesInSelect());                         // iMaxTablesInSelect
        int iOJ = 0;
        if (md.supportsOuterJoins()) {
            iOJ |= 1 | 2 | 16 | 32 | 64;   // LEFT, RIGHT, NOT_ORDERED, INNER, ALL_COMPARISON_OPS
        }
        if (md.supportsFullOuterJoins()) {
            iOJ |= 4 | 8;                  // FULL, NESTED
        }
        reply.putInt(iOJ);                                               // iOJCapabilities
        reply.putInt((md.supportsSchemasInDataManipulation() ? 1 : 0) |
                     (md.supportsSchemasInProcedureCalls() ? 2 : 0) |
                     (md.supportsSchemasInTableDefinitions() ? 4 : 0) |
                     (md.supportsSchemasInIndexDefinitions() ? 8 : 0) |
                     (md.supportsSchemasInPrivilegeDefinitions() ? 16 : 0));   // iOwnerUsage
        reply.putInt(0);                                                 // iPosOperations
        reply.putInt(0);                                                 // iPosStatements
        int iQualifierUsage = (md.supportsCatalogsInDataManipulation() ? 1 : 0) |
                              (md.supportsCatalogsInProcedureCalls() ? 2 : 0) |
                              (md.supportsCatalogsInTableDefinitions() ? 4 : 0) |
                              (md.supportsCatalogsInIndexDefinitions() ? 8 : 0) |
                              (md.supportsCatalogsInPrivilegeDefinitions() ? 16 : 0);
        reply.putInt(iQualifierUsage);                                   // iQualifierUsage
        reply.putInt(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY,
                     ResultSet.CONCUR_READ_ONLY) ? 1 : 0);               // iScrollConcurrency: READ_ONLY
        reply.putInt(md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY) ? 1 : 0);  // iScrollOptions
        reply.putInt(0);                                                 // iStaticSensitivity
        reply.putInt((md.supportsSubqueriesInComparisons() ? 1 : 0) |
                     (md.supportsSubqueriesInExists() ? 2 : 0) |
                     (md.supportsSubqueriesInIns() ? 4 : 0) |
                     (md.supportsSubqueriesInQuantifieds() ? 8 : 0) |
                     (md.supportsCorrelatedSubqueries() ? 16 : 0));      // iSubQueries
        int iTimeDate = functionBits(md.getTimeDateFunctions(), TIMEDATE_FNS);
        reply.putInt((iTimeDate & 0x2000) != 0 ? 0x1ff : 0);            // iTimeDateAdd: SQL_FN_TSI_* all
        reply.putInt((iTimeDate & 0x4000) != 0 ? 0x1ff : 0);            // iTimeDateDiff
        int iIsolations = 0;
        for (int iLevel = 1; iLevel <= 8; iLevel <<= 1) {
            if (md.supportsTransactionIsolationLevel(iLevel)) {
                iIsolations |= iLevel;
            }
        }
        reply.putInt(iIsolations);                                       // iTxnIsolationOption
        reply.putInt((md.supportsUnion() ? 1 : 0) | (md.supportsUnionAll() ? 2 : 0));  // iUnion
        // shorts
        reply.putShort(1);                                               // sAPIConformance: level 1
        reply.putShort(md.nullPlusNonNullIsNull() ? 0 : 1);              // sConcatNullBehavior
        reply.putShort(!md.supportsTableCorrelationNames() ? 0
                       : md.supportsDifferentTableCorrelationNames() ? 1 : 2);   // sCorrName
        reply.putShort(md.supportsOpenCursorsAcrossCommit() ? 2 : 1);    // sCursorCommitBehavior
        reply.putShort(md.supportsOpenCursorsAcrossRollback() ? 2 : 1);  // sCursorRollbackBehavior
        reply.putShort(!md.supportsGroupBy() ? 0 : md.supportsGroupByUnrelated() ? 3
                       : md.supportsGroupByBeyondSelect() ? 2 : 1);     // sGroupBy
        reply.putShort(md.storesUpperCaseIdentifiers() ? 1 : md.storesLowerCaseIdentifiers() ? 2
                       : md.supportsMixedCaseIdentifiers() ? 3 : 4);    // sIndentifierCase
        reply.putShort(clipShort(md.getMaxColumnNameLength()));          // sMaxColumnNameLen
        reply.putShort(clipShort(md.getMaxColumnsInGroupBy()));          // sMaxColsInGroupBy
        reply.putShort(clipShort(md.getMaxColumnsInIndex()));            // sMaxColsInIndex
        reply.putShort(clipShort(md.getMaxColumnsInOrderBy()));          // sMaxColsInOrderBy
        reply.putShort(clipShort(md.getMaxColumnsInSelect()));           // sMaxColsInSelect
        reply.putShort(clipShort(md.getMaxColumnsInTable()));            // sMaxColsInTable
        reply.putShort(clipShort(md.getMaxSchemaNameLength()));          // sMaxOwnerNameLen
        reply.putShort(clipShort(md.getMaxProcedureNameLength()));       // sMaxProcNameLen
        reply.putShort(clipShort(md.getMaxCatalogNameLength()));         // sMaxQualifierNameLen
        reply.putShort(clipShort(md.getMaxTableNameLength()));           // sMaxTableNameLen
        reply.putShort(clipShort(md.getMaxUserNameLength()));            // sMaxUserNameLength
        reply.putShort(md.supportsNonNullableColumns() ? 1 : 0);         // sNonNullableCols
        reply.putShort(md.nullsAreSortedHigh() ? 0 : md.nullsAreSortedLow() ? 1
                       : md.nullsAreSortedAtStart() ? 2 : 4);           // sNullCollation
        reply.putShort(clipShort(md.getMaxConnections()));               // sNumConnections
        reply.putShort(clipShort(md.getMaxStatements()));                // sNumStatements
        reply.putShort(iQualifierUsage == 0 ? 0 : md.isCatalogAtStart() ? 1 : 2);   // sQualifierLocation
        reply.putShort(md.storesUpperCaseQuotedIdentifiers() ? 1 : md.storesLowerCaseQuotedIdentifiers() ? 2
                       : md.supportsMixedCaseQuotedIdentifiers() ? 3 : 4);   // sQuotedIdentCase
        reply.putShort(0);                                               // sSAGConformance
        reply.putShort(md.supportsExtendedSQLGrammar() ? 2 : md.supportsCoreSQLGrammar() ? 1 : 0);  // sSQLConformance
        reply.putShort(!md.supportsTransactions() ? 0
                       : md.supportsDataDefinitionAndDataManipulationTransactions() ? 2
                       : md.dataDefinitionCausesTransactionCommit() ? 3
                       : md.dataDefinitionIgnoredInTransactions() ? 4 : 1);   // sTxnCapable
        // functions
        reply.putInt(md.supportsConvert() ? 1 : 0);                      // iConvertFunctions: SQL_FN_CVT_CONVERT
        reply.putInt(functionBits(md.getNumericFunctions(), NUMERIC_FNS));   // iNumericFunctions
        reply.putInt(functionBits(md.getStringFunctions(), STRING_FNS));     // iStringFunctions
        reply.putInt(functionBits(md.getSystemFunctions(), SYSTEM_FNS));     // iSystemFunctions
        reply.putInt(iTimeDate);                                         // iTimeDateFunctions
        // iConvertBigInt .. iConvertLongVarBinary
        boolean fConvert = md.supportsConvert();
        for (int iFrom : CVT_FIELDS) {
            int iBits = 0;
            for (int i = 0; fConvert && i < CVT_BITS.length; i++) {
                if (md.supportsConvert(iFrom, CVT_BITS[i])) {
                    iBits |= 1 << i;
                }
            }
            reply.putInt(iBits);
        }
    }

    /** ConnOptions in getConnOptions' order. */
    static void putConnOptions(Reply reply, Connection conn, int iPacketSize) throws SQLException {
        reply.putInt(conn.isReadOnly() ? 1 : 0);       // accessMode: 1 = read only
        reply.putInt(conn.getAutoCommit() ? 1 : 0);    // autoCommit
        reply.putString(conn.getCatalog());            // currentQualifier
        reply.putInt(0);                               // loginTimeout
        reply.putInt(iPacketSize);                     // packetSize
        reply.putInt(conn.getTransactionIsolation());  // txnIsolation
    }

    /** StmtOptions in getStmtOptions' order: the ODBC defaults of a new statement. */
    static void putStmtOptions(Reply reply) {
        reply.putInt(0);   // bindType: SQL_BIND_BY_COLUMN
        reply.putInt(1);   // concurrency: SQL_CONCUR_READ_ONLY
        reply.putInt(0);   // cursorType: SQL_CURSOR_FORWARD_ONLY
        reply.putInt(0);   // keySetSize
        reply.putInt(0);   // maxLength
        reply.putInt(0);   // maxRows
        reply.putInt(0);   // noScan: SQL_NOSCAN_OFF
        reply.putInt(0);   // queryTimeout
        reply.putInt(1);   // retrieveData: SQL_RD_ON
        reply.putInt(1);   // rowSetSize
        reply.putInt(0);   // simulateCursor: SQL_SC_NON_UNIQUE
        reply.putInt(0);   // useBookmarks: SQL_UB_OFF
        reply.putInt(0);   // validOpts
    }

    /** Table types (getTableTypes): H2's "BASE TABLE" is ODBC's "TABLE". */
    static void putTableTypes(Reply reply, DatabaseMetaData md) throws SQLException {
        ArrayList<String> list = new ArrayList<String>();
        try (ResultSet rs = md.getTableTypes()) {
            while (rs.next()) {
                list.add(odbcTableType(rs.getString(1)));
            }
        }
        reply.putInt(list.size());
        for (String sz : list) {
            reply.putString(sz);
            reply.putInt(0);
        }
        reply.putShort(0);
    }

    static String odbcTableType(String szType) {
        return "BASE TABLE".equals(szType) ? "TABLE" : szType;
    }

    /** TypeInfoSet from H2's getTypeInfo, DATA_TYPE as the ODBC code. */
    static void putTypeInfoSet(Reply reply, DatabaseMetaData md) throws SQLException {
        int iCountPos = reply.size();
        int n = 0;
        reply.putInt(0);
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) {
                n++;
                reply.putString(rs.getString("TYPE_NAME"));
                reply.putShort(odbcType(rs.getInt("DATA_TYPE")));
                reply.putInt(rs.getInt("PRECISION"));
                reply.putString(rs.getString("LITERAL_PREFIX"));
                reply.putString(rs.getString("LITERAL_SUFFIX"));
                reply.putString(rs.getString("CREATE_PARAMS"));
                reply.putShort(rs.getShort("NULLABLE"));
                reply.putShort(rs.getBoolean("CASE_SENSITIVE") ? 1 : 0);
                reply.putShort(rs.getShort("SEARCHABLE"));
                reply.putShort(rs.getBoolean("UNSIGNED_ATTRIBUTE") ? 1 : 0);
                reply.putShort(rs.getBoolean("FIXED_PREC_SCALE") ? 1 : 0);
                reply.putShort(rs.getBoolean("AUTO_INCREMENT") ? 1 : 0);
                reply.putString(rs.getString("LOCAL_TYPE_NAME"));
                reply.putShort(rs.getShort("MINIMUM_SCALE"));
                reply.putShort(rs.getShort("MAXIMUM_SCALE"));
            }
        }
        reply.patchInt(iCountPos, n);
        reply.putShort(0);
    }
}
