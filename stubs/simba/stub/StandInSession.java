// Stand-in for the DBIntegrator server, handing each call to H2: this file is one client
// connection's session. It keeps the connection and statement handles and carries out each
// request of RPCInterface on the H2 Connection/Statement/ResultSet behind the handle.
package simba.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import simba.stub.StandInCoder.Column;
import simba.stub.StandInCoder.ColumnStat;
import simba.stub.StandInServer.Reply;
import simba.stub.StandInServer.Request;

/**
 * Dispatches each decoded request by its type to a method that looks up the connection or
 * statement handle in one of two maps, runs the matching JDBC call on H2 and writes the answer
 * into the reply, with any exception turned into an error code there. Connections, statements and
 * their result sets stay open between requests, so fetch, array fetch and long-data calls read on
 * from the row where the last one stopped, and a row read ahead past a full array block is kept
 * pending for the next call. The connect string sets the character set and the client buffer size
 * that later replies must fit.
 */
final class StandInSession {

    private final StandInServer m_server;
    private Charset m_charset = Charset.defaultCharset();
    private int m_iArrayBufferSize = 8;
    private int m_iBufferSize = clientBufferSize(8);
    private final Map<Integer, Connection> m_dbcs = new HashMap<Integer, Connection>();
    private final Map<Integer, Stmt> m_stmts = new HashMap<Integer, Stmt>();

    StandInSession(StandInServer server) {
        m_server = server;
    }

    // The client's receive buffer (PackBuffer): max(8192 + 30, 100 + (ArrayBufferSize + 1) * 1024).
    private static int clientBufferSize(int iArrayBufferSize) {
        return Math.max(8192 + 30, 100 + (iArrayBufferSize + 1) * 1024);
    }

    int getBufferSize() {
        return m_iBufferSize;
    }

    /** A handle the session does not know: the reply is SQL_INVALID_HANDLE. */
    private static final class InvalidHandle extends SQLException {
        private static final long serialVersionUID = 1L;

        InvalidHandle(int h) {
            super("Invalid handle " + h, "HY000", 0);
        }
    }

    /** The server side of a statement handle. */
    private static final class Stmt {
        final int m_hDbc;
        final Connection m_conn;
        Statement m_stmt;                 // for EXEC_DIRECT
        PreparedStatement m_prep;         // from PREPARE
        Statement m_current;              // the one last executed
        ResultSet m_rs;
        Column[] m_aCols;
        int m_iTableTypeCol;              // tables(): the TABLE_TYPE column, reported in ODBC's names
        boolean m_fOnRow;                 // m_rs stands on a row
        boolean m_fPending;               // ... that was read but not yet sent
        int m_iLongCol;                   // column of m_abLong, the current row's long value
        byte[] m_abLong;
        int m_iQueryTimeout;
        int m_iMaxRows;
        int m_iMaxLength;
        String m_szCursorName;
        SQLWarning m_warnings;            // the stand-in's own (truncation)
        final Map<Integer, ByteArrayOutputStream> m_putData = new HashMap<Integer, ByteArrayOutputStream>();

        Stmt(int hDbc, Connection conn) {
            m_hDbc = hDbc;
            m_conn = conn;
        }

        void applyOptions(Statement stmt) throws SQLException {
            if (stmt != null) {
                stmt.setQueryTimeout(m_iQueryTimeout);
                stmt.setMaxRows(m_iMaxRows);
                stmt.setMaxFieldSize(m_iMaxLength);
            }
        }

        void closeResult() {
            if (m_rs != null) {
                try {
                    m_rs.close();
                }
                catch (SQLException e) {}
            }
            m_rs = null;
            m_aCols = null;
            m_iTableTypeCol = 0;
            m_fOnRow = false;
            m_fPending = false;
            m_iLongCol = 0;
            m_abLong = null;
        }

        void setResult(ResultSet rs) throws SQLException {
            m_rs = rs;
            m_aCols = StandInCoder.describe(rs.getMetaData());
        }

        // Moves to the next row (or to the one read ahead); false at the end.
        boolean advance() throws SQLException {
            m_iLongCol = 0;
            m_abLong = null;
            if (m_fPending) {
                m_fPending = false;
                return true;
            }
            m_fOnRow = m_rs.next();
            return m_fOnRow;
        }

