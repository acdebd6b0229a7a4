/*
 * Keeps a list of free SimbaPooledConnection objects and hands one out again to a caller whose
 * user and password match, opening a new physical connection through DriverManager when none does.
 * The data source registers itself as listener on each pooled connection it creates.
 * connectionClosed puts a connection at the head of the free list and trims the list by size and
 * idle time, while connectionErrorOccurred closes it on a communication failure. setConnectOptions
 * must supply the URL and properties before any connection is requested.
 */
package simba.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.PooledConnection;

public class SimbaConnectionPoolDataSource implements
		javax.sql.ConnectionPoolDataSource, javax.sql.ConnectionEventListener,
		javax.naming.Referenceable, Serializable {

	private String m_szConnectURL = null;
	private Properties m_connectProperties = null;
	/**
	 * Ordered newest first: connectionClosed adds at the head, so the tail holds the connections
	 * free longest, which cleanPool removes first.
	 */
	private LinkedList m_pooledConFreeLinkedList = new LinkedList();
	private final static int iDefMaxConnections = 50;
	private short m_sMaxConnections = iDefMaxConnections; // Zero means infinite.		
	private final static int iDefMaxConnectionIdleTime = 60000; // In [msec] (1 minute)
	private long m_lMaxConnectionIdleTime = iDefMaxConnectionIdleTime; //Zero means infinite time.		

	public SimbaConnectionPoolDataSource() throws SQLException {
	}

	/*
	 * Trim the pool to its maximum size and close idle connections.
	 */
	private void cleanPool( ) 
	{
		SimbaPooledConnection pooledCon = null;		

		// adjust pool size
		if( m_sMaxConnections > 0 )
		{
			// With 52 free connections and a limit of 50, the two at the tail are closed and
			// removed.
			while( m_pooledConFreeLinkedList.size() > m_sMaxConnections )
			{
				((SimbaPooledConnection)m_pooledConFreeLinkedList.getLast()).close();
				m_pooledConFreeLinkedList.removeLast();
			}
		}

		// close idle connections;
		if( m_lMaxConnectionIdleTime > 0 )
		{
			long lCurrentTime = System.currentTimeMillis();
			while( m_pooledConFreeLinkedList.size() > 0 )
			{
				pooledCon = (SimbaPooledConnection )m_pooledConFreeLinkedList.getLast();
				long lConTime = pooledCon.getCloseTime();
				long lIdleTime = lCurrentTime - lConTime;
				// Idle time is measured in milliseconds against getCloseTime; the scan stops at
				// the first connection within the limit, relying on the newest-first order of the
				// list.
				if( lIdleTime > m_lMaxConnectionIdleTime )
				{
					pooledCon.close();
					m_pooledConFreeLinkedList.removeLast();
				}
				else
				{
					// No more connections to clean.
					return;
				}
			}
		}
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(null, null);
	}

	/*
	 * A free connection is handed out only to the user and password that opened it;
	 * other credentials go into a copy of the connect properties.
	 */
	public synchronized PooledConnection getPooledConnection(String user, String password)
			throws SQLException {
		Connection con = null;
		SimbaPooledConnection pooledCon = null;		
		Properties connectProperties = m_connectProperties;

		// Credentials replace the stored ones only when both are given and the user is non-empty;
		// the copy leaves the shared properties unchanged.
		if (user != null && password != null && user.length() > 0) {
			connectProperties = new Properties();
			connectProperties.putAll(m_connectProperties);
			connectProperties.put("user", user);
			connectProperties.put("password", password);
		}

		// Scans from the tail, taking the longest-free match first; Objects.equals lets a missing
		// user or password match only another missing one.
		for (int i = m_pooledConFreeLinkedList.size() - 1; i >= 0 && pooledCon == null; i--) {
			Properties freeProperties = ((SimbaPooledConnection) m_pooledConFreeLinkedList.get(i)).m_connection.m_connProps;
			if (Objects.equals(freeProperties.getProperty("user"), connectProperties.getProperty("user"))
					&& Objects.equals(freeProperties.getProperty("password"), connectProperties.getProperty("password"))) {
				pooledCon = (SimbaPooledConnection) m_pooledConFreeLinkedList.remove(i);
			}
		}
		if (pooledCon == null) {
			// Instantiated only for its side effects.
			new SimbaDriver();
			con = DriverManager.getConnection(m_szConnectURL,
					connectProperties);
			pooledCon = new SimbaPooledConnection(con);
			// Registering here lets later close and error events of this connection reach
			// connectionClosed and connectionErrorOccurred.
			pooledCon.addConnectionEventListener(this);
		}

		return pooledCon;
	}

	public void setConnectOptions(String szConnectURL, Properties connectProps) {
		m_szConnectURL = szConnectURL;
		m_connectProperties = connectProps;
	}

	public void setMaxConnections(short sMaxConnections) {
		if( sMaxConnections < 0 )
			sMaxConnections = 0;
		m_sMaxConnections = sMaxConnections; // Zero means infinite.		
	}

	public void setMaxConnectionIdleTime(int  iMaxConnectionIdleTime) {
		if( iMaxConnectionIdleTime < 0 )
			iMaxConnectionIdleTime = 0;
		// The argument is in minutes and stored as milliseconds; for example 5 becomes 300000, and
		// a negative value becomes 0, which disables the idle check.
		m_lMaxConnectionIdleTime = iMaxConnectionIdleTime * 60000L; //Zero means infinite time		
	}

	public synchronized void connectionClosed(ConnectionEvent event) {
		Object objEv = event.getSource();
		m_pooledConFreeLinkedList.addFirst(objEv);
		// Trimming runs on every return, so a pool over its limit shrinks here rather than on a
		// timer.
		cleanPool();
	}

	public synchronized void connectionErrorOccurred(ConnectionEvent event) {
		SQLException sqlEx = event.getSQLException();

		// Other SQL states leave the connection registered, so it is pooled again when its handle
		// closes.
		if ("08S01".equals(sqlEx.getSQLState())) // Communication error, close the
											// connection
		{
			// not pooled again when its handle closes
			SimbaPooledConnection pooledCon = (SimbaPooledConnection) event.getSource();
			pooledCon.removeConnectionEventListener(this);
			pooledCon.close();
		}
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		// These four methods act on the DriverManager settings, which are shared by the whole JVM
		// and not kept per data source.
		DriverManager.setLoginTimeout( seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter( out);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	public void setConnectProperties(Properties connProperties) {
		m_connectProperties = connProperties;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Referenceable#getReference()
	 */
	public Reference getReference() throws NamingException{
	    Reference ref = new Reference(this.getClass().getName(),
	            "simba.jdbc.SimbaObjectFactory",
	            null);
	    // Only the connect URL is stored; the connect properties and pool limits are not part of
	    // the reference.
	    ref.add(new StringRefAddr("DataSourceName", m_szConnectURL));
	    return ref;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("Driver Not Capable.");
	}
}
