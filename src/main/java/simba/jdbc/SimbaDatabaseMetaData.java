/*
 * Answers JDBC metadata questions for one connection in three ways: capability and limit queries
 * decode the values held in ConnectionInfo, the type and table-type lists become in-memory result
 * sets, and catalog queries allocate a server statement and run a catalog RPC on it. Every path
 * that reads connection state goes through ci() first, so once close() has cleared the fields such
 * calls throw SQLState 08003 instead of touching the server. Bit masks are decoded with bit() and
 * the name tables, unsigned 16-bit limits with u(), and Y/N strings with y(). Catalog result sets
 * own their statement and free it on close, while local ones carry their rows and no statement.
 * Anything the driver cannot answer throws the plain "Driver Not Capable." exception.
 */
package simba.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Simba JDBC DatabaseMetaData. Answers from the ODBC SQLGetInfo values the server
 * sent at connect time (ConnectionInfo), the type info set, and the server's catalog functions.
 */
public class SimbaDatabaseMetaData implements DatabaseMetaData {

    /**
     * Null only after close(); ci() uses this field as the open/closed flag for the whole object.
     */
    private ConnectionInfo m_ci;
    private String m_szURL;
    /**
     * Connection handle passed to SQLAllocStmtMP each time a catalog function needs a statement of
     * its own.
     */
    private Handle m_hDbc;
    private RPCInterface m_RPC;
    /**
     * Read only by getTypeInfo; a null set, or a set with a null type array, yields an empty
     * result set rather than an error.
     */
    private TypeInfoSet m_typeInfoSet;

    // Names of the ODBC SQL_FN_* bits, in bit order (null: no JDBC name of its own)
    private static final String[] NUM_FNS = { "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT",
        "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER",
        "RADIANS", "ROUND", "TRUNCATE" };
    /**
     * LOCATE appears at positions 5 and 16, so either bit names the same function; names()
     * collapses the two into one entry.
     */
    private static final String[] STR_FNS = { "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE",
        "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE",
        "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION" };
    /**
     * Only the three lowest bits of the system-function mask are read; higher bits are ignored
     * because names() stops at the array length.
     */
    private static final String[] SYS_FNS = { "USER", "DATABASE", "IFNULL" };
    private static final String[] TD_FNS = { "NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH",
        "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF",
        "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT" };
    // java.sql.Types in the order of the ODBC SQL_CVT_* bits
    private static final int[] CVT_TYPES = { Types.CHAR, Types.NUMERIC, Types.DECIMAL, Types.INTEGER,
        Types.SMALLINT, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.VARCHAR, Types.LONGVARCHAR, Types.BINARY,
        Types.VARBINARY, Types.BIT, Types.TINYINT, Types.BIGINT, Types.DATE, Types.TIME, Types.TIMESTAMP,
        Types.LONGVARBINARY };

    /**
     * Stores references without validating them; a null ConnectionInfo makes the object behave as
     * already closed.
     */
    public SimbaDatabaseMetaData(ConnectionInfo ci, String szURL, Handle hDbc, RPCInterface rpc, TypeInfoSet tis) {
        m_ci = ci;
        m_szURL = szURL;
        m_hDbc = hDbc;
        m_RPC = rpc;
        m_typeInfoSet = tis;
    }

    /** Drops the references; called by SimbaConnection.close. */
    public void close() {
        // After this, ci() and rpc() throw, so every ConnectionInfo-based answer and every catalog
        // call fails with SQLState 08003 rather than a NullPointerException.
        m_ci = null;
        m_szURL = null;
        m_hDbc = null;
        m_RPC = null;
        m_typeInfoSet = null;
    }

    // ---- helpers ----

    private ConnectionInfo ci() throws SQLException {
        // The driver name is prefixed to the message; 08003 is the SQLState callers can test for a
        // closed connection.
        if (m_ci == null)
            throw new SQLException(SimbaDriver.szDriverName + "Connection not open", "08003");
        return m_ci;
    }