        Object getValue(int iCol) throws SQLException {
            Object o = StandInCoder.getValue(m_rs, iCol, m_aCols[iCol - 1], m_iMaxLength);
            return iCol == m_iTableTypeCol && o instanceof String ? StandInCoder.odbcTableType((String) o) : o;
        }

        void addWarning(SQLWarning w) {
            if (m_warnings == null) {
                m_warnings = w;
            }
            else {
                m_warnings.setNextWarning(w);
            }
        }

        void close() {
            closeResult();
            for (Statement stmt : new Statement[] { m_stmt, m_prep }) {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException e) {}
                }
            }
            m_stmt = null;
            m_prep = null;
            m_current = null;
        }
    }

    /** Carries out one request; every failure becomes an error reply. */
    Reply handle(Request req) {
        Reply reply = new Reply(m_charset);
        try {
            switch (req.m_iType) {
                case StandInServer.SQL_CONNECT:
                    connect(req, reply);
                    break;
                case StandInServer.SQL_DISCONNECT:
                    disconnect(req.getHandle());
                    break;
                case StandInServer.SQL_ALLOC_STMT: {
                    int hDbc = req.getHandle();
                    Stmt st = new Stmt(hDbc, dbc(hDbc));
                    st.m_stmt = st.m_conn.createStatement();
                    int hStmt = m_server.newHandle();
                    m_stmts.put(hStmt, st);
                    reply.putHandle(hStmt);
                    break;
                }
                case StandInServer.SQL_FREE_STMT: {
                    int hStmt = req.getHandle();
                    stmt(hStmt).close();
                    m_stmts.remove(hStmt);
                    break;
                }
                case StandInServer.SQL_EXEC_DIRECT:
                case StandInServer.SQL_EXEC_DIR_FETCH:
                    execDirect(req, reply);
                    break;
                case StandInServer.SQL_FETCH:
                    fetch(stmt(req.getHandle()), reply);
                    break;
                case StandInServer.SQL_ARRAY_FETCH: {
                    Stmt st = stmt(req.getHandle());
                    needResult(st);
                    putArrayBlock(st, reply);
                    break;
                }
                case StandInServer.SQL_GET_LONG_DATA:
                    getLongData(req, reply);
                    break;
                case StandInServer.SQL_SET_STMT_OPTION:
                    setStmtOption(stmt(req.getHandle()), req.getShort(), req.getInt());
                    break;
                case StandInServer.SQL_SET_CURSOR_NAME: {
                    Stmt st = stmt(req.getHandle());
                    st.m_szCursorName = req.getString(m_charset);
                    for (Statement stmt : new Statement[] { st.m_stmt, st.m_prep }) {
                        if (stmt != null) {
                            stmt.setCursorName(st.m_szCursorName);
                        }
                    }
                    break;
                }
                case StandInServer.SQL_CANCEL: {
                    Stmt st = stmt(req.getHandle());
                    if (st.m_current != null) {
                        st.m_current.cancel();
                    }
                    break;
                }
                case StandInServer.SQL_SET_CONNECT_OPTION:
                    setConnectOption(dbc(req.getHandle()), req.getShort(), req.getInt());
                    break;
                case StandInServer.SQL_SET_CONNECT_OPTION_STR: {
                    Connection conn = dbc(req.getHandle());
                    int iOption = req.getShort();
                    String szValue = req.getString(m_charset);
                    if (iOption != 109) {
                        throw new SQLException("Option type out of range: " + iOption, "HY092", 0);
                    }
                    conn.setCatalog(szValue);
                    break;
                }
                case StandInServer.SQL_TRANSACT: {
                    Connection conn = dbc(req.getHandle());
                    int iType = req.getShort();
                    if (iType == 0) {
                        conn.commit();
                    }
                    else if (iType == 1) {
                        conn.rollback();
                    }
                    else {
                        throw new SQLException("Invalid transaction operation code: " + iType, "HY012", 0);
                    }
                    break;
                }
                case StandInServer.SQL_GET_WARNINGS:
                case StandInServer.SQL_CLEAR_WARNINGS:
                    warnings(req, reply);
                    break;
                case StandInServer.SQL_PREPARE:
                    prepare(req, reply);
                    break;
                case StandInServer.SQL_EXECUTE:
                    execute(req, reply);
                    break;
                case StandInServer.SQL_PUT_DATA: {
                    Stmt st = stmt(req.getHandle());
                    int iParam = req.getShort();
                    byte[] ab = req.getBytes(req.getInt());
                    ByteArrayOutputStream out = st.m_putData.get(iParam);
                    if (out == null) {
                        out = new ByteArrayOutputStream();
                        st.m_putData.put(iParam, out);
                    }
                    out.write(ab, 0, ab.length);
                    break;
                }
                case StandInServer.SQL_CATALOG:
                    catalog(req, reply);
                    break;
                default:
                    throw new SQLException("Unknown request type " + req.m_iType, "HY000", 0);
            }
        }
        catch (InvalidHandle e) {
            reply.setError(StandInServer.SQL_INVALID_HANDLE, e);
        }
        catch (SQLException e) {
            reply.setError(StandInServer.SQL_ERROR, e);
        }
        catch (Throwable e) {
            // a malformed request or a failure inside H2: the session goes on
            reply.setError(StandInServer.SQL_ERROR, new SQLException(String.valueOf(e), "HY000", 0));
        }
        return reply;
    }

    /** Closes everything of the session (the client is gone). */
    void close() {
        for (Stmt st : m_stmts.values()) {
            st.close();
        }
        m_stmts.clear();
        for (Connection conn : m_dbcs.values()) {
            try {
                conn.close();
            }
            catch (SQLException e) {}
        }
        m_dbcs.clear();
    }

    private Connection dbc(int h) throws SQLException {
        Connection conn = m_dbcs.get(h);
        if (conn == null) {
            throw new InvalidHandle(h);
        }
        return conn;
    }

    private Stmt stmt(int h) throws SQLException {
        Stmt st = m_stmts.get(h);
        if (st == null) {
            throw new InvalidHandle(h);
        }
        return st;
    }

    private static void needResult(Stmt st) throws SQLException {
        if (st.m_rs == null || st.m_aCols == null) {
            throw new SQLException("Invalid cursor state: the statement has no result set", "24000", 0);
        }
    }

    // ------------------------------------------------------------------------------------
    // Connections

    private void connect(Request req, Reply reply) throws SQLException, IOException {
        int n = req.getInt();
        byte[] ab = n < 0 ? new byte[0] : req.getBytes(n);
        // the connect string names its own encoding: find it in an ASCII reading first
        Map<String, String> map = parseConnectString(new String(ab, StandardCharsets.ISO_8859_1));
        String szEncoding = map.get("Encoding");
        if (szEncoding != null && szEncoding.length() > 0) {
            try {
                m_charset = Charset.forName(szEncoding);
            }
            catch (RuntimeException e) {
                throw new SQLException("Unsupported Encoding: " + szEncoding, "08001", 0);
            }
            reply.setCharset(m_charset);
            map = parseConnectString(new String(ab, m_charset));
        }
        String szArrayBufferSize = map.get("ArrayBufferSize");
        if (szArrayBufferSize != null && szArrayBufferSize.trim().length() > 0) {
            try {
                m_iArrayBufferSize = Integer.parseInt(szArrayBufferSize.trim());
            }
            catch (NumberFormatException e) {
                throw new SQLException("Invalid ArrayBufferSize: " + szArrayBufferSize, "08001", 0);
            }
            m_iBufferSize = clientBufferSize(m_iArrayBufferSize);
        }
        Connection conn = m_server.openDatabase(map.get("ServerDSN"), map.get("UID"), map.get("PWD"));
        try {
            DatabaseMetaData md = conn.getMetaData();
            int hDbc = m_server.newHandle();
            reply.putHandle(hDbc);
            StandInCoder.putConnectionInfo(reply, md);
            StandInCoder.putConnOptions(reply, conn, m_iBufferSize);
            StandInCoder.putStmtOptions(reply);
            StandInCoder.putTableTypes(reply, md);
            StandInCoder.putTypeInfoSet(reply, md);
            m_dbcs.put(hDbc, conn);
        }
        catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    // "UID=..;PWD=..;ServerDSN=..;" -> keys (case-insensitive) and values
    private static Map<String, String> parseConnectString(String sz) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String szPair : sz.split(";")) {
            int i = szPair.indexOf('=');
            if (i > 0) {
                map.put(szPair.substring(0, i).trim(), szPair.substring(i + 1));
            }
        }
        return map;
    }

    private void disconnect(int hDbc) throws SQLException {
        Connection conn = dbc(hDbc);
        for (Iterator<Stmt> it = m_stmts.values().iterator(); it.hasNext(); ) {
            Stmt st = it.next();
            if (st.m_hDbc == hDbc) {
                st.close();
                it.remove();
            }
        }
        m_dbcs.remove(hDbc);
        conn.close();
    }

    private static void setConnectOption(Connection conn, int iOption, int iValue) throws SQLException {
        switch (iOption) {
            case 101:
                conn.setReadOnly(iValue == 1);
                break;
            case 102:
                conn.setAutoCommit(iValue == 1);
                break;
            case 108:
                conn.setTransactionIsolation(iValue);
                break;
            default:
                throw new SQLException("Option type out of range: " + iOption, "HY092", 0);
        }
    }

    private static void setStmtOption(Stmt st, int iOption, int iValue) throws SQLException {
        if (iValue < 0) {
            throw new SQLException("Invalid option value " + iValue, "HY024", 0);
        }
        switch (iOption) {
            case 0:
                st.m_iQueryTimeout = iValue;
                break;
            case 1:
                st.m_iMaxRows = iValue;
                break;
            case 3:
                st.m_iMaxLength = iValue;
                break;
            default:
                throw new SQLException("Option type out of range: " + iOption, "HY092", 0);
        }
        st.applyOptions(st.m_stmt);
        st.applyOptions(st.m_prep);
    }

    // GET_WARNINGS / CLEAR_WARNINGS: the statement's when hStmt is given, else the connection's.
    private void warnings(Request req, Reply reply) throws SQLException, IOException {
        int hDbc = req.getHandle();
        int hStmt = req.getHandle();
        SQLWarning warnings;
        if (hStmt != 0) {
            Stmt st = stmt(hStmt);
            warnings = st.m_warnings;
            st.m_warnings = null;
            if (st.m_current != null) {
                SQLWarning w = st.m_current.getWarnings();
                st.m_current.clearWarnings();
                if (warnings == null) {
                    warnings = w;
                }
                else if (w != null) {
                    warnings.setNextWarning(w);
                }
            }
        }
        else {
            Connection conn = dbc(hDbc);
            warnings = conn.getWarnings();
            conn.clearWarnings();
        }
        if (req.m_iType == StandInServer.SQL_CLEAR_WARNINGS) {
            return;
        }
        int iCountPos = reply.size();
        int n = 0;
        reply.putInt(0);
        for (SQLWarning w = warnings; w != null && n < 100; w = w.getNextWarning()) {
            n++;
            reply.putString(w.getSQLState() == null ? "01000" : w.getSQLState());
            reply.putInt(w.getErrorCode());
            reply.putString(w.getMessage());
        }
        reply.patchInt(iCountPos, n);
        reply.putShort(0);
    }

    // ------------------------------------------------------------------------------------
    // Statements and results

    private void execDirect(Request req, Reply reply) throws SQLException, IOException {
        Stmt st = stmt(req.getHandle());
        String szSql = req.getString(m_charset);
        st.closeResult();
        if (st.m_stmt == null) {
            st.m_stmt = st.m_conn.createStatement();
            if (st.m_szCursorName != null) {
                st.m_stmt.setCursorName(st.m_szCursorName);
            }
        }
        st.applyOptions(st.m_stmt);
        st.m_current = st.m_stmt;
        if (st.m_stmt.execute(szSql)) {
            st.setResult(st.m_stmt.getResultSet());
            reply.putInt(-1);
        }
        else {
            reply.putInt(st.m_stmt.getUpdateCount());
        }
        StandInCoder.putColumnInfoSet(reply, st.m_aCols);
        if (req.m_iType == StandInServer.SQL_EXEC_DIR_FETCH && st.m_aCols != null) {
            if (StandInCoder.canArrayFetch(st.m_aCols, m_iArrayBufferSize)) {
                reply.putShort(1);
                putArrayBlock(st, reply);
            }
            else {
                reply.putShort(0);
            }
        }
    }

    // FETCH: one row in DataSet.setData's format, or the end (int 1, int -1, SQL_NO_DATA).
    private void fetch(Stmt st, Reply reply) throws SQLException {
        needResult(st);
        if (!st.advance()) {
            reply.setRetCode(StandInServer.SQL_NO_DATA);
            reply.putInt(1);
            reply.putInt(-1);
            return;
        }
        Column[] aCols = st.m_aCols;
        Object[] ao = new Object[aCols.length];
        for (int i = 0; i < aCols.length; i++) {
            ao[i] = st.getValue(i + 1);
        }
        int iMark = reply.size();
        boolean fTruncated = false;
        while (true) {
            reply.truncate(iMark);
            reply.putInt(0);
            for (int i = 0; i < aCols.length; i++) {
                StandInCoder.putRowValue(reply, aCols[i], ao[i], m_charset);
            }
            int iExcess = reply.size() - m_iBufferSize;
            if (iExcess <= 0) {
                break;
            }
            // the row does not fit the client's buffer: cut its longest character or binary value
            int iLongest = -1;
            int iLongestLen = 0;
            for (int i = 0; i < ao.length; i++) {
                int iLen = ao[i] instanceof byte[] ? ((byte[]) ao[i]).length
                           : ao[i] instanceof String ? ((String) ao[i]).length() : 0;
                if (iLen > iLongestLen && (ao[i] instanceof byte[] || aCols[i].m_iType == StandInCoder.SQL_CHAR
                                                    || aCols[i].m_iType == StandInCoder.SQL_VARCHAR)) {
                    iLongest = i;
                    iLongestLen = iLen;
                }
            }
            if (iLongest < 0) {
                throw new SQLException("The row does not fit the client's buffer", "HY000", 0);
            }
            int iNewLen = Math.max(0, iLongestLen - iExcess);
            ao[iLongest] = ao[iLongest] instanceof byte[] ? Arrays.copyOf((byte[]) ao[iLongest], iNewLen)
                           : ((String) ao[iLongest]).substring(0, iNewLen);
            fTruncated = true;
        }
        if (fTruncated) {
            reply.setRetCode(StandInServer.SQL_SUCCESS_WITH_INFO);
            st.addWarning(new SQLWarning("String data, right truncated: the row did not fit the client's buffer", "01004"));
        }
    }

    /**
     * ArrayBlock: short rcLast, short numVals, then int totalBytes, int rows and the columns.
     * Takes whole rows while the reply still fits the client's buffer and numVals <= 32767.
     */
    private void putArrayBlock(Stmt st, Reply reply) throws SQLException {
        int nCols = st.m_aCols.length;
        long lRoom = m_iBufferSize - reply.size() - 12;   // rcLast, numVals, totalBytes, rows
        int iMaxRows = Short.MAX_VALUE / nCols;
        List<byte[][]> rows = new ArrayList<byte[][]>();
        ColumnStat[] aStats = new ColumnStat[nCols];
        for (int i = 0; i < nCols; i++) {
            aStats[i] = new ColumnStat();
        }
        boolean fEnd;
        while (true) {
            if (rows.size() >= iMaxRows) {
                fEnd = !st.advance();
                st.m_fPending = !fEnd;
                break;
            }
            if (!st.advance()) {
                fEnd = true;
                break;
            }
            byte[][] row = new byte[nCols][];
            long lSize = 0;
            for (int i = 0; i < nCols; i++) {
                row[i] = StandInCoder.arrayValue(st.m_aCols[i], st.getValue(i + 1), m_charset);
                lSize += aStats[i].sizeWith(row[i] == null ? -1 : row[i].length);
            }
            if (lSize > lRoom) {
                st.m_fPending = true;   // it goes first into the next block
                if (rows.isEmpty()) {
                    throw new SQLException("A row does not fit the client's array fetch buffer", "HY000", 0);
                }
                fEnd = false;
                break;
            }
            for (int i = 0; i < nCols; i++) {
                aStats[i].add(row[i] == null ? -1 : row[i].length);
            }
            rows.add(row);
        }
        reply.putShort(fEnd ? StandInServer.SQL_NO_DATA : StandInServer.SQL_SUCCESS);
        reply.putShort(rows.size() * nCols);
        if (!rows.isEmpty()) {
            byte[] abData = StandInCoder.encodeColumns(rows, nCols);
            reply.putInt(abData.length);
            reply.putInt(rows.size());
            reply.putBytes(abData);
        }
    }

    // GET_LONG_DATA: bytes of the current row's value from `offset`, at most maxLen; NULL -> int -1.
    private void getLongData(Request req, Reply reply) throws SQLException, IOException {
        Stmt st = stmt(req.getHandle());
        int iCol = req.getShort();
        req.getShort();                    // the client's sqlType: the column's own type decides
        int iOffset = req.getInt();
        int iMaxLen = req.getInt();
        needResult(st);
        if (!st.m_fOnRow || st.m_fPending) {
            throw new SQLException("Invalid cursor state: no current row", "24000", 0);
        }
        if (iCol < 1 || iCol > st.m_aCols.length) {
            throw new SQLException("Invalid descriptor index " + iCol, "07009", 0);
        }
        if (st.m_iLongCol != iCol) {
            byte[] ab;
            if (st.m_aCols[iCol - 1].isBinary()) {
                ab = st.m_rs.getBytes(iCol);
            }
            else {
                String sz = st.m_rs.getString(iCol);
                ab = sz == null ? null : sz.getBytes(m_charset);
            }
            if (ab != null && st.m_iMaxLength > 0 && ab.length > st.m_iMaxLength) {
                ab = Arrays.copyOf(ab, st.m_iMaxLength);
            }
            st.m_abLong = ab;
            st.m_iLongCol = iCol;
        }
        byte[] ab = st.m_abLong;
        if (ab == null) {
            reply.putInt(-1);
            return;
        }
        int iStart = Math.max(0, Math.min(iOffset, ab.length));
        int n = Math.min(ab.length - iStart, Math.max(0, iMaxLen));
        n = Math.max(0, Math.min(n, m_iBufferSize - reply.size() - 4));
        reply.putInt(n);
        reply.putBytes(ab, iStart, n);
    }

    // ------------------------------------------------------------------------------------
    // Prepared statements

    private void prepare(Request req, Reply reply) throws SQLException, IOException {
        int hDbc = req.getHandle();
        Connection conn = dbc(hDbc);
        String szSql = req.getString(m_charset);
        String szTrim = szSql == null ? "" : szSql.trim();
        boolean fCall = szTrim.startsWith("{") || szTrim.regionMatches(true, 0, "call", 0, 4);
        Stmt st = new Stmt(hDbc, conn);
        st.m_prep = fCall ? conn.prepareCall(szSql) : conn.prepareStatement(szSql);
        try {
            Column[] aCols;
            try {
                aCols = StandInCoder.describe(st.m_prep.getMetaData());
            }
            catch (SQLException e) {
                aCols = null;   // H2 can't type the result before the parameters are known (a call)
            }
            int hStmt = m_server.newHandle();
            reply.putHandle(hStmt);
            StandInCoder.putColumnInfoSet(reply, aCols);
            StandInCoder.putParameterDescSet(reply, st.m_prep.getParameterMetaData());
            m_stmts.put(hStmt, st);
        }
        catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    // EXECUTE: input list, output list (PackBuffer.putParameterSet) -> rowCount, output values, ColumnInfoSet
    private void execute(Request req, Reply reply) throws SQLException, IOException {
        Stmt st = stmt(req.getHandle());
        PreparedStatement ps = st.m_prep;
        if (ps == null) {
            throw new SQLException("Function sequence error: the statement is not prepared", "HY010", 0);
        }
        st.closeResult();
        ps.clearParameters();
        // input parameters; the PUT_DATA bytes serve this execution only
        try {
            req.getShort();
            int nIn = req.getInt();
            for (int i = 0; i < nIn; i++) {
                int iParam = req.getShort();
                req.getShort();                   // ioType
                int iSqlType = req.getShort();
                req.getInt();                     // bufLen
                req.getShort();                   // scale
                req.getInt();                     // totalLen
                int iCType = req.getShort();
                int iTargetLen = req.getInt();
                setInput(st, ps, req, iParam, iSqlType, iCType, iTargetLen);
            }
        }
        finally {
            st.m_putData.clear();
        }
        // output parameters
        req.getShort();
        int nOut = req.getInt();
        int[][] aaiOut = new int[Math.max(nOut, 0)][];
        for (int i = 0; i < nOut; i++) {
            int iParam = req.getShort();
            int iIoType = req.getShort();
            int iSqlType = req.getShort();
            if (req.getInt() != -1) {             // bufLen; -1 alone: unknown type
                req.getShort();                   // scale
                req.getInt();                     // totalLen
                int iCType = req.getShort();
                req.getInt();                     // targetLen
                switch (iCType) {
                    case -7:
                        req.getByte();
                        break;
                    case 4:
                    case 7:
                        req.getInt();
                        break;
                    case 8:
                        req.getLong();
                        break;
                    default:
                        break;
                }
            }
            if (!(ps instanceof CallableStatement)) {
                throw new SQLException("Output parameters need a procedure call", "HY105", 0);
            }
            ((CallableStatement) ps).registerOutParameter(iParam, StandInCoder.jdbcType(iSqlType));
            aaiOut[i] = new int[] { iParam, iIoType, iSqlType };
        }
        st.applyOptions(ps);
        st.m_current = ps;
        boolean fResult = ps.execute();
        reply.putInt(fResult ? -1 : ps.getUpdateCount());
        if (aaiOut.length == 0) {
            reply.putInt(0);
        }
        else {
            CallableStatement cs = (CallableStatement) ps;
            ParameterMetaData pmd = cs.getParameterMetaData();
            reply.putInt(1);
            reply.putShort(1);
            reply.putInt(aaiOut.length);
            for (int[] aiOut : aaiOut) {
                reply.putShort(aiOut[0]);
                reply.putShort(aiOut[1]);
                reply.putShort(aiOut[2]);
                reply.putInt(pmd.getPrecision(aiOut[0]));
                reply.putShort(StandInCoder.clipShort(pmd.getScale(aiOut[0])));
                int iLenPos = reply.size();
                reply.putInt(0);                  // length, filled in below
                int iValuePos = reply.size();
                StandInCoder.putOutValue(reply, aiOut[2], cs, aiOut[0], m_charset);
                reply.patchInt(iLenPos, reply.size() - iValuePos);
            }
        }
        // a call's single result row carries its output values; other results are served as rows
        if (fResult && aaiOut.length == 0) {
            st.setResult(ps.getResultSet());
        }
        StandInCoder.putColumnInfoSet(reply, st.m_aCols);
    }

    // Sets one input parameter from its cType form (as PackBuffer.putInputParameters writes it).
    private void setInput(Stmt st, PreparedStatement ps, Request req, int iParam, int iSqlType,
                          int iCType, int iTargetLen) throws SQLException, IOException {
        switch (iCType) {
            case -7:
                ps.setBoolean(iParam, req.getByte() != 0);
                return;
            case -6:
                ps.setByte(iParam, req.getByte());
                return;
            case 4:
                ps.setInt(iParam, req.getInt());
                return;
            case 5:
                ps.setShort(iParam, req.getShort());
                return;
            case 8:
                ps.setDouble(iParam, req.getDouble());
                return;
            case 7:
                ps.setFloat(iParam, req.getFloat());
                return;
            case 1:
            case -2:
                break;
            default:
                throw new SQLException("Unknown C type " + iCType + " of parameter " + iParam, "HY003", 0);
        }
        byte[] ab;
        if (iTargetLen == -1) {
            ps.setNull(iParam, StandInCoder.jdbcType(iSqlType));
            return;
        }
        if (iTargetLen <= -100) {                 // data at execution: the PUT_DATA bytes
            req.getInt();
            ByteArrayOutputStream out = st.m_putData.get(iParam);
            ab = out == null ? new byte[0] : out.toByteArray();
        }
        else if (iCType == 1 && iTargetLen == 0) {
            ab = new byte[0];
        }
        else if (iTargetLen >= 0) {
            ab = req.getBytes(req.getInt());
            if (iCType == 1 && ab.length > 0 && ab[ab.length - 1] == 0) {
                ab = Arrays.copyOf(ab, ab.length - 1);   // the 0 terminator
            }
        }
        else {
            throw new SQLException("Invalid length " + iTargetLen + " of parameter " + iParam, "HY090", 0);
        }
        if (iCType == -2) {
            ps.setBytes(iParam, ab);
            return;
        }
        String sz = new String(ab, m_charset);
        if (iTargetLen <= -100) {
            ps.setCharacterStream(iParam, new StringReader(sz), sz.length());
            return;
        }
        try {
            switch (iSqlType) {
                case StandInCoder.SQL_DATE:
                    ps.setDate(iParam, java.sql.Date.valueOf(sz.trim()));
                    return;
                case StandInCoder.SQL_TIME:
                    ps.setTime(iParam, java.sql.Time.valueOf(sz.trim()));
                    return;
                case StandInCoder.SQL_TIMESTAMP:
                    ps.setTimestamp(iParam, java.sql.Timestamp.valueOf(sz.trim()));
                    return;
                case StandInCoder.SQL_NUMERIC:
                case StandInCoder.SQL_DECIMAL:
                    ps.setBigDecimal(iParam, new BigDecimal(sz.trim()));
                    return;
                case StandInCoder.SQL_BIGINT:
                    ps.setLong(iParam, Long.parseLong(sz.trim()));
                    return;
                default:
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            // not in the type's literal form: H2 converts (or refuses) the string
        }
        ps.setString(iParam, sz);
    }

    // ------------------------------------------------------------------------------------
    // Catalog functions

    private void catalog(Request req, Reply reply) throws SQLException, IOException {
        Stmt st = stmt(req.getHandle());
        int iFunction = req.getShort();
        int nArgs = req.getInt();
        String[] a = new String[6];
        for (int i = 0; i < nArgs; i++) {
            String sz = req.getString(m_charset);
            if (i < a.length) {
                a[i] = sz;
            }
        }
        st.closeResult();
        DatabaseMetaData md = st.m_conn.getMetaData();
        ResultSet rs;
        switch (iFunction) {
            case 1: {
                String[] aszTypes = null;
                if (a[3] != null) {
                    List<String> list = new ArrayList<String>();
                    for (String sz : a[3].split(",")) {
                        sz = sz.trim();
                        if (sz.length() >= 2 && sz.startsWith("'") && sz.endsWith("'")) {
                            sz = sz.substring(1, sz.length() - 1);
                        }
                        if (sz.length() > 0) {
                            list.add("TABLE".equalsIgnoreCase(sz) ? "BASE TABLE" : sz);
                        }
                    }
                    aszTypes = list.toArray(new String[0]);
                }
                rs = md.getTables(a[0], a[1], a[2], aszTypes);
                st.setResult(rs);
                st.m_iTableTypeCol = 4;
                break;
            }
            case 2:
                rs = md.getColumns(a[0], a[1], a[2], a[3]);
                break;
            case 3:
                rs = md.getPrimaryKeys(a[0], a[1], a[2]);
                break;
            case 4:
                rs = md.getImportedKeys(a[0], a[1], a[2]);
                break;
            case 5:
                rs = md.getExportedKeys(a[0], a[1], a[2]);
                break;
            case 6:
                rs = md.getCrossReference(a[0], a[1], a[2], a[3], a[4], a[5]);
                break;
            case 7:
                rs = md.getIndexInfo(a[0], a[1], a[2], "1".equals(a[3]), "1".equals(a[4]));
                break;
            case 8:
                rs = md.getProcedures(a[0], a[1], a[2]);
                break;
            case 9:
                rs = md.getProcedureColumns(a[0], a[1], a[2], a[3]);
                break;
            case 10:
                rs = md.getSchemas();
                break;
            case 11:
                rs = md.getCatalogs();
                break;
            case 12:
                rs = md.getColumnPrivileges(a[0], a[1], a[2], a[3]);
                break;
            case 13:
                rs = md.getTablePrivileges(a[0], a[1], a[2]);
                break;
            case 14: {
                int iScope;
                try {
                    iScope = Integer.parseInt(a[3] == null ? "0" : a[3].trim());
                }
                catch (NumberFormatException e) {
                    throw new SQLException("Invalid scope: " + a[3], "HY098", 0);
                }
                rs = md.getBestRowIdentifier(a[0], a[1], a[2], iScope, "1".equals(a[4]));
                break;
            }
            case 15:
                rs = md.getVersionColumns(a[0], a[1], a[2]);
                break;
            default:
                throw new SQLException("Catalog function out of range: " + iFunction, "HY095", 0);
        }
        if (st.m_rs == null) {
            st.setResult(rs);
        }
        reply.putInt(-1);
        StandInCoder.putColumnInfoSet(reply, st.m_aCols);
    }
}
