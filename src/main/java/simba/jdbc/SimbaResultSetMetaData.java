/*
 * Answers JDBC column-metadata queries for one result by reading an array of per-column records
 * held in a ColumnInfoSet. Callers number columns from 1 and the array is indexed from 0. Each
 * per-column getter first runs checkColumn, then reads one field of the matching record. The
 * ColumnInfoSet is held by reference, so records filled in after construction become visible, and
 * close empties the set in place.
 */
package simba.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class SimbaResultSetMetaData implements ResultSetMetaData {
    /**
     * Mutable public statics holding 0, 1 and 2; isNullable returns the record's sNullable
     * directly rather than going through any of these.
     */
    public static int columnNoNulls = 0;
    public static int columnNullable = 1;
    public static int columnNullableUnknown = 2;

    /**
     * Null after close; checkColumn and getColumnCount both treat a null set or a null record
     * array as having no columns.
     */
    private ColumnInfoSet m_ColumnInfoSet = null;

    public SimbaResultSetMetaData(ColumnInfoSet colInfoSet) {
        m_ColumnInfoSet = colInfoSet;
    }
    
    /**
     * Runs close when the object is garbage-collected, which also empties the shared
     * ColumnInfoSet.
     */
    protected void finalize() {
        this.close();
    }
    
    /**
     * Clears each record slot, then the array, then this object's reference. Because the set is
     * shared, any other holder of it, such as a caller of getColumnInfoSet, sees it emptied. A
     * second call finds the field null and does nothing more.
     */
    public void close() { 
        if ((m_ColumnInfoSet != null) && (m_ColumnInfoSet.m_aColumnInfo != null)) {
            for (int i =0; i < m_ColumnInfoSet.m_aColumnInfo.length; ++i) {
                 m_ColumnInfoSet.m_aColumnInfo[i]=null;
            }
            m_ColumnInfoSet.m_aColumnInfo=null;
        }
        m_ColumnInfoSet=null;
    }
    
    /**
     * Valid columns run from 1 to the record count. With 3 records, column 4 fails because 3 < 4,
     * and column 0 fails the <= 0 test, so callers can index column - 1 without leaving the array.
     */
    private void checkColumn(int column) throws SQLException {
        if ((m_ColumnInfoSet == null) || (m_ColumnInfoSet.m_aColumnInfo == null) || (m_ColumnInfoSet.m_aColumnInfo.length < column) || (column <= 0)) {
            throw new SQLException(SimbaDriver.szDriverName + "Invalid column number", "S1002", 0);
        }
    }

    protected int getSQLType(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].sSQLType;
    }

    /**
     * Returns the live shared set rather than a copy, so changes made through it affect this
     * object.
     */
    protected ColumnInfoSet getColumnInfoSet() throws SQLException {
        return m_ColumnInfoSet;
    }

    /**
     * Returns 0 instead of throwing once closed or before any records exist.
     */
    public int getColumnCount() throws SQLException {
        if ((m_ColumnInfoSet == null) || (m_ColumnInfoSet.m_aColumnInfo == null))
            return 0;
        return m_ColumnInfoSet.m_aColumnInfo.length;
    }

    public String getCatalogName(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].szQualifierName;  
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].iDispSize;
    }

    public String getColumnLabel(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].szColumnLabel;
    }

    public String getColumnName(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].szColumnName;
    }

    /**
     * Returns true at the first record whose type is LONGVARCHAR or LONGVARBINARY, or whose
     * iLength exceeds lengthLimit; with a limit of 9200, a length of 9201 qualifies. Returns false
     * when there are no records.
     */
    public boolean containsLongData(int lengthLimit) {
        int index=0;
        if (m_ColumnInfoSet != null && m_ColumnInfoSet.m_aColumnInfo != null) {
            for (index=0; index < m_ColumnInfoSet.m_aColumnInfo.length; index++) {
                // These java.sql.Types values, -1 and -4, equal the raw codes that getColumnType
                // maps to the same two types.
                if ((m_ColumnInfoSet.m_aColumnInfo[index].sSQLType == Types.LONGVARCHAR)||(m_ColumnInfoSet.m_aColumnInfo[index].sSQLType == Types.LONGVARBINARY)||(m_ColumnInfoSet.m_aColumnInfo[index].iLength>lengthLimit)) {
                    return true;
                }
            }
        }
        else return false;
        return false;
    }

    // maps ODBC SQL type codes to java.sql.Types
    public int getColumnType(int column) throws SQLException {
        checkColumn(column);
        switch (m_ColumnInfoSet.m_aColumnInfo[column - 1].sSQLType) {
            case 1:
                return Types.CHAR;
            case 12:
                return Types.VARCHAR;
            case -1:
                return Types.LONGVARCHAR;
            case 3:
                return Types.DECIMAL;
            case 2:
                return Types.NUMERIC;
            case 5:
                return Types.SMALLINT;
            case 4:
                return Types.INTEGER;
            case 6:
                return Types.FLOAT;
            case 7:
                return Types.REAL;
            case 8:
                return Types.DOUBLE;
            case -7:
                return Types.BIT;
            case -6:
                return Types.TINYINT;
            case -5:
                return Types.BIGINT;
            case -2:
                return Types.BINARY;
            case -3:
                return Types.VARBINARY;
            case -4:
                return Types.LONGVARBINARY;
            case 9:
                return Types.DATE;
            case 10:
                return Types.TIME;
            case 11:
                return Types.TIMESTAMP;
        }
        // Any code not listed above is reported as Types.NULL instead of raising an error.
        return Types.NULL;
    }

    /**
     * Unlike getColumnType, passes the raw ODBC code to SQLDefines, so the name comes from the
     * unmapped code.
     */
    public String getColumnTypeName(int column) throws SQLException {
        checkColumn(column);
        return SQLDefines.ODBCTypeToString(m_ColumnInfoSet.m_aColumnInfo[column - 1].sSQLType);
    }

    public int getPrecision(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].iPrecision;
    }

    public int getScale(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].sScale;
    }

    public String getSchemaName(int column) throws SQLException {
        checkColumn(column);  
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].szOwnerName;
    }

    public String getTableName(int column) throws SQLException {
        checkColumn(column);  
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].szTableName;
    }

    public int isNullable(int column) throws SQLException {
        checkColumn(column);
        return m_ColumnInfoSet.m_aColumnInfo[column - 1].sNullable;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        checkColumn(column);
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) !=0) && (m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) == 0;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        checkColumn(column);
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0);
    }

    public boolean isCurrency(int column) throws SQLException {
        checkColumn(column);         
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        checkColumn(column);                 
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0) && ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0);
    }

    public boolean isReadOnly(int column) throws SQLException {
        checkColumn(column);         
        return (((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0) && ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) == 0));      
    }

    /**
     * Defined only as the negation of isReadOnly, which also performs the column check.
     */
    public boolean isWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    public boolean isSearchable(int column) throws SQLException {
        checkColumn(column);        
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0);      
    }

    public boolean isSigned(int column) throws SQLException {
        checkColumn(column); 
        return ((m_ColumnInfoSet.m_aColumnInfo[column - 1].iAttributes & 0) != 0);      
    }

    /**
     * Passes both the raw ODBC code and the 1-based column number to DataSet.
     */
    public String getColumnClassName(int column) throws SQLException {
        checkColumn(column);
        return DataSet.getColumnClassName(m_ColumnInfoSet.m_aColumnInfo[column - 1].sSQLType , column);
    }

    /**
     * Both wrapper methods reject every call with an SQLException.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
}
