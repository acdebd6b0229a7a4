/*
 * Carries each driver call to the server as one request and its reply. A public method starts a
 * request with begin, which writes the header and often a connection or statement handle, then
 * appends its arguments in a fixed order. It then calls call, which sends the request through the
 * protocol stack and parses the fixed part of the reply; the method reads the reply body from the
 * same pack buffer in the order the server wrote it. Each method reads what it needs from a reply
 * before it starts another request. Long data moves in chunks: SQLGetLongDataSP pulls a value
 * piece by piece, and SQLExecuteMP pushes stream parameters through putData before the execute
 * request.
 */
package simba.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * The client side of the DBIntegrator protocol. Each method packs one request
 * into the pack buffer, sends it through the protocol stack and unpacks the
 * server's reply; a server error comes back as an SQLException.
 */
class RPCInterface {

    // Message types
    private static final int _SQL_CONNECT = 1;
    /**
     * begin writes each request type into the request header, and the server reads the request's
     * meaning from that value, so the numbering has to stay in step with the server's.
     */
    private static final int _SQL_DISCONNECT = 2;
    private static final int _SQL_ALLOC_STMT = 3;
    private static final int _SQL_FREE_STMT = 4;
    private static final int _SQL_EXEC_DIRECT = 5;
    private static final int _SQL_EXEC_DIR_FETCH = 6;
    private static final int _SQL_FETCH = 7;
    private static final int _SQL_ARRAY_FETCH = 8;
    private static final int _SQL_GET_LONG_DATA = 9;
    private static final int _SQL_SET_STMT_OPTION = 10;
    private static final int _SQL_SET_CURSOR_NAME = 11;
    private static final int _SQL_CANCEL = 12;
    private static final int _SQL_SET_CONNECT_OPTION = 13;
    private static final int _SQL_SET_CONNECT_OPTION_STR = 14;
    private static final int _SQL_TRANSACT = 15;
    private static final int _SQL_GET_WARNINGS = 16;
    private static final int _SQL_CLEAR_WARNINGS = 17;
    private static final int _SQL_PREPARE = 18;
    private static final int _SQL_EXECUTE = 19;
    private static final int _SQL_PUT_DATA = 20;
    private static final int _SQL_CATALOG = 21;

    // Catalog functions
    public static final int SQL_API_TABLES = 1;
    /**
     * Callers pass one of these as iFunction to SQLCatalogMP, which sends it as a short ahead of
     * the argument strings.
     */
    public static final int SQL_API_COLUMNS = 2;
    public static final int SQL_API_PRIMARY_KEYS = 3;
    public static final int SQL_API_IMPORTED_KEYS = 4;
    public static final int SQL_API_EXPORTED_KEYS = 5;
    public static final int SQL_API_CROSS_REFERENCE = 6;
    public static final int SQL_API_INDEX_INFO = 7;
    public static final int SQL_API_PROCEDURES = 8;
    public static final int SQL_API_PROCEDURE_COLUMNS = 9;
    public static final int SQL_API_SCHEMAS = 10;
    public static final int SQL_API_CATALOGS = 11;
    public static final int SQL_API_COLUMN_PRIVILEGES = 12;
    public static final int SQL_API_TABLE_PRIVILEGES = 13;
    public static final int SQL_API_BEST_ROW_IDENTIFIER = 14;
    public static final int SQL_API_VERSION_COLUMNS = 15;

    // Long data travels in chunks of at most this size
    private static final int _CHUNK_SIZE = 8192;

    /**
     * Built in the constructor; its pack buffer becomes m_packBuf, so the stack and this class
     * share one buffer.
     */
    public SimbaProtoStack m_protoStack = null;
    protected Properties m_connProps = null;
    /**
     * Holds the fixed part of the most recent reply; every call() replaces it, including a call
     * whose error is then thrown.
     */
    protected RPCResponse m_rpcResponse = null;
    /**
     * Shared with m_protoStack: every request is written to it and every reply is read from it, so
     * one instance carries one request at a time.
     */
    private PackBuffer m_packBuf = null;
    /**
     * Requested chunk size for long-data reads; SQLGetLongDataSP never asks for more than
     * _CHUNK_SIZE, whatever is set here.
     */
    private int m_iLongBufferLength = _CHUNK_SIZE;