    /**
     * Calls ci() only for its open check, so a catalog call after close() fails before m_RPC (then
     * null) is used.
     */
    private RPCInterface rpc() throws SQLException {
        ci();
        return m_RPC;
    }

    /**
     * Builds a new exception on every call with a message only and no SQLState; it does not check
     * whether the connection is open.
     */
    private static SQLException notCapable() {
        return new SQLException("Driver Not Capable.");
    }

    /**
     * Case-insensitive, so "y" also counts; null or any other text, including "N", gives false.
     */
    private static boolean y(String s) { return "Y".equalsIgnoreCase(s); }

    /**
     * True when any bit of iBit is set in iMask; for example bit(6, 2) is true and bit(6, 1) is
     * false.
     */
    private static boolean bit(int iMask, int iBit) { return (iMask & iBit) != 0; }

    /**
     * Reads the short as unsigned: a limit of 40000 arrives as -25536 and comes back as 40000, and
     * (short) -1 becomes 65535.
     */
    private static int u(short s) { return s & 0xFFFF; }   // ODBC SQLUSMALLINT

    /**
     * Bit i of the mask selects aszNames[i]; for example mask 0b101 with NUM_FNS gives "ABS,ASIN".
     * The LinkedHashSet keeps first-seen order while dropping repeated names, and a zero mask
     * yields an empty string.
     */
    private static String names(int iMask, String[] aszNames) {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        for (int i = 0; i < aszNames.length; i++)
            if (bit(iMask, 1 << i)) set.add(aszNames[i]);
        return String.join(",", set);
    }

