package simba.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * The Simba JDBC Pooled Connection Class.
 * 
 * 
 */

public class SimbaPooledConnection  implements PooledConnection {

	/**
	 * The single physical connection. Every handle from getConnection wraps it.
	 */
	SimbaConnection m_connection = null;
	SimbaConnectionHandle 
					m_connectionHandle = null;
	private long 	m_lConnectionHandleCloseTime = 0;
	
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private HashSet m_eventListenerHashSet = new HashSet();
	/**
	 * Constructor
	 */
	public SimbaPooledConnection(Connection connection)
	{
		m_connection = (SimbaConnection)connection;
		// Starts at creation time, so getCloseTime has a value before any handle has been closed.
		this.m_lConnectionHandleCloseTime = System.currentTimeMillis(); 
	}

	
    /*
     *  (non-Javadoc)
     * @see javax.sql.PooledConnection#addConnectionEventListener(javax.sql.ConnectionEventListener)
     */
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
    	m_eventListenerHashSet.add(listener);
    }
    
    /**
     * Used to close a pooled connection.
     */
	public void close()
	{
		// Closes the physical connection without notifying listeners.
		m_connection.close();
	}

	/**
	 * The method to notify when the connection handle is closed.
	 */
	public void connectionClosed()
	{
		// reset connection handle close time (before the pool looks at it)
		m_connectionHandle = null;
		this.m_lConnectionHandleCloseTime = System.currentTimeMillis();

		// notify all listener
		for (Iterator iter = m_eventListenerHashSet.iterator() ; iter.hasNext();)
		{
			ConnectionEventListener listener = (ConnectionEventListener)iter.next();
			listener.connectionClosed(new ConnectionEvent(this));
		}
	}
	
	/**
	 * notify the connection handle that the error has been occurs in the pooled connection. 
	 */
	public void connectionErrorOccurred(SQLException sqle)
	{
		//Fire Event (on a copy: a listener may remove itself)
		for (Iterator iter = new HashSet(m_eventListenerHashSet).iterator() ; iter.hasNext();)
		{
			ConnectionEventListener listener = (ConnectionEventListener)iter.next();
			listener.connectionErrorOccurred(new ConnectionEvent(this, sqle));
		}		
	}
	
	/**
	 * Creates and returns a Connection to the data source.
	 */
	public Connection getConnection() throws SQLException
	{
		// close connection handle
		if (m_connectionHandle != null)
		{
			// Only one handle is live at a time. A new request closes the previous handle before
			// wrapping the connection again.
			m_connectionHandle.close();
		}
		// get new connection handle
		m_connectionHandle = new SimbaConnectionHandle(this, m_connection);
		return m_connectionHandle; 
	}	

	/**
	 * Time of the last handle close, or of creation if no handle has closed yet. setCloseTime lets
	 * the caller overwrite it.
	 */
	public long getCloseTime()
	{
		return this.m_lConnectionHandleCloseTime;
	}
	
	/**
     * Used to remove a listener to the a connection close or connection error
     * Event.
     */
	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		m_eventListenerHashSet.remove(listener);
	}

	public void setCloseTime(long lConnectionHandleCloseTime)
	{
		this.m_lConnectionHandleCloseTime = lConnectionHandleCloseTime;
	}

	/**
	 * Statement events are never raised (no statement pooling): listeners are not kept.
	 */
	public void addStatementEventListener(javax.sql.StatementEventListener listener)
	{
	}

	public void removeStatementEventListener(javax.sql.StatementEventListener listener)
	{
	}
}