    /**
     * Opens the connection to the server and exchanges the base header with it.
     */
    public RPCInterface(String szHost, int iPort, Properties connProps) throws SQLException {
        m_connProps = connProps;
        try {
            // newBuffer(0) lays out a fresh header in the shared buffer; those header-length bytes
            // are copied out and handed to buildStack to open the exchange.
            m_protoStack = new SimbaProtoStack(szHost, iPort, connProps);
            m_packBuf = m_protoStack.m_packBuf;
            m_packBuf.newBuffer(0);
            byte[] abHello = new byte[m_packBuf.getHeaderLength()];
            System.arraycopy(m_packBuf.m_aBuffer, 0, abHello, 0, abHello.length);
            m_protoStack.buildStack(abHello);
        } catch (Exception e) {
            // Closing is tried only if the stack was built. An IOException from close is dropped,
            // so the caller sees the connect failure, as SQLState 08001, and not the cleanup
            // failure.
            try {
                if (m_protoStack != null)
                    m_protoStack.close();
            } catch (IOException ignore) {}
            throw new SQLException(SimbaDriver.szDriverName + "Could not connect to " + szHost + ":" + iPort + ": " + e.getMessage(), "08001", 0);
        }
    }

    // Starts a request of the given type.
    private void begin(int iType) {
        m_packBuf.putHeader(iType, 0);
    }

    // Starts a request that names a connection or statement handle.
    private void begin(int iType, Handle h) {
        begin(iType);
        // The handle comes right after the header, before any argument the caller adds.
        m_packBuf.putHandle(h);
    }