    /**
     * Returns the iPart-th run of digits in the DBMS version text. For "09.00.1399", part 0 finds
     * "09" and returns 9, and part 1 finds "00" and returns 0.
     */
    private int dbVersion(int iPart) throws SQLException {
        String sz = ci().szDBMSVersion;
        Matcher m = Pattern.compile("\\d+").matcher(sz == null ? "" : sz);
        // Each find() moves past one more digit run; if the text has fewer runs than requested,
        // for example part 1 of "12", the answer is 0.
        for (int i = 0; i <= iPart; i++)
            if (!m.find()) return 0;
        // A digit run too large for int, such as "99999999999", throws NumberFormatException and
        // is reported as 0.
        try { return Integer.parseInt(m.group()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Linear search of CVT_TYPES; the index found is also the bit position of that type in every
     * conversion mask, and -1 marks a type with no ODBC conversion bit.
     */
    private static int cvtIndex(int iType) {
        for (int i = 0; i < CVT_TYPES.length; i++)
            if (CVT_TYPES[i] == iType) return i;
        return -1;
    }

    /**
     * True when any of the three lowest outer-join capability bits is set, or when the outer-join
     * string is non-empty and not "N", so both ways of reporting outer joins count.
     */
    private boolean ojAny() throws SQLException {
        String sz = ci().szOuterJoins;
        return bit(ci().iOJCapabilities, 1 | 2 | 4) || (sz != null && !sz.isEmpty() && !"N".equalsIgnoreCase(sz));
    }

    /** The catalog functions: one statement of their own, rows through row fetch. */
    private ResultSet catalog(int iFunction, String... aszArgs) throws SQLException {
        // rpc() performs the open check; allocation happens outside the try because, if it fails,
        // there is no statement to free yet.
        RPCInterface rpc = rpc();
        Handle hStmt = rpc.SQLAllocStmtMP(m_hDbc);
        ColumnInfoSet cis = new ColumnInfoSet();
        try {
            // Fills cis with the result columns; the rows are fetched later by the returned result
            // set through the same statement.
            rpc.SQLCatalogMP(hStmt, iFunction, aszArgs, cis);
        } catch (SQLException e) {
            // A failure while freeing is swallowed so that the caller sees the catalog error, not
            // the cleanup error.
            try { rpc.SQLFreeStmtSP(hStmt); } catch (SQLException ignore) {}
            throw e;
        }
        // SimbaResultSet.close leaves the statement to its owner: here that is the result set itself
        return new SimbaResultSet(-1, rpc, rpc.m_connProps, hStmt, new SimbaResultSetMetaData(cis), false, null) {
            // Kept on the subclass so close() can free the statement that SimbaResultSet.close
            // does not free.
            private Handle m_hOwnStmt = hStmt;
            public void close() {
                super.close();
                // Clearing the handle after the first close makes repeated close() calls free the
                // statement only once; a failure while freeing is ignored.
                if (m_hOwnStmt != null)
                    try { rpc.SQLFreeStmtSP(m_hOwnStmt); } catch (Exception ignore) {}
                m_hOwnStmt = null;
            }
        };
    }

    /** A result set held locally: ODBC column types (12 VARCHAR, 4 INTEGER, 5 SMALLINT, -7 BIT). */
    private ResultSet local(String[] aszNames, int[] aiTypes, Object[][] aaRows) throws SQLException {
        // No statement is allocated: the rows come only from the DataSet, and rpc() serves just
        // the open check and the connection properties.
        RPCInterface rpc = rpc();
        ColumnInfoSet cis = new ColumnInfoSet();
        cis.m_aColumnInfo = new ColumnInfo[aszNames.length];
        for (int i = 0; i < aszNames.length; i++) {
            int t = aiTypes[i];
            // Precision and length follow the type code: VARCHAR 128/128, INTEGER 10/4, SMALLINT
            // 5/2, and BIT or any other code 1/1.
            int iPrec = t == 12 ? 128 : t == 4 ? 10 : t == 5 ? 5 : 1;
            int iLen = t == 12 ? 128 : t == 4 ? 4 : t == 5 ? 2 : 1;
            // The first argument is the precision itself for VARCHAR and BIT (128 and 1) and
            // precision plus one for INTEGER and SMALLINT (11 and 6). aszNames and aiTypes must
            // have equal lengths, and each row must match them in order.
            cis.m_aColumnInfo[i] = new ColumnInfo(t == 12 || t == -7 ? iPrec : iPrec + 1, iLen, 0, (short) t,
                    iPrec, 0, (short) 1, aszNames[i], aszNames[i], null, null, null);
        }
        SimbaResultSetMetaData md = new SimbaResultSetMetaData(cis);
        DataSet ds = new DataSet(null, null, md);
        // The rows are attached as given, so the caller's array becomes the result set's data.
        ds.m_aaObjects = aaRows;
        // Marking the DataSet complete means the result set never asks the server for more rows,
        // which it could not do since it has no statement handle.
        ds.m_fMoreData = false;
        return new SimbaResultSet(-1, rpc, rpc.m_connProps, null, md, false, ds);
    }

    /**
     * Booleans are passed to the catalog RPC as the strings "1" and "0".
     */
    private static String b(boolean f) { return f ? "1" : "0"; }

    // ---- answered from ConnectionInfo ----

    public boolean allProceduresAreCallable() throws SQLException { return y(ci().szAccessProcs); }
    public boolean allTablesAreSelectable() throws SQLException { return y(ci().szAccessTables); }
    public boolean isReadOnly() throws SQLException { return y(ci().szDSReadOnly); }
    public String getDatabaseProductName() throws SQLException { return ci().szDBMSName; }
    public String getDatabaseProductVersion() throws SQLException { return ci().szDBMSVersion; }
    public int getDatabaseMajorVersion() throws SQLException { return dbVersion(0); }
    public int getDatabaseMinorVersion() throws SQLException { return dbVersion(1); }
    public String getIdentifierQuoteString() throws SQLException { return ci().szIdentifierQuoteChars; }
    public String getSQLKeywords() throws SQLException { return ci().szKeywords; }
    public String getExtraNameCharacters() throws SQLException { return ci().szSpecialChars; }
    public String getSearchStringEscape() throws SQLException { return ci().szEscape; }
    public String getSchemaTerm() throws SQLException { return ci().szOwnerTerm; }
    public String getProcedureTerm() throws SQLException { return ci().szProcedureTerm; }
    public String getCatalogTerm() throws SQLException { return ci().szQualifierTerm; }
    public String getCatalogSeparator() throws SQLException { return ci().szQualifierNameSeparator; }
    /**
     * Only location value 1 counts as "at start"; any other value gives false.
     */
    public boolean isCatalogAtStart() throws SQLException { return ci().sQualifierLocation == 1; }
    /**
     * Each function list decodes its own capability mask against its own name table, so a bit
     * beyond the table length is never reported.
     */
    public String getNumericFunctions() throws SQLException { return names(ci().iNumericFunctions, NUM_FNS); }
    public String getStringFunctions() throws SQLException { return names(ci().iStringFunctions, STR_FNS); }
    public String getSystemFunctions() throws SQLException { return names(ci().iSystemFunctions, SYS_FNS); }
    public String getTimeDateFunctions() throws SQLException { return names(ci().iTimeDateFunctions, TD_FNS); }

    /**
     * Each collation value from 0, 1, 2 and 4 makes exactly one of these four methods true; any
     * other value makes all four false.
     */
    public boolean nullsAreSortedHigh() throws SQLException { return ci().sNullCollation == 0; }
    public boolean nullsAreSortedLow() throws SQLException { return ci().sNullCollation == 1; }
    public boolean nullsAreSortedAtStart() throws SQLException { return ci().sNullCollation == 2; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return ci().sNullCollation == 4; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return ci().sConcatNullBehavior == 0; }

    /**
     * sIndentifierCase and sQuotedIdentCase are decoded the same way: 1 upper, 2 lower, 3
     * mixed-case support, 4 stored mixed, so at most one of each four is true.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return ci().sIndentifierCase == 3; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return ci().sIndentifierCase == 1; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return ci().sIndentifierCase == 2; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return ci().sIndentifierCase == 4; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return ci().sQuotedIdentCase == 3; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return ci().sQuotedIdentCase == 1; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return ci().sQuotedIdentCase == 2; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return ci().sQuotedIdentCase == 4; }

    /**
     * Add-column is bit 1 and drop-column is bit 2 of the same ALTER TABLE mask.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return bit(ci().iAlterTable, 1); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return bit(ci().iAlterTable, 2); }
    public boolean supportsColumnAliasing() throws SQLException { return y(ci().szColumnAlias); }
    public boolean supportsConvert() throws SQLException { return bit(ci().iConvertFunctions, 1); }
    /**
     * The mask array is built in CVT_TYPES order, so aiMasks[i] holds the conversions from
     * CVT_TYPES[i]. For VARCHAR to INTEGER, iFrom is 8, iTo is 3, and the answer is bit 8 (1 << 3)
     * of iConvertVarChar.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        ConnectionInfo c = ci();
        int[] aiMasks = { c.iConvertChar, c.iConvertNumeric, c.iConvertDecimal, c.iConvertInteger,
            c.iConvertSmallInt, c.iConvertFloat, c.iConvertReal, c.iConvertDouble, c.iConvertVarChar,
            c.iConvertLongVarChar, c.iConvertBinary, c.iConvertVarBinary, c.iConvertBit, c.iConvertTinyInt,
            c.iConvertBigInt, c.iConvertDate, c.iConvertTime, c.iConvertTimestamp, c.iConvertLongVarBinary };
        int iFrom = cvtIndex(fromType), iTo = cvtIndex(toType);
        // A type not in CVT_TYPES on either side gives false without reading any mask.
        return iFrom >= 0 && iTo >= 0 && bit(aiMasks[iFrom], 1 << iTo);
    }
    /**
     * Any non-zero value allows correlation names; only value 1 also means they may differ from
     * the table names.
     */
    public boolean supportsTableCorrelationNames() throws SQLException { return ci().sCorrName != 0; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return ci().sCorrName == 1; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return y(ci().szExprInOrderBy); }
    /**
     * Unrelated ORDER BY columns are allowed only when the server reports "N" for requiring them
     * in the select list; null gives false.
     */
    public boolean supportsOrderByUnrelated() throws SQLException { return "N".equalsIgnoreCase(ci().szOrderByInSelect); }
    /**
     * Any non-zero value means GROUP BY is supported; value 2 or 3 allows columns beyond the
     * select list, and only 3 allows unrelated ones.
     */
    public boolean supportsGroupBy() throws SQLException { return ci().sGroupBy != 0; }
    public boolean supportsGroupByUnrelated() throws SQLException { return ci().sGroupBy == 3; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return ci().sGroupBy == 2 || ci().sGroupBy == 3; }
    public boolean supportsLikeEscapeClause() throws SQLException { return y(ci().szLikeEscapes); }
    public boolean supportsMultipleResultSets() throws SQLException { return y(ci().szMultResultSets); }
    public boolean supportsMultipleTransactions() throws SQLException { return y(ci().szMultActiveTxns); }
    public boolean supportsNonNullableColumns() throws SQLException { return ci().sNonNullableCols == 1; }
    // SQL_ODBC_SQL_CONFORMANCE: 0 minimum, 1 core, 2 extended grammar; core grammar is taken as SQL-92 entry level
    public boolean supportsMinimumSQLGrammar() throws SQLException { return ci().sSQLConformance >= 0; }
    /**
     * The levels are cumulative, so extended implies core, which in turn implies minimum; minimum
     * is true for any non-negative value.
     */
    public boolean supportsCoreSQLGrammar() throws SQLException { return ci().sSQLConformance >= 1; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return ci().sSQLConformance >= 2; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return ci().sSQLConformance >= 1; }
    /**
     * Intermediate and full SQL-92 levels cannot be derived from the conformance value, so both
     * throw instead of answering false.
     */
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw notCapable(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw notCapable(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return y(ci().szIEF); }
    public boolean supportsOuterJoins() throws SQLException { return ojAny(); }
    /**
     * Full outer joins are recognised either by bit 4 of the capability mask or by an outer-join
     * string of "F".
     */
    public boolean supportsFullOuterJoins() throws SQLException { return bit(ci().iOJCapabilities, 4) || "F".equalsIgnoreCase(ci().szOuterJoins); }
    /**
     * Returns the same answer as supportsOuterJoins.
     */
    public boolean supportsLimitedOuterJoins() throws SQLException { return ojAny(); }

    /**
     * Schema usage bits 1, 2, 4, 8 and 16 map to data manipulation, procedure calls, table
     * definitions, index definitions and privilege definitions; catalog usage below uses the same
     * bit order.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException { return bit(ci().iOwnerUsage, 1); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return bit(ci().iOwnerUsage, 2); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return bit(ci().iOwnerUsage, 4); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return bit(ci().iOwnerUsage, 8); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return bit(ci().iOwnerUsage, 16); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return bit(ci().iQualifierUsage, 1); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return bit(ci().iQualifierUsage, 2); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return bit(ci().iQualifierUsage, 4); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return bit(ci().iQualifierUsage, 8); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return bit(ci().iQualifierUsage, 16); }

    /**
     * Positioned delete, positioned update and SELECT FOR UPDATE are bits 1, 2 and 4 of one mask.
     */
    public boolean supportsPositionedDelete() throws SQLException { return bit(ci().iPosStatements, 1); }
    public boolean supportsPositionedUpdate() throws SQLException { return bit(ci().iPosStatements, 2); }
    public boolean supportsSelectForUpdate() throws SQLException { return bit(ci().iPosStatements, 4); }
    public boolean supportsStoredProcedures() throws SQLException { return y(ci().szProcedures); }
    /**
     * Subquery contexts are bits 1 to 16 of one mask, ending with correlated subqueries at 16.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException { return bit(ci().iSubQueries, 1); }
    public boolean supportsSubqueriesInExists() throws SQLException { return bit(ci().iSubQueries, 2); }
    public boolean supportsSubqueriesInIns() throws SQLException { return bit(ci().iSubQueries, 4); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return bit(ci().iSubQueries, 8); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return bit(ci().iSubQueries, 16); }
    public boolean supportsUnion() throws SQLException { return bit(ci().iUnion, 1); }
    public boolean supportsUnionAll() throws SQLException { return bit(ci().iUnion, 2); }
    // SQL_CURSOR_COMMIT/ROLLBACK_BEHAVIOR: 0 delete, 1 close (prepared statements kept), 2 preserve
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return ci().sCursorCommitBehavior == 2; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return ci().sCursorRollbackBehavior == 2; }
    /**
     * Statements stay open for any behavior of 1 or more, while cursors stay open only at 2, so a
     * value of 1 answers true here and false above.
     */
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return ci().sCursorCommitBehavior >= 1; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return ci().sCursorRollbackBehavior >= 1; }

    /**
     * Limits stored as int are returned unchanged; the 16-bit ones go through u() so values above
     * 32767 do not turn negative.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return ci().iMaxBinaryLiteral; }
    public int getMaxCharLiteralLength() throws SQLException { return ci().iMaxCharLiteral; }
    public int getMaxColumnNameLength() throws SQLException { return u(ci().sMaxColumnNameLen); }
    public int getMaxColumnsInGroupBy() throws SQLException { return u(ci().sMaxColsInGroupBy); }
    public int getMaxColumnsInIndex() throws SQLException { return u(ci().sMaxColsInIndex); }
    public int getMaxColumnsInOrderBy() throws SQLException { return u(ci().sMaxColsInOrderBy); }
    public int getMaxColumnsInSelect() throws SQLException { return u(ci().sMaxColsInSelect); }
    public int getMaxColumnsInTable() throws SQLException { return u(ci().sMaxColsInTable); }
    public int getMaxConnections() throws SQLException { return u(ci().sNumConnections); }
    public int getMaxIndexLength() throws SQLException { return ci().iMaxIndexSize; }
    public int getMaxSchemaNameLength() throws SQLException { return u(ci().sMaxOwnerNameLen); }
    public int getMaxProcedureNameLength() throws SQLException { return u(ci().sMaxProcNameLen); }
    public int getMaxCatalogNameLength() throws SQLException { return u(ci().sMaxQualifierNameLen); }
    public int getMaxRowSize() throws SQLException { return ci().iMaxRowSize; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return y(ci().szMaxRowSizeLongs); }
    public int getMaxStatementLength() throws SQLException { return ci().iMaxStmtLength; }
    public int getMaxStatements() throws SQLException { return u(ci().sNumStatements); }
    public int getMaxTableNameLength() throws SQLException { return u(ci().sMaxTableNameLen); }
    public int getMaxTablesInSelect() throws SQLException { return ci().iMaxTablesInSelect; }
    public int getMaxUserNameLength() throws SQLException { return u(ci().sMaxUserNameLength); }

    // SQL_TXN_* bits 1, 2, 4, 8 equal JDBC's TRANSACTION_* levels
    public int getDefaultTransactionIsolation() throws SQLException { return ci().iDefaultIsolation; }
    public boolean supportsTransactions() throws SQLException { return ci().sTxnCapable != 0; }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // TRANSACTION_NONE is 0, which bit() could never match, so it is answered from the
        // transaction capability instead. Other levels are tested as masks: READ_COMMITTED (2)
        // checks bit 2, and a value that is not a single bit passes when any of its bits is set.
        return level == Connection.TRANSACTION_NONE ? ci().sTxnCapable == 0 : bit(ci().iTxnIsolationOption, level);
    }
    /**
     * Capability value 2 means both DDL and DML; values 1, 3 and 4 each mean DML only, with 3 and
     * 4 also selecting the two DDL methods below.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return ci().sTxnCapable == 2; }
    // ODBC: SQL_TC_DML, SQL_TC_DDL_COMMIT and SQL_TC_DDL_IGNORE all mean "transactions hold only DML"
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { int t = ci().sTxnCapable; return t == 1 || t == 3 || t == 4; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return ci().sTxnCapable == 3; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return ci().sTxnCapable == 4; }

    // ---- the driver itself ----

    public String getURL() throws SQLException { ci(); return m_szURL; }
    /**
     * Reads the user property from the connection properties held by the RPC layer; returns null
     * when there are no properties.
     */
    public String getUserName() throws SQLException { return rpc().m_connProps == null ? null : rpc().m_connProps.getProperty(SimbaDriver.m_prop_User); }
    public String getDriverName() throws SQLException { return "DBIntegrator JDBC Client"; }
    /**
     * Joins the driver's major and minor numbers with a dot, for example 3 and 1 give "3.1".
     */
    public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
    /**
     * Asks the driver object in SimbaDriver.theOne, with no open check, so these still answer
     * after close().
     */
    public int getDriverMajorVersion() { return SimbaDriver.theOne.getMajorVersion(); }
    public int getDriverMinorVersion() { return SimbaDriver.theOne.getMinorVersion(); }
    /**
     * The JDBC level is fixed at 4.2 and does not depend on the server.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    // the driver's result sets are forward only and read only (SimbaConnection.createStatement)
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    /**
     * Only the forward-only, read-only pairing is accepted; every other type or concurrency gives
     * false.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    // ---- local result sets ----

    public ResultSet getTypeInfo() throws SQLException {
        // The open check comes first, so a closed connection fails even if a type set is still
        // available.
        ci();
        TypeInfo[] aTypes = m_typeInfoSet == null || m_typeInfoSet.m_aTypes == null ? new TypeInfo[0] : m_typeInfoSet.m_aTypes;
        Object[][] aaRows = new Object[aTypes.length][];
        for (int i = 0; i < aTypes.length; i++) {
            TypeInfo t = aTypes[i];
            // The ODBC data type is mapped to its java.sql.Types value, and the flag columns are
            // narrowed to byte for the BIT-typed columns; FIXED_PREC_SCALE is filled from the
            // money flag.
            aaRows[i] = new Object[] { t.szTypeName, Integer.valueOf(SQLDefines.ODBCTypeToJava(t.sDataType)),
                Integer.valueOf(t.iPrecision), t.szLiteralPrefix, t.szLiteralSuffix, t.szCreateParams,
                Short.valueOf(t.sNullable), Byte.valueOf((byte) t.sCaseSensitive), Short.valueOf(t.sSearchable),
                Byte.valueOf((byte) t.sUnsigned), Byte.valueOf((byte) t.sMoney), Byte.valueOf((byte) t.sAutoIncrement),
                t.szLocalTypeName, Short.valueOf(t.sMinScale), Short.valueOf(t.sMaxScale) };
        }
        // The name, type and row-value lists each hold 15 entries in the same order; changing one
        // of them means changing all three.
        return local(new String[] { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
                "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE" },
            new int[] { 12, 4, 4, 12, 12, 12, 5, -7, 5, -7, -7, -7, 12, 5, 5 }, aaRows);
    }

    public ResultSet getTableTypes() throws SQLException {
        // A null table-type list gives a result set with no rows; each type becomes one
        // single-column row.
        String[] asz = ci().aszTableTypes == null ? new String[0] : ci().aszTableTypes;
        Object[][] aaRows = new Object[asz.length][];
        for (int i = 0; i < asz.length; i++)
            aaRows[i] = new Object[] { asz[i] };
        return local(new String[] { "TABLE_TYPE" }, new int[] { 12 }, aaRows);
    }

    // ---- catalog functions (server side) ----

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The type filter is sent as one comma-joined string, for example {"TABLE","VIEW"} becomes
        // "TABLE,VIEW", while null stays null to mean no filter.
        return catalog(RPCInterface.SQL_API_TABLES, catalog, schemaPattern, tableNamePattern, types == null ? null : String.join(",", types));
    }
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return catalog(RPCInterface.SQL_API_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(RPCInterface.SQL_API_PRIMARY_KEYS, catalog, schema, table);
    }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(RPCInterface.SQL_API_IMPORTED_KEYS, catalog, schema, table);
    }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(RPCInterface.SQL_API_EXPORTED_KEYS, catalog, schema, table);
    }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // The parent table's three name parts come first, then the foreign table's, in the order
        // the catalog RPC receives them.
        return catalog(RPCInterface.SQL_API_CROSS_REFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // The two flags travel as "1"/"0" strings through b(), like every other catalog argument,
        // which is always a string.
        return catalog(RPCInterface.SQL_API_INDEX_INFO, catalog, schema, table, b(unique), b(approximate));
    }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return catalog(RPCInterface.SQL_API_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
    }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return catalog(RPCInterface.SQL_API_PROCEDURE_COLUMNS, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }
    /**
     * Sends no arguments, so every schema the server lists is returned.
     */
    public ResultSet getSchemas() throws SQLException { return catalog(RPCInterface.SQL_API_SCHEMAS); }
    // message 21 function 10 takes no arguments: only the unfiltered form can be answered
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Only a null catalog with a null or "%" pattern is accepted; any other filter throws
        // before the connection is checked or a statement is allocated.
        if (catalog != null || (schemaPattern != null && !"%".equals(schemaPattern))) throw notCapable();
        return getSchemas();
    }
    public ResultSet getCatalogs() throws SQLException { return catalog(RPCInterface.SQL_API_CATALOGS); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return catalog(RPCInterface.SQL_API_COLUMN_PRIVILEGES, catalog, schema, table, columnNamePattern);
    }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return catalog(RPCInterface.SQL_API_TABLE_PRIVILEGES, catalog, schemaPattern, tableNamePattern);
    }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // The scope integer is sent as its decimal text, for example 1 becomes "1".
        return catalog(RPCInterface.SQL_API_BEST_ROW_IDENTIFIER, catalog, schema, table, Integer.toString(scope), b(nullable));
    }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return catalog(RPCInterface.SQL_API_VERSION_COLUMNS, catalog, schema, table);
    }

    // ---- Driver Not Capable ----

    public Connection getConnection() throws SQLException { throw notCapable(); }
    public boolean usesLocalFiles() throws SQLException { throw notCapable(); }
    public boolean usesLocalFilePerTable() throws SQLException { throw notCapable(); }
    public int getMaxCursorNameLength() throws SQLException { throw notCapable(); }
    public boolean supportsBatchUpdates() throws SQLException { throw notCapable(); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw notCapable(); }
    public boolean updatesAreDetected(int type) throws SQLException { throw notCapable(); }
    public boolean deletesAreDetected(int type) throws SQLException { throw notCapable(); }
    public boolean insertsAreDetected(int type) throws SQLException { throw notCapable(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notCapable(); }
    public boolean supportsSavepoints() throws SQLException { throw notCapable(); }
    public boolean supportsNamedParameters() throws SQLException { throw notCapable(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw notCapable(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw notCapable(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notCapable(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notCapable(); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notCapable(); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw notCapable(); }
    public int getResultSetHoldability() throws SQLException { throw notCapable(); }
    public int getSQLStateType() throws SQLException { throw notCapable(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw notCapable(); }
    public boolean supportsStatementPooling() throws SQLException { throw notCapable(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw notCapable(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notCapable(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notCapable(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw notCapable(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw notCapable(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw notCapable(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notCapable(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw notCapable(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notCapable(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notCapable(); }
}
