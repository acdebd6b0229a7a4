/*
 * Converts type codes both ways between the java.sql.Types numbering of the JDBC API and the ODBC
 * numbering the server uses, and names ODBC codes. Most codes are shared, so only the date/time
 * codes and a few JDBC-only types are remapped.
 */
package simba.jdbc;

import java.sql.Types;

/**
 * Mappings between java.sql.Types and the ODBC SQL type codes the server uses.
 */
public class SQLDefines {

    /** java.sql.Types code -> ODBC SQL type code. */
    public static int JavaTypeToODBC(int iJavaType) {
        // BOOLEAN, CLOB and BLOB collapse onto BIT, LONGVARCHAR and LONGVARBINARY, and
        // ODBCTypeToJava does not restore them: BOOLEAN maps to BIT, and BIT maps back to BIT.
        switch (iJavaType) {
            case Types.DATE:          return 9;
            case Types.TIME:          return 10;
            case Types.TIMESTAMP:     return 11;
            case Types.BOOLEAN:       return Types.BIT;
            case Types.CLOB:          return Types.LONGVARCHAR;
            case Types.BLOB:          return Types.LONGVARBINARY;
            default:                  return iJavaType;
        }
    }

    /** ODBC SQL type code -> java.sql.Types code. */
    public static int ODBCTypeToJava(int iODBCType) {
        // Only the three date/time codes differ; every other code passes through as the same
        // number.
        switch (iODBCType) {
            case 9:   return Types.DATE;
            case 10:  return Types.TIME;
            case 11:  return Types.TIMESTAMP;
            default:  return iODBCType;
        }
    }

    /** ODBC SQL type code -> type name. */
    public static String ODBCTypeToString(int iODBCType) {
        // Expects an ODBC code: Types.DATE itself is not listed and yields UNKNOWN, so convert
        // with JavaTypeToODBC first.
        switch (iODBCType) {
            case Types.CHAR:          return "CHAR";
            case Types.VARCHAR:       return "VARCHAR";
            case Types.LONGVARCHAR:   return "LONGVARCHAR";
            case Types.DECIMAL:       return "DECIMAL";
            case Types.NUMERIC:       return "NUMERIC";
            case Types.SMALLINT:      return "SMALLINT";
            case Types.INTEGER:       return "INTEGER";
            case Types.FLOAT:         return "FLOAT";
            case Types.REAL:          return "REAL";
            case Types.DOUBLE:        return "DOUBLE";
            case Types.BIT:           return "BIT";
            case Types.TINYINT:       return "TINYINT";
            case Types.BIGINT:        return "BIGINT";
            case Types.BINARY:        return "BINARY";
            case Types.VARBINARY:     return "VARBINARY";
            case Types.LONGVARBINARY: return "LONGVARBINARY";
            case 9:                   return "DATE";
            case 10:                  return "TIME";
            case 11:                  return "TIMESTAMP";
            default:                  return "UNKNOWN";
        }
    }

    /** ODBC's SQL_LEN_DATA_AT_EXEC macro: the target length of a data-at-execution parameter. */
    public static int SQL_LEN_DATA_AT_EXEC(int iLength) {
        // Example: a length of 500 gives -600 and a length of 0 gives -100, so the result for any
        // non-negative length is at most -100.
        return -100 - iLength;
    }
}