    private void putString(String sz) throws SQLException {
        try {
            m_packBuf.putString(sz);
        } catch (IOException e) {
            // An encoding failure surfaces as the general SQLState S1000, not as a link failure.
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "S1000", 0);
        }
    }

    // Sends the request and reads the reply; an error reply is thrown.
    private RPCResponse call() throws SQLException {
        try {
            // A transport failure becomes SQLState 08S01 before any reply is read.
            m_protoStack.stdReq();
        } catch (IOException e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 0);
        }
        m_rpcResponse = m_packBuf.getRPCResponse();
        // Only a negative return code is an error; with zero or a positive code the caller goes on
        // reading the reply body.
        if (m_rpcResponse.m_iSqlReturn < 0) {
            throw m_packBuf.getSQLException();
        }
        return m_rpcResponse;
    }

    public boolean SQLConnectMP(String szConnStr, Handle hDbc, ConnectionInfo connInfo, ConnOptions connOpts,
                                StmtOptions stmtOpts, TypeInfoSet typeInfoSet) throws SQLException {
        begin(_SQL_CONNECT);
        putString(szConnStr);
        call();
        // The reply body comes in this order: connection handle, connection info, connection
        // options, statement options, table types, type info. Reading one out of order would
        // misparse the rest.
        m_packBuf.getHandle(hDbc);
        m_packBuf.getConnectionInfo(connInfo);
        m_packBuf.getConnOptions(connOpts);
        m_packBuf.getStmtOptions(stmtOpts);
        m_packBuf.getTableTypes(connInfo);
        m_packBuf.getTypeInfoSet(typeInfoSet);
        // A reply that carries a null handle returns false instead of throwing.
        return !hDbc.isNull();
    }

    public void SQLDisconnectSP(Handle hDbc) throws SQLException {
        begin(_SQL_DISCONNECT, hDbc);
        call();
    }

    public void close() throws SQLException {
        try {
            m_protoStack.close();
        } catch (IOException e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 0);
        }
    }

    public Handle SQLAllocStmtMP(Handle hDbc) throws SQLException {
        begin(_SQL_ALLOC_STMT, hDbc);
        call();
        Handle hStmt = new Handle();
        m_packBuf.getHandle(hStmt);
        return hStmt;
    }

    public void SQLFreeStmtSP(Handle hStmt) throws SQLException {
        begin(_SQL_FREE_STMT, hStmt);
        call();
    }

    public int SQLExecDirectMP(Handle hStmt, String szSql, ColumnInfoSet colInfoSet) throws SQLException {
        return execDirect(_SQL_EXEC_DIRECT, hStmt, szSql, colInfoSet);
    }

    // Executes the statement; reads the row count and the result columns of the reply.
    private int execDirect(int iType, Handle hStmt, String szSql, ColumnInfoSet colInfoSet) throws SQLException {
        begin(iType, hStmt);
        putString(szSql);
        call();
        // The row count comes first, then the column descriptions; both exec-direct request types
        // share this prefix, which is why SQLExecDirFetchMP can reuse this method.
        int iRowCount = m_packBuf.getInt();
        m_packBuf.getColumnInfoSet(colInfoSet);
        return iRowCount;
    }

    /**
     * Executes the statement and reads the first array of rows with the reply;
     * a result that can't be array-fetched marks the data set disabled.
     */
    public int SQLExecDirFetchMP(Handle hStmt, String szSql, ColumnInfoSet colInfoSet, ArrayDataSet ds) throws SQLException {
        int iRowCount = execDirect(_SQL_EXEC_DIR_FETCH, hStmt, szSql, colInfoSet);
        // The array-fetch part is read only when the statement produced result columns, so nothing
        // more is read after an update.
        if (colInfoSet.m_aColumnInfo != null) {
            // A leading 0 disables the data set. Any other value is followed by the last return
            // code and the number of values, then the values themselves.
            if (0 == m_packBuf.getShort()) {
                ds.m_fDisabled = true;
            }
            else {
                short sRcLast = m_packBuf.getShort();
                short sNumVals = m_packBuf.getShort();
                ds.setArrayDataSet(this, hStmt, m_connProps, sRcLast, sNumVals, colInfoSet);
                getArrayData(ds, sNumVals);
            }
        }
        return iRowCount;
    }

    public void SQLArrayFetchMP(Handle hStmt, ArrayDataSet ds) throws SQLException {
        begin(_SQL_ARRAY_FETCH, hStmt);
        call();
        short sRcLast = m_packBuf.getShort();
        short sNumVals = m_packBuf.getShort();
        ds.setArrayDataSet(hStmt, sRcLast, sNumVals);
        getArrayData(ds, sNumVals);
    }

    private void getArrayData(ArrayDataSet ds, int iNumVals) throws SQLException {
        try {
            // The data set is read only when the count is positive.
            if (iNumVals > 0) {
                m_packBuf.getArrayDataSet(ds);
            }
        } catch (IOException e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 0);
        }
    }

    public void SQLFetchMP(Handle hStmt, DataSet ds, ColumnInfoSet colInfoSet) throws SQLException {
        begin(_SQL_FETCH, hStmt);
        call();
        try {
            m_packBuf.getDataSet(ds, colInfoSet);
        } catch (IOException e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 0);
        }
    }

    /**
     * Reads the whole long value of a column of the current row, one chunk of
     * the long buffer length a request; null for a NULL value.
     */
    public InputStream SQLGetLongDataSP(Handle hStmt, int iColumn, int iSQLType) throws SQLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: with the default long buffer length of 8192, iChunk is 8192. If the server
        // returns full chunks, a 20000-byte value arrives as 8192, 8192 and 3616 bytes, and the
        // short last chunk ends the loop. A value of exactly 16384 bytes takes a third request
        // that returns 0 bytes.
        int iChunk = Math.min(m_iLongBufferLength, _CHUNK_SIZE);
        int iLength = iChunk;
        while (iLength == iChunk) {
            begin(_SQL_GET_LONG_DATA, hStmt);
            m_packBuf.putShort(iColumn);
            m_packBuf.putShort(iSQLType);
            // The offset asked for is the number of bytes collected so far, so each request
            // continues where the last one stopped.
            m_packBuf.putInt(out.size());
            m_packBuf.putInt(iChunk);
            call();
            iLength = m_packBuf.getInt();
            // A negative length marks a NULL value, and the method returns null at once instead of
            // an empty stream.
            if (iLength < 0) {
                return null;
            }
            byte[] abChunk = new byte[iLength];
            m_packBuf.get(abChunk, 0, iLength);
            out.write(abChunk, 0, iLength);
        }
        // The whole value is held in memory before the caller gets the stream.
        return new ByteArrayInputStream(out.toByteArray());
    }

    public boolean SQLSetStmtOptionMP(Handle hStmt, int iOption, int iValue) throws SQLException {
        begin(_SQL_SET_STMT_OPTION, hStmt);
        m_packBuf.putShort(iOption);
        m_packBuf.putInt(iValue);
        call();
        // Always true once call() returns, since call() throws on an error reply; the other option
        // setters return true the same way.
        return true;
    }

    public boolean SQLSetCursorNameSP(Handle hStmt, String szName) throws SQLException {
        begin(_SQL_SET_CURSOR_NAME, hStmt);
        putString(szName);
        call();
        return true;
    }

    public void SQLCancelSP(Handle hStmt) throws SQLException {
        begin(_SQL_CANCEL, hStmt);
        call();
    }

    public boolean SQLSetConnectionOptionMP(Handle hDbc, int iOption, int iValue) throws SQLException {
        begin(_SQL_SET_CONNECT_OPTION, hDbc);
        m_packBuf.putShort(iOption);
        m_packBuf.putInt(iValue);
        call();
        return true;
    }

    public boolean SQLSetConnectionOptionMP(Handle hDbc, int iOption, String szValue) throws SQLException {
        begin(_SQL_SET_CONNECT_OPTION_STR, hDbc);
        m_packBuf.putShort(iOption);
        putString(szValue);
        call();
        return true;
    }

    // iType: 0 = commit, 1 = rollback
    public void SQLTransactSP(Handle hDbc, int iType) throws SQLException {
        begin(_SQL_TRANSACT, hDbc);
        m_packBuf.putShort(iType);
        call();
    }

    // Appends the warnings of the connection or the statement to head.
    public SQLWarning getWarnings(Handle hDbc, Handle hStmt, SQLWarning head) throws SQLException {
        // The connection handle follows the header and the statement handle follows it;
        // getSQLWarnings adds the server's warnings to head and returns the resulting chain.
        begin(_SQL_GET_WARNINGS, hDbc);
        m_packBuf.putHandle(hStmt);
        call();
        return m_packBuf.getSQLWarnings(head);
    }

    public void clearWarnings(Handle hDbc, Handle hStmt) throws SQLException {
        begin(_SQL_CLEAR_WARNINGS, hDbc);
        m_packBuf.putHandle(hStmt);
        call();
    }

    public int getPackBufHdrLen() {
        return m_packBuf.getHeaderLength();
    }

    public void setLongBufferLength(int iLength) {
        m_iLongBufferLength = iLength;
    }

    public int getLongBufferLength() {
        return m_iLongBufferLength;
    }

    /**
     * Prepares the statement on a new statement handle; returns the number of parameters.
     */
    public int SQLPrepareMP(Handle hDbc, Handle hStmt, String szSql, ColumnInfoSet colInfoSet,
                            ParameterDescSet paramDescSet) throws SQLException {
        // The request names the connection, not a statement; the statement handle is read from the
        // reply into hStmt.
        begin(_SQL_PREPARE, hDbc);
        putString(szSql);
        call();
        m_packBuf.getHandle(hStmt);
        m_packBuf.getColumnInfoSet(colInfoSet);
        return m_packBuf.getParameterDescriptors(paramDescSet);
    }

    /**
     * Sends the data-at-execution streams, then executes the prepared statement
     * with its parameters; returns the update count.
     */
    public int SQLExecuteMP(Handle hStmt, ColumnInfoSet colInfoSet, ParameterSet ps) throws SQLException {
        try {
            // The streams go first, each as its own put-data requests and replies. The execute
            // request starts only after them because every request reuses the one pack buffer.
            for (int i = 0; ps != null && ps.m_aInputStreams != null && i < ps.m_aInputStreams.length; i++) {
                if (ps.m_aInputStreams[i] != null) {
                    // A non-null stream always has its Integer length in m_aaObjects[0][i], since
                    // ParameterSet.setInputStream stores both and setInParameter clears the
                    // stream.
                    putData(hStmt, i + 1, ps.m_aInputStreams[i], ((Integer) ps.m_aaObjects[0][i]).intValue());
                }
            }
            begin(_SQL_EXECUTE, hStmt);
            m_packBuf.putParameterSet(ps);
        } catch (IOException e) {
            throw new SQLException(SimbaDriver.szDriverName + e.getMessage(), "08S01", 0);
        }
        // call() sits outside the try, so the SQLException from an error reply passes through
        // unchanged.
        call();
        int iRowCount = m_packBuf.getInt();
        // Output values are unpacked into ps after the row count and before the column
        // descriptions of any result.
        m_packBuf.getParameterSet(ps);
        m_packBuf.getColumnInfoSet(colInfoSet);
        return iRowCount;
    }

    private void putData(Handle hStmt, int iParam, InputStream is, int iLength) throws IOException, SQLException {
        byte[] abChunk = new byte[_CHUNK_SIZE];
        int iRead = 0;
        // Each read takes at most _CHUNK_SIZE bytes and never goes past iLength. The loop ends
        // when iLength bytes have gone or read returns no data. Example: if read fills each
        // request, an iLength of 10000 sends 8192 bytes, then 1808.
        while (iLength > 0 && (iRead = is.read(abChunk, 0, Math.min(iLength, _CHUNK_SIZE))) > 0) {
            begin(_SQL_PUT_DATA, hStmt);
            m_packBuf.putShort(iParam);
            m_packBuf.putInt(iRead);
            m_packBuf.put(abChunk, 0, iRead);
            call();
            iLength -= iRead;
        }
    }

    /**
     * Runs a catalog function (SQL_API_...) on the statement; its rows are read with SQLFetchMP.
     */
    public int SQLCatalogMP(Handle hStmt, int iFunction, String[] aszArgs, ColumnInfoSet colInfoSet) throws SQLException {
        begin(_SQL_CATALOG, hStmt);
        m_packBuf.putShort(iFunction);
        // The argument count goes ahead of the strings so the server knows how many to read;
        // aszArgs must be non-null.
        m_packBuf.putInt(aszArgs.length);
        for (int i = 0; i < aszArgs.length; i++) {
            putString(aszArgs[i]);
        }
        call();
        int iRowCount = m_packBuf.getInt();
        m_packBuf.getColumnInfoSet(colInfoSet);
        return iRowCount;
    }
}
