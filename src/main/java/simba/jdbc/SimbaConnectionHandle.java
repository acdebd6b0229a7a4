/*
 * Wraps a SimbaConnection held by a SimbaPooledConnection and gives callers a Connection whose
 * close only marks this wrapper closed and notifies the pooled connection; the wrapped
 * SimbaConnection is never closed here. Each supported call passes checkConnection, then forwards
 * to the same-named method of the wrapped connection. Any SQLException it throws is reported to
 * the pooled connection through connectionErrorOccurred and then rethrown unchanged, so the caller
 * still sees the original error. Calls for JDBC 3.0 and later features throw "Driver Not Capable."
 * without touching the wrapped connection.
 */
package simba.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.PooledConnection;

/**
 * This class implements the JDBC Connection object.
 *
 */
public class SimbaConnectionHandle implements Connection
{
	/**
	 * Set once by close and never cleared. checkConnection tests only this flag, not the wrapped
	 * connection, so a handle whose SimbaConnection was closed elsewhere still passes the check;
	 * any error then comes from the forwarded call.
	 */
	private boolean fConnectionClosed = false;
	/**
	 * Physical connection shared with the pooled connection; this class reads and changes its
	 * state but never closes it.
	 */
	private SimbaConnection m_connection = null;
	/**
	 * Receives every error report and the close notice; it is not null-checked, so it must be set
	 * for close and for any forwarding method that can fail.
	 */
	private SimbaPooledConnection m_pooledConnection = null;

	/**
	 * Both arguments are cast at once, so any other PooledConnection or Connection implementation
	 * fails here with a ClassCastException rather than on first use.
	 */
	public SimbaConnectionHandle(PooledConnection p_pooledCon, Connection p_connection)
	{
		m_pooledConnection = (SimbaPooledConnection)p_pooledCon;
		m_connection = (SimbaConnection) p_connection;
	}

	/**
	 * Uses SQLState 08003, the same state SimbaConnection uses for a closed connection, so callers
	 * can treat a closed handle and a closed physical connection alike.
	 */
	private void checkConnection() throws java.sql.SQLException {

		if ( fConnectionClosed) {
			throw new SQLException(SimbaDriver.szDriverName + "Connection not open",
				"08003");
		}
	}

	/* (non-Javadoc)
		 * @see java.sql.Connection#clearWarnings()
		 */

	public void clearWarnings() throws java.sql.SQLException {
		checkConnection();

		try
		{
			// The pooled connection hears of the error before it is rethrown, so its listeners can
			// discard a broken physical connection; every forwarding method below follows this
			// same pattern.
			m_connection.clearWarnings();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}
	}


	/* (non-Javadoc)
		 * @see java.sql.Connection#commit()
		 */
	public void commit() throws java.sql.SQLException {
		checkConnection();

		try
		{
			m_connection.commit();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}
	}


