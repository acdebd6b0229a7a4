package simba.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * This class implements the JDBC Connection object.
 *
 */
public class SimbaConnection implements Connection {

	/**
	 * Transaction isolation levels
	 */
	public static final int TRANSACTION_NONE = 0;
	/**
	 * These values equal the java.sql.Connection isolation constants, so a standard level passes
	 * straight through to option 108 in setTransactionIsolation.
	 */
	public static final int TRANSACTION_READ_UNCOMMITTED = 1;
	public static final int TRANSACTION_READ_COMMITTED = 2;
	public static final int TRANSACTION_REPEATABLE_READ = 4;
	public static final int TRANSACTION_SERIALIZABLE = 8;

	// Member variables
	private Handle m_hConn;
	/**
	 * Warning chain cached between calls. getWarnings passes the current chain to the RPC layer
	 * and keeps what it returns. clearWarnings and close reset it to null.
	 */
	protected SQLWarning m_warnings;
	private RPCInterface m_RPC;
	/**
	 * Template for new statements. Each statement is given its own StmtOptions built from it.
	 */
	private StmtOptions m_defaultStmtOpts;	// default statement options
	private SimbaDatabaseMetaData m_mdDatabase;
	/**
	 * Cached connection state: auto commit, access mode, isolation and catalog. The getters read
	 * it without a server round trip, and the setters change it only after the server accepts the
	 * option.
	 */
	private ConnOptions m_connOpts;
	/**
	 * SimbaConnectionPoolDataSource also reads these to match free connections by "user" and
	 * "password".
	 */
	protected Properties m_connProps;
	/**
	 * Starts empty. setTypeMap replaces it by reference, and null is accepted.
	 */
	private Map m_typeMap;

/**
 * Constructor for class SimbaConnection.
 *
 * @param hConn Input Handle to connection.
 * @param RPC Input RPC layer.
 * @param stmtOpts Input StmtOptions structure.
 * @param props Input Properties structure.
 * @param dmd Input SimbaDatabaseMetaData structure.
 * @param connOpts Input ConnOptions structure.
 *
 * Assumes that the constructor will only be called when a successful connection has been established.
 */
protected SimbaConnection(Handle hConn, RPCInterface RPC, StmtOptions stmtOpts, Properties props,
						  SimbaDatabaseMetaData dmd,	ConnOptions connOpts) throws SQLException {
	// No server call here: the handle, RPC layer and options are taken as given, and a non-null
	// m_hConn is what marks the connection open.
	m_hConn = hConn;
	m_warnings = null;
	m_RPC = RPC;
	m_defaultStmtOpts = stmtOpts;
	m_mdDatabase = dmd;
	m_connOpts = connOpts;
	m_connProps = props;
	m_typeMap = new HashMap();
}

/**
 * Overridden finalize method.  Closes the connection.
 *
 * @throws SQLException.
 */
protected void finalize() throws java.sql.SQLException {

	// close ignores repeated calls and swallows every exception, so finalization after an explicit
	// close does nothing and cannot throw.
	close();
}

/**
 * Method to check connection.
 *
 * @throws SQLException.
 */
private void checkConnection() throws java.sql.SQLException {

	// A null handle is the only closed marker, and close sets it. 08003 is the SQLState for a
	// connection that does not exist.
	if (m_hConn == null) {
		throw new SQLException(SimbaDriver.szDriverName + "Connection not open",
								"08003");
	}
}

/**
 * Method used to set long data buffer size.
 *
 * @param bufferSize Long data buffer size.
 *
 * @throws SQLException.
 */
public void setLongDataBufferSize(int bufferSize) throws java.sql.SQLException {

	// This tests m_RPC rather than m_hConn. A closed connection reports 08003 even when the size
	// is also invalid, and a zero or negative size is rejected with S1000.
	if (bufferSize <= 0 || m_RPC == null) {

		if (m_RPC == null) {
			throw new SQLException(SimbaDriver.szDriverName + "Connection not open",
								"08003");
		}
		else {
			throw new SQLException(SimbaDriver.szDriverName + "Invalid buffer size",
								"S1000");
		}
	}
	else {

		// The length is set on the RPC layer, which is the same object passed to every statement
		// of this connection.
		m_RPC.setLongBufferLength(bufferSize);
	}
}

/**
 * Method used to get the long data buffer size.
 *
 * @return Long data buffer size.
 *
 * @throws SQLException
 */
public int getLongDataBufferSize() throws java.sql.SQLException {

	if (m_RPC != null) {
		return m_RPC.getLongBufferLength();
	}
	else {
		throw new SQLException(SimbaDriver.szDriverName + "Connection not open",
								"08003");
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#clearWarnings()
 */
public void clearWarnings() throws java.sql.SQLException {
	checkConnection();

	// Clears both the server-side warnings for this handle and the locally cached chain.
	m_RPC.clearWarnings(m_hConn, null);
	m_warnings = null;
}

/**
 * Method used to close the connection with data source.
 *
 * Sets all informations held by the connection to null and frees handles.
 */
public void close() {

	try {

		// Metadata is released first, while the handle and RPC layer are still open.
		if (m_mdDatabase != null) {
			m_mdDatabase.close();
			m_mdDatabase = null;
		}

		if (m_hConn != null) {

			if (m_RPC != null) {

				// Disconnect from database and close socket.
				try {
					m_RPC.SQLDisconnectSP(m_hConn);
				}
				catch (SQLException ignore) {
					// the server may be gone: the socket is closed all the same
				}
				m_RPC.close();
				m_RPC = null;
			}

			// Cleared even when there is no RPC layer, so isClosed reports true once close has
			// run.
			m_hConn = null;
		}

		m_warnings = null;			
	}
	catch (Exception ignore) {
		// Ignore any exceptions.
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#commit()
 */
public void commit() throws java.sql.SQLException {
	checkConnection();

	// 0 = commit
	m_RPC.SQLTransactSP(m_hConn, 0);
}

/* (non-Javadoc)
 * @see java.sql.Connection#rollback()
 */
public void rollback() throws java.sql.SQLException {
	checkConnection();

	// 1 = rollback
	m_RPC.SQLTransactSP(m_hConn, 1);
}

/* (non-Javadoc)
 * @see java.sql.Connection#createStatement()
 */
public Statement createStatement() throws java.sql.SQLException {
	checkConnection();

	// The server allocates the statement handle. A null or null-valued handle means no statement
	// was created.
	Handle hStmt = m_RPC.SQLAllocStmtMP(m_hConn);

	if (hStmt == null || hStmt.isNull()) {
		throw new SQLException(SimbaDriver.szDriverName + "Could not create statement",
							   "S1000");
	}
	else {
		return new SimbaStatement(hStmt, m_RPC, m_connProps, new StmtOptions(m_defaultStmtOpts));
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#getAutoCommit()
 */
public boolean getAutoCommit() throws java.sql.SQLException {
	// Read from the cached options, not from the server. 1 means on.
	return m_connOpts.iAutoCommit == 1;
}

/* (non-Javadoc)
 * @see java.sql.Connection#getCatalog()
 */
public String getCatalog() throws java.sql.SQLException {

	if (null == m_connOpts.szCurrentQualifier) {
		// A null qualifier is reported as an empty string, never as null.
		return "";
	}
	else {
		return new String(m_connOpts.szCurrentQualifier);
	}
}

/**
 * Method used to get database meta data.
 *
 * @return Database meta database object.
 *
 * @throws SQLException.
 */
public DatabaseMetaData getMetaData() throws java.sql.SQLException {

	// Uses the same null-handle test as checkConnection. After close the metadata field is also
	// null.
	if (isClosed()) {
		throw new SQLException(SimbaDriver.szDriverName + "Connection not open", "08003");
	}
	else {
		return m_mdDatabase;
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#getTransactionIsolation()
 */
public int getTransactionIsolation() throws java.sql.SQLException {
	return m_connOpts.iTxnIsolation;
}

/* (non-Javadoc)
 * @see java.sql.Connection#setReadOnly()
 */
public void setReadOnly(boolean readOnly) throws java.sql.SQLException {

	checkConnection();

	// 0 = read/write, 1 = read only
	int iAccessMode = 0;
	if (readOnly) {
		iAccessMode = 1;
	}

	// option 101: access mode
	if (m_RPC.SQLSetConnectionOptionMP(m_hConn, 101, iAccessMode)) {
		// Cached only on success, so isReadOnly keeps the old value when the server rejects the
		// option.
		m_connOpts.iAccessMode = iAccessMode;
	}
	else {
		throw new SQLException(SimbaDriver.szDriverName + "Could not set access mode", "S1C00");
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#getWarnings()
 */
public SQLWarning getWarnings() throws java.sql.SQLException {
	checkConnection();

	m_warnings = m_RPC.getWarnings(m_hConn, null, m_warnings);
	return m_warnings;
}

/* (non-Javadoc)
 * @see java.sql.Connection#isClosed()
 */
public boolean isClosed() throws java.sql.SQLException {
	return m_hConn == null;
}

/* (non-Javadoc)
 * @see java.sql.Connection#isReadOnly()
 */
public boolean isReadOnly() throws java.sql.SQLException {
	return m_connOpts.iAccessMode == 1;
}

/* (non-Javadoc)
 * @see java.sql.Connection#nativeSQL(java.lang.String)
 */
public String nativeSQL(String sql) throws java.sql.SQLException {
	// no native sql, return sql	
	return sql;
}

/**
 * Creates a PreparedStatement object for sending parameterized SQL statements
 * to the database.
 *
 * A SQL statement with or without IN parameters can be pre-compiled and stored
 * in a PreparedStatement object. This object can then be used to efficiently
 * execute this statement multiple times.
 *
 * Note: This method is optimized for handling parametric SQL statements that
 * benefit from precompilation. If the driver supports precompilation,  the
 * method preparedStatement will send the statement to the database for
 * precompilation. Some drivers may not support precompilation. In this case,
 * the statement may not be sent to the database until the  PreparedStatement
 * is executed. This has no direct effect on users; however it does affect
 * which method throw certain java.sql.SQLExceptions.
 *
 * Result sets created using the returned PreparedStatement object will by default
 * be type  TYPE_FORWARD_ONLY and have a concurrency level of CONCUR_READ_ONLY.
 *
 * @param sql An SQL statement that may contain one or more '?' IN parameter
 *      placeholders.
 * @return A new PreparedStatement object containing the pre-compiled statement.
 *
 * @exception SQLException if a database access error occurs.
 */
public PreparedStatement prepareStatement(String sql) throws SQLException {
	// Every prepared statement is a SimbaCallableStatement, so SQLPrepareMP runs at this call
	// rather than at execute.
	return this.prepareCall(sql);
}

/**
 * Creates a CallableStatement object for calling database stored procedures.
 * The CallableStatement object provides methods for setting up its IN and OUT
 * parameters, and methods for executing the call to a stored procedure.
 *
 * Note: This method is optimized for handling stored procedure call statements.
 * Some drivers may send the call statement to the database when the method
 * prepareCall is done; others may wait until the CallableStatement object
 * is executed. This has no direct effect on users; however, it does affect
 * which method throws certain java.sql.SQLExceptions.
 *
 * Result sets created using the returned CallableStatement object will by
 * default be type TYPE_FORWARD_ONLY and have a concurrency level of
 * CONCUR_READ_ONLY.
 *
 * @param sql an SQL statement that may contain one or more '?' parameter
 *        placeholders. Typically this statement is a JDBC function call escape
 *        string.
 * @return A new CallableStatement object containing the pre-compiled SQL
 *         statement.
 *
 * @exception SQLException if a database access error occurs.
 */
public CallableStatement prepareCall(String sql) throws java.sql.SQLException {
	checkConnection();
	ColumnInfoSet colSet = new ColumnInfoSet();
	// hStmt, colSet and parmSet are passed in empty and filled by SQLPrepareMP, which returns the
	// statement type.
	Handle hStmt = new Handle();
	ParameterDescSet parmSet = new ParameterDescSet();

	int stmtType = m_RPC.SQLPrepareMP(m_hConn, hStmt, sql, colSet, parmSet);

	// create new statement
	if (hStmt == null || hStmt.isNull()) {
		throw new java.sql.SQLException(SimbaDriver.szDriverName + "Could not create statement",
									"S1000");
	}
	else {
		// Column descriptions from the prepare become the result set metadata before any execute.
		return new SimbaCallableStatement(hStmt, m_RPC, m_connProps, new StmtOptions(m_defaultStmtOpts),
										  parmSet, stmtType, new SimbaResultSetMetaData(colSet));
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#setAutoCommit(boolean)
 */
public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {

	checkConnection();

	// set auto commit option (0 = off, 1 = on)
	int iAutoCommit = 0;
	if (autoCommit) {
		iAutoCommit = 1;
	}
	// option 102: auto commit
	if (m_RPC.SQLSetConnectionOptionMP(m_hConn, 102, iAutoCommit)) {
		// As with access mode, the cached value changes only after the server accepts it.
		m_connOpts.iAutoCommit = iAutoCommit;
	}
	else {
		throw new java.sql.SQLException(SimbaDriver.szDriverName + "Could not set auto commit",
								  "S1C00");
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#setCatalog(java.lang.String)
 */
public void setCatalog(String catalog) throws java.sql.SQLException {

	checkConnection();

	// set current qualifier (option 109)
	if (m_RPC.SQLSetConnectionOptionMP(m_hConn, 109, catalog)) {
		// The cached qualifier changes only after the server accepts option 109.
		m_connOpts.szCurrentQualifier = new String(catalog);
	}
	else {
		throw new java.sql.SQLException(SimbaDriver.szDriverName + "Could not set catalog",
								  "S1C00");
	}
}

/* (non-Javadoc)
 * @see java.sql.Connection#setTransactionIsolation(int)
 */
public void setTransactionIsolation(int isolation) throws java.sql.SQLException {

	checkConnection();

	// set transaction isolation (option 108)
	if (m_RPC.SQLSetConnectionOptionMP(m_hConn, 108, isolation)) {
		// The value is not checked against the constants above. Any int is sent to the server and
		// cached if accepted.
		m_connOpts.iTxnIsolation = isolation;
	}
	else {
		throw new java.sql.SQLException(SimbaDriver.szDriverName + "Could not set transaction isolation",
									"S1C00");
	}
}

	
/**
	 * Throws an SQLException if any other arguments than ResultSet.TYPE_FORWARD_ONLY and 
	 * ResultSet.CONCUR_READ_ONLY are used.
	 */
public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
	
	// Any other type or concurrency fails with no SQLState. The overloads that take holdability
	// always fail.
	if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
		return createStatement();
	else
		throw new SQLException("Driver Not Capable.");
}



/* (non-Javadoc)
 * @see java.sql.Connection#getTypeMap()
 */
public Map getTypeMap() throws SQLException {
	// Returns the stored map itself, so changes the caller makes to it are seen by later
	// getTypeMap calls.
	return m_typeMap;
}


/* (non-Javadoc)
 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
 */
public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {

	if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
		return prepareCall(sql);
	else
		throw new SQLException("Driver Not Capable.");
}


/* (non-Javadoc)
 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
 */
public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {

	if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && 
			resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
		return prepareStatement(sql);
	else
		throw new SQLException("Driver Not Capable.");

}


/* (non-Javadoc)
 * @see java.sql.Connection#setTypeMap(java.util.Map)
 */
public void setTypeMap(Map map) throws SQLException {
	this.m_typeMap = map;
}

/*
 * JDBC 3.0 and later members: not supported.
 */

public void setHoldability(int holdability) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public int getHoldability() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Savepoint setSavepoint() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Savepoint setSavepoint(String name) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public void rollback(Savepoint savepoint) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Clob createClob() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Blob createBlob() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public NClob createNClob() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public SQLXML createSQLXML() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public boolean isValid(int timeout) throws SQLException {
	// Throws for every timeout rather than returning a status.
	throw new SQLException("Driver Not Capable.");
}

public void setClientInfo(String name, String value) throws SQLClientInfoException {
	// The interface lets setClientInfo throw only SQLClientInfoException. The null map lists no
	// failed properties.
	throw new SQLClientInfoException("Driver Not Capable.", null);
}

public void setClientInfo(Properties properties) throws SQLClientInfoException {
	throw new SQLClientInfoException("Driver Not Capable.", null);
}

public String getClientInfo(String name) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Properties getClientInfo() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public void setSchema(String schema) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public String getSchema() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public void abort(Executor executor) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public int getNetworkTimeout() throws SQLException {
	throw new SQLException("Driver Not Capable.");
}

public <T> T unwrap(Class<T> iface) throws SQLException {
	// unwrap and isWrapperFor throw instead of returning false, so a caller probing for another
	// interface gets an exception.
	throw new SQLException("Driver Not Capable.");
}

public boolean isWrapperFor(Class<?> iface) throws SQLException {
	throw new SQLException("Driver Not Capable.");
}




}
