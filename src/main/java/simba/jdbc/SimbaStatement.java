/*
 * Runs SQL text through the RPC layer against one server statement handle. It keeps at most one
 * open result set plus the update count from the latest execution. execute is the single path:
 * executeQuery and executeUpdate call it and check which kind of outcome it produced. Option
 * setters change the server option first and copy the value into StmtOptions only when the RPC
 * call reports success. Once close nulls the handle, every method that calls checkStatement
 * throws.
 */
package simba.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

public class SimbaStatement implements Statement {
    /**
     * Null once closed; checkStatement and isClosed both test this field.
     */
    protected Handle m_hStmt;
    protected SQLWarning m_warnings;
    protected RPCInterface m_RPC;
    protected StmtOptions m_StmtOpts;
    protected SimbaResultSet m_lastResults;
    /**
     * -1 means no update count is available, which is the state after a result set was produced or
     * getMoreResults ran.
     */
    protected int m_iUpdateCount;
    protected Properties m_connProps;
    protected String m_Encoding = null;

    /**
     * Reads the Encoding property here, so props must be non-null; the options object is stored by
     * reference, so the setters update the caller's instance.
     */
    protected SimbaStatement(Handle stmt, RPCInterface rpc, Properties props,StmtOptions stmtOpts) throws SQLException {
        m_hStmt = stmt;
        m_warnings = null;
        m_RPC = rpc;
        m_StmtOpts = stmtOpts;
        m_lastResults = null;
        m_iUpdateCount = -1;
        m_connProps = props;
        m_Encoding = m_connProps.getProperty("Encoding");

    }

    protected void finalize() throws SQLException {
        close();
    }

    protected void checkStatement() throws SQLException {
        if (m_hStmt == null) {
            throw new SQLException(SimbaDriver.szDriverName + "Statement is no longer valid", "S100", 2);
        }
    }

    public void cancel() throws SQLException {
        checkStatement();
        m_RPC.SQLCancelSP(m_hStmt);
    }

    public void clearWarnings() throws SQLException {
        checkStatement();
        // Clears the server-side warnings as well as the cached chain.
        m_RPC.clearWarnings(null, m_hStmt);
        m_warnings = null;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkStatement();
        // The cached chain is passed in, and whatever comes back replaces the cache.
        m_warnings = m_RPC.getWarnings(null, m_hStmt, m_warnings);
        return m_warnings;
    }

    /**
     * Errors from closing the result set or freeing the handle are swallowed, so close does not
     * throw.
     */
    public void close() {
        try {
            //close the last results if not null
            if (m_lastResults != null)
                try {
                    m_lastResults.close();
                } catch (Exception ex) {}

            if (m_RPC != null && m_hStmt != null && !m_hStmt.isNull())
                m_RPC.SQLFreeStmtSP(m_hStmt);
               // These fields are cleared whether or not the free call ran, so later
               // checkStatement calls throw and isClosed reports true.
               m_RPC = null;
               m_warnings = null;
               m_hStmt = null;
        } catch (Exception ex) {
            //do nothing
        }
    }

    public boolean execute(String sql) throws SQLException {
        checkStatement();

        // A fresh set per execution; the metadata object below holds it by reference and sees the
        // columns once the RPC call fills them in.
        ColumnInfoSet colInfoSet = new ColumnInfoSet();

        //close the last results if not null
        if (m_lastResults != null) {
            // Closing the previous result set first keeps at most one open result set per
            // statement.
            m_lastResults.close();
            m_lastResults = null;
        }
        m_warnings = null;

        ArrayDataSet aDataSet = null;
        SimbaResultSetMetaData simbaRsMetaData = new SimbaResultSetMetaData(colInfoSet);
         
        // Buffer bytes are (ArrayBufferSize in KB, default 8, plus 1) times 1024, less the packet
        // header; with the default and a 16-byte header that is 9 * 1024 - 16 = 9200.
        int bufferSize = (Integer.parseInt(m_connProps.getProperty("ArrayBufferSize","8"))+1)*1024-m_RPC.getPackBufHdrLen();


        // Array fetch is used only when ArrayFetchOn is not "0" and containsLongData reports no
        // long column for this buffer size; otherwise the plain execute path runs.
        if (m_connProps.getProperty("ArrayFetchOn", "0").equals("0") || simbaRsMetaData.containsLongData(bufferSize))
            m_iUpdateCount = m_RPC.SQLExecDirectMP(m_hStmt, sql, colInfoSet);
        else {
            aDataSet = new ArrayDataSet();
            aDataSet.setEncoding(m_connProps.getProperty("Encoding"));
            
            // This variant executes the SQL and fetches rows into aDataSet in a single call.
            m_iUpdateCount = m_RPC.SQLExecDirFetchMP(m_hStmt, sql, colInfoSet, aDataSet);
            if (aDataSet.m_fDisabled) //the data set may have been disabled and never used
                aDataSet = null;
        }

        // No column records after execution means no result set, so the returned update count is
        // kept and false is reported.
        if (colInfoSet.m_aColumnInfo == null)
            return false;
        else {
            if (aDataSet == null) // executed without array fetch, or the server disabled it
                m_lastResults = new SimbaResultSet(m_iUpdateCount, m_RPC, m_connProps, m_hStmt, simbaRsMetaData, false, null);
            else {
                m_lastResults = new SimbaResultSet(m_iUpdateCount, m_RPC, m_connProps, m_hStmt, simbaRsMetaData, true, aDataSet);
            }
            // The new result set receives the statement's cursor name and a back-reference to this
            // statement.
            m_lastResults.setCursorName(m_szCursorName);
            m_lastResults.m_statement = this;
            m_iUpdateCount = -1; // reset update count which we should not have
        }
        return true;
    }