	/* (non-Javadoc)
		 * @see java.sql.Connection#createStatement()
		 */
	public Statement createStatement() throws java.sql.SQLException {
		checkConnection();
		Statement stat = null;

		try
		{
			stat = m_connection.createStatement();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return stat;
	}

	public Statement createStatement(int resultSetType,int resultSetConcurrency) throws SQLException
	{
		checkConnection();
		Statement stat = null;

		try
		{
			// SimbaConnection accepts only forward-only, read-only statements; its "Driver Not
			// Capable." rejection carries no SQLState but is still passed to
			// connectionErrorOccurred like any other error.
			stat = m_connection.createStatement( resultSetType, resultSetConcurrency);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return stat;
	}

	/* (non-Javadoc)
		 * @see java.sql.Connection#getAutoCommit()
		 */
	public boolean getAutoCommit() throws java.sql.SQLException {
		boolean fAutoCommit = false;

		checkConnection();

		try
		{
			// SimbaConnection answers from its cached options without calling the server, so this
			// returns the last value set even if the link has dropped.
			fAutoCommit = m_connection.getAutoCommit();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return fAutoCommit;
	}

	/* (non-Javadoc)
		 * @see java.sql.Connection#getCatalog()
		 */
	public String getCatalog() throws java.sql.SQLException {
		String szCatalog = null;

		checkConnection();

		try
		{
			szCatalog = m_connection.getCatalog();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return szCatalog;
	}


	/**
		 * Method used to get database meta data.
		 *
		 * @return Database meta database object.
		 *
		 * @throws SQLException.
		 */
	public DatabaseMetaData getMetaData() throws java.sql.SQLException {
		DatabaseMetaData metaData = null;

		checkConnection();

		try
		{
			// The metadata object belongs to the wrapped connection and is returned as is, not
			// wrapped, so errors raised by its methods are not reported to the pooled connection.
			metaData = m_connection.getMetaData();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return metaData;
	}

	public int getTransactionIsolation() throws SQLException
	{
		int iTxnIsolation = 0;

		checkConnection();

		try
		{
			iTxnIsolation = m_connection.getTransactionIsolation();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return iTxnIsolation;
	}

	public Map getTypeMap() throws SQLException {
		Map typeMap = null;

		checkConnection();

		try
		{
			// This is the wrapped connection's own map object, not a copy, so entries a caller
			// adds stay on the physical connection after this handle closes.
			typeMap = m_connection.getTypeMap();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return typeMap;
	}

	public SQLWarning getWarnings() throws SQLException {
		SQLWarning sqlWarn = null;

		checkConnection();

		try
		{
			sqlWarn = m_connection.getWarnings();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return sqlWarn;
	}

	public boolean isClosed() throws SQLException
	{
		// Returning before checkConnection keeps isClosed from throwing on a closed handle;
		// otherwise it reports the wrapped state, which becomes true only once
		// SimbaConnection.close has cleared its handle.
		if (fConnectionClosed)
		{
			return true;
		}
		checkConnection();

		boolean fClosed = false;

		try
		{
			fClosed = m_connection.isClosed();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return fClosed;
	}

	public boolean isReadOnly() throws SQLException
	{
		checkConnection();

		boolean fReadOnly = false;

		try
		{
			fReadOnly = m_connection.isReadOnly();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return fReadOnly;
	}

	public String nativeSQL( String sql) throws SQLException
	{
		checkConnection();

		try
		{
			// SimbaConnection returns the text unchanged, so this adds only the closed check and
			// the error reporting.
			sql = m_connection.nativeSQL( sql);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return sql;
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		checkConnection();

		CallableStatement callStat = null;

		try
		{
			callStat = m_connection.prepareCall( sql);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return callStat;
	}

	public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkConnection();

		CallableStatement callStat = null;

		try
		{
			callStat = m_connection.prepareCall( sql, resultSetType, resultSetConcurrency);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return callStat;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		checkConnection();

		PreparedStatement preStat = null;

		try
		{
			// SimbaConnection.prepareStatement forwards to prepareCall, so the object returned
			// here is a SimbaCallableStatement.
			preStat = m_connection.prepareStatement( sql);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return preStat;
	}

	public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkConnection();

		PreparedStatement preStat = null;

		try
		{
			preStat = m_connection.prepareStatement( sql, resultSetType, resultSetConcurrency);
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}

		return preStat;
	}

	public void rollback() throws SQLException
	{
		checkConnection();

		try
		{
			m_connection.rollback();
		} catch( SQLException connError)
		{
			m_pooledConnection.connectionErrorOccurred( connError);
			throw connError;
		}
	}

	public void setAutoCommit( boolean autoCommit) throws SQLException
	{
		checkConnection();

		try
		{
			// The change is made on the shared SimbaConnection and its cached options, so it
			// outlives this handle and close does not undo it; the same holds for setCatalog,
			// setReadOnly, setTransactionIsolation and setTypeMap.
			m_connection.setAutoCommit( autoCommit);
		} catch( SQLException error)
		{
			m_pooledConnection.connectionErrorOccurred( error);
			throw error;
		}
	}

	public void setCatalog( String catalog) throws java.sql.SQLException
	{
		checkConnection();

		try
		{
			m_connection.setCatalog( catalog);
		} catch( SQLException error)
		{
			m_pooledConnection.connectionErrorOccurred( error);
			throw error;
		}
	}

	public void setReadOnly(boolean readOnly) throws java.sql.SQLException {

		checkConnection();

		try
		{
			m_connection.setReadOnly( readOnly);
		} catch( SQLException error)
		{
			m_pooledConnection.connectionErrorOccurred( error);
			throw error;
		}
	}

	public void setTransactionIsolation(int isolation) throws java.sql.SQLException {

		checkConnection();

		try
		{
			// The level is passed to the server unchecked as connection option 108; a refusal
			// surfaces as SQLState S1C00 and the cached level stays as it was.
			m_connection.setTransactionIsolation( isolation);
		} catch( SQLException error)
		{
			m_pooledConnection.connectionErrorOccurred( error);
			throw error;
		}
	}


	public void setTypeMap(Map map) throws SQLException
	{
		checkConnection();

		try
		{
			m_connection.setTypeMap( map);
		} catch( SQLException error)
		{
			m_pooledConnection.connectionErrorOccurred( error);
			throw error;
		}
	}


	public void close()
	{
		// The flag makes close idempotent: only the first call notifies the pooled connection, and
		// later calls, on an already closed handle, do nothing and throw nothing.
		if( ! fConnectionClosed )
		{
			fConnectionClosed = true;
			m_pooledConnection.connectionClosed();
		}
	}

	public void setHoldability(int holdability) throws SQLException
	{
		// Holdability, savepoints and the later methods throw without calling checkConnection, so
		// they fail the same way on open and closed handles and never reach the error reporting.
		throw new SQLException("Driver Not Capable.");
	}

	public int getHoldability() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Savepoint setSavepoint() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Clob createClob() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Blob createBlob() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public NClob createNClob() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public SQLXML createSQLXML() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public boolean isValid(int timeout) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		throw new SQLClientInfoException("Driver Not Capable.", null);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		throw new SQLClientInfoException("Driver Not Capable.", null);
	}

	public String getClientInfo(String name) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Properties getClientInfo() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void setSchema(String schema) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public String getSchema() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void abort(Executor executor) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public int getNetworkTimeout() throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw new SQLException("Driver Not Capable.");
	}
}
