package simba.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

import javax.sql.PooledConnection;

/**
 * This class implements the JDBC Connection object.
 *
 */
public class SimbaConnectionHandle implements Connection
{
	private boolean fConnectionClosed = false;
	private SimbaConnection m_connection = null;
	private SimbaPooledConnection m_pooledConnection = null;

	public SimbaConnectionHandle(PooledConnection p_pooledCon, Connection p_connection)
	{
		m_pooledConnection = (SimbaPooledConnection)p_pooledCon;
		m_connection = (SimbaConnection) p_connection;
	}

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
		if( ! fConnectionClosed )
		{
			fConnectionClosed = true;
			m_pooledConnection.connectionClosed();
		}
	}
}