    /**
     * If the SQL yields a result set this throws, but that result set is already stored in
     * m_lastResults and stays open until the next execute or close.
     */
    public int executeUpdate(String sql) throws SQLException {
        if (execute(sql)) {
            throw new SQLException(SimbaDriver.szDriverName + "Result of an executeUpdate was a java.sql.ResultSet", "S1000", 0);
        }

        return m_iUpdateCount;
    }

    /**
     * Returns the same object held in m_lastResults, which the next execute or getMoreResults will
     * close.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // since all statements go through execute, we do not need to close results or do any processing
        if (!execute(sql)) {
            throw new SQLException(SimbaDriver.szDriverName + "Result of an executeQuery was not a java.sql.ResultSet", "S1000", 0);
        }
        m_iUpdateCount = -1; // reset update count which we should not have

        return m_lastResults;
    }

    public int getMaxFieldSize() throws SQLException {
        checkStatement();
        return m_StmtOpts.iMaxLength;
    }

    public int getMaxRows() throws SQLException {
        checkStatement();
        return m_StmtOpts.iMaxRows;
    }

    // there is only ever one result: it is closed, and no update count follows it
    public boolean getMoreResults() throws SQLException {
        if (m_lastResults != null) {
            m_lastResults.close();
            m_lastResults = null;
        }
        m_iUpdateCount = -1;
        return false;
    }

    public int getQueryTimeout() throws SQLException {
        checkStatement();
        return m_StmtOpts.iQueryTimeout;
    }

    /**
     * Unlike most getters, these two skip checkStatement, so they still return their stored values
     * after close.
     */
    public ResultSet getResultSet() throws SQLException {
        return m_lastResults;
    }

    public int getUpdateCount() throws SQLException {
        return m_iUpdateCount;
  
    }

    /**
     * Null until setCursorName succeeds; execute passes it to every result set it creates.
     */
    protected String m_szCursorName = null;
    
    public void setCursorName(String name) throws SQLException {
        checkStatement();
        // The name is kept locally only when the server accepted it.
        if (m_RPC.SQLSetCursorNameSP(m_hStmt, name)) {
            m_szCursorName = name;
        }
    }

    /**
     * Requests to change escape processing are accepted and ignored.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {}

    // statement option 3: maximum field length
    public void setMaxFieldSize(int max) throws SQLException {
        checkStatement();
        // The cached limit, read back by getMaxFieldSize, changes only when the server accepted
        // the option.
        if (m_RPC.SQLSetStmtOptionMP(m_hStmt, 3, max)) {
            m_StmtOpts.iMaxLength = max;
        }
    }

    // statement option 1: maximum rows
    public void setMaxRows(int max) throws SQLException {
        checkStatement();
        if (m_RPC.SQLSetStmtOptionMP(m_hStmt, 1, max)) {
            m_StmtOpts.iMaxRows = max;
        }
    }

    // statement option 0: query timeout
    public void setQueryTimeout(int seconds) throws SQLException {
        checkStatement();
        if (m_RPC.SQLSetStmtOptionMP(m_hStmt, 0, seconds)) {
            m_StmtOpts.iQueryTimeout = seconds;
        }
     }

     /**
      * Every method from here to the end throws, except isClosed.
      */
     public void addBatch(String sql) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public void clearBatch() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int[] executeBatch() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public Connection getConnection() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int getFetchDirection() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int getFetchSize() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public void setFetchDirection(int direction) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public void setFetchSize(int rows) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int getResultSetConcurrency() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int getResultSetType() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean getMoreResults(int current) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public ResultSet getGeneratedKeys() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int executeUpdate(String sql, String[] columnNames) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean execute(String sql, int[] columnIndexes) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean execute(String sql, String[] columnNames) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public int getResultSetHoldability() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     /**
      * True once close has nulled the handle.
      */
     public boolean isClosed() throws SQLException {
           return m_hStmt == null;
     }

     public void setPoolable(boolean poolable) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean isPoolable() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public void closeOnCompletion() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean isCloseOnCompletion() throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public <T> T unwrap(Class<T> iface) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }

     public boolean isWrapperFor(Class<?> iface) throws SQLException {
           throw new SQLException("Driver Not Capable.");
     }
}
