package simba.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * The Simba JDBC Data Source. 
 * <p>
 * <B> Example 1:</B>
 * <pre>
 * The following code illustrates the basic use of this class: 
 * <code>
 * SimbaDataSource ds = new SimbaDataSource();<br>
 * ds.setServerName("server");<br>
 * ds.setPortNumber((short) 2222);<br>
 * ds.setDatabaseName("jdbc");<br>
 * ds.setUserID("");<br>
 * ds.setPassword("");<br>
 * Connection con = ds.getConnection();<br>
 * PreparedStatement st = con.prepareStatement("select * from tabe1");<br>
 * ResultSet rs = st.executeQuery();
 * </code>
 * </pre> 
 * 
 */
public class SimbaDataSource implements DataSource, Serializable, Referenceable
{

    /**
     * Sent as the ExecDesc property on every connection. The same text is the driver's default for
     * that property.
     */
    private static final String _CLIENT_APP_DESC = "DBIntegrator JDBC Client";

    private String 
                 	m_szDataSourceDesc = "DBIntegrator JDBC DSN",
					m_szServerName = "127.0.0.1", 
					m_szServerDSN = null, 
					m_szUserID = null, 
					m_szPassword = null,
					m_szURL = null;

	/**
	 * A fetch buffer of 0 turns array fetch off. The port must be non-zero unless a URL is set.
	 */
	private short 
					m_siArrayFetchBuffer = 8,
					m_siServerPort = 1583;

    private String
                    m_szDataSourceName = null;
    
    /**
     * Stays null until setDataSourceName is called. While it is null, connections come straight
     * from DriverManager.
     */
    private SimbaConnectionPoolDataSource 
                    m_connectionPoolDataSource = null;

	/**
	 * Constructor
	 */
	public SimbaDataSource() throws SQLException
	{
	}

	/**
	 * Creates a connection to the data source represented by this DataSource object.
	 * 
	 * @return 
	 *          	a connection to the data source
	 * @exception SQLException 
	 *           	if a database access error occurs
	 */
	public Connection getConnection() throws SQLException
	{
		return getConnection(m_szUserID, m_szPassword);
	}
	
	/**
	 * Creates a connection to the data source represented by this DataSource object.
	 * 
	 * @param username username for this connection
	 * @param password password for connection
	 * @return 
	 *          	a connection to the data source
	 * @exception SQLException 
	 *           	if a database access error occurs
	 */
	public Connection getConnection(String username, String password) throws SQLException
	{
	    Connection      connection = null;
	    String          szConnectURL = null;
	    Properties      connProperties = null;
	    
	    // The URL is validated before any connection is attempted. URL and properties are rebuilt
	    // on each call, so setter changes apply to the next connection.
	    szConnectURL = getConnectURL();
	    connProperties = getConnectProperties(username, password);

	    if (m_connectionPoolDataSource != null){
	        // set connect option and get a pooled connection, one caller at a time
	        synchronized (m_connectionPoolDataSource) {
	            m_connectionPoolDataSource.setConnectOptions(szConnectURL,connProperties);
	            SimbaPooledConnection pooledConn = (SimbaPooledConnection) m_connectionPoolDataSource.getPooledConnection();
	            // get a connection
	            connection = pooledConn.getConnection();
	        }
	    } else {
	        // make sure the driver class is loaded and registered with the DriverManager
		    new SimbaDriver();
		    // SimbaDriver's static field theOne registers the driver when the class is first
		    // initialised. The instance created above is discarded.
		    connection = DriverManager.getConnection(szConnectURL, connProperties);
	    }
		
		return connection;
	}

	/**
	 * Get the URL string used by DriverManager to create the connection. 
	 * This method is not part of the DataSource specification. 
	 */
	private String getConnectURL() throws SQLException
	{
		// Once setURL is given a non-null value, none of the checks below run.
		if (m_szURL != null)	// URL takes precedence over serverName 
							// and portNumber.
		{
			return m_szURL;
		}

		if ("".equals(m_szServerName))
		{
	        throw new SQLException("Server name cannot be empty.");
		}

		if ((m_szServerDSN == null) || ("".equals(m_szServerDSN)))
		{
	        throw new SQLException("Server DSN cannot be null or empty.");
		}

		if (m_siServerPort == 0)
		{
	        throw new SQLException("Server port cannot be zero.");
		}

		// Is ServerName sufficient since the JDBC Specification doesn't say?
		// built afresh each time (not kept in m_szURL), so that later changes of the parts count
		return "jdbc:simba:" + m_szServerName + ":" + m_siServerPort + "/" + m_szServerDSN;
	}

	/**
	 * Get the properties used by DriverManager to create the connection. 
	 * This method is not part of the DataSource specification.
	 * 
	 */
	private Properties getConnectProperties(String szUserID, String szPassword) throws SQLException
	{
		Properties properties =	new Properties();

		// Null credentials become empty strings, because Properties is a Hashtable and rejects
		// null values.
		if (szUserID != null)
		{
			properties.put(SimbaDriver.m_prop_User, szUserID);
		}
		else
		{
			properties.put(SimbaDriver.m_prop_User, "");		
		}

		if (szPassword != null)
		{
			properties.put(SimbaDriver.m_prop_Password , szPassword);
		}
		else
		{
			properties.put(SimbaDriver.m_prop_Password, "");		
		}

		properties.put(SimbaDriver.m_prop_ExecDesc, _CLIENT_APP_DESC);

		// The flag is derived from the buffer size: 0 sends ArrayFetchOn=0 and any other value
		// sends 1. The size itself is always sent, so 8 gives ArrayBufferSize=8.
		if ( m_siArrayFetchBuffer  == 0)
		{
			properties.put(SimbaDriver.m_prop_ArrayFetchOn, "0");
		}
		else
		{
			properties.put(SimbaDriver.m_prop_ArrayFetchOn, "1");
		}

		properties.put(SimbaDriver.m_prop_ArrayBufferSize, Integer.toString(m_siArrayFetchBuffer));

		return properties;
	}

	/**
	 * Sets the name of the back-end database being connected to.
	 */
	public void setDatabaseName(String szDBName)
	{
		m_szServerDSN = szDBName;
	}

	/**
	 * Gets the name of the back-end database being connected to.
	 */
	public String getDatabaseName()
	{
		return m_szServerDSN;
	}

	/**
	 * Sets the description of this data source.
	 */
	public void setDescription(String szDesc)
	{
		m_szDataSourceDesc = szDesc;
	}

	/**
	 * Gets the description of this data source.
	 */
	public String getDescription()
	{
		return m_szDataSourceDesc;
	}

	/**
	 * Sets the user id for the back-end database.
	 */
	public void setUserID(String szId)
	{
		m_szUserID = szId;
	}

	/**
	 * Gets the user id for the back-end database.
	 */
	public String getUserID()
	{
		return m_szUserID;
	}

	/**
     * Sets the password for the back-end database.
	 */
	public void setPassword(String szPwd)
	{
		m_szPassword = szPwd;
	}

	/**
     * Gets the password for the back-end database.
	 */
	public String getPassword()
	{
		return m_szPassword;
	}

	/**
	 * Sets the port number for data sources that use a tcp/ip connection.
	 */
	public void setPortNumber(short siPort)
	{
		m_siServerPort = siPort;	
	}

	/**
	 * Gets the port number for data sources that use a tcp/ip connection.
	 */
	public short getPortNumber()
	{
		return m_siServerPort;
	}

	/**
	 * Sets the server name for this data source.
	 */
	public void setServerName(String szServName)
	{
		m_szServerName = szServName;
	}

	/**
	 * Gets the server name for this data source.
	 */
	public String getServerName()
	{
		return m_szServerName;
	}

	/**
	 * Sets the array buffer size for data sources.
	 */
	public void setArrayFetchBuffer(short siArrayBuffer)
	{
		m_siArrayFetchBuffer = siArrayBuffer;
	}

	/**
	 * Gets the array buffer size for data sources.
	 */
	public short getArrayFetchBuffer()
	{
		return m_siArrayFetchBuffer;
	}

	/**
	 * Sets the login timeout for this data source.
	 */
	public void setLoginTimeout(int seconds) throws SQLException
	{
		// Login timeout and log writer are DriverManager-wide settings, so these four methods
		// affect every driver in the JVM.
		DriverManager.setLoginTimeout(seconds);
	}
	
	/**
	 * Gets the login timeout for this data source.
	 */
	public int getLoginTimeout() throws SQLException
	{
		return DriverManager.getLoginTimeout();
	}
	
	/**
	 * Sets the log writer for this data source.
	 */
	public void setLogWriter(java.io.PrintWriter out) throws SQLException
	{
		DriverManager.setLogWriter(out);
	}
	
	/**
	 * Gets the log writer for this data source.
	 */
	public PrintWriter getLogWriter() throws SQLException
	{
		return DriverManager.getLogWriter();
	}
	
	/**
	 * Sets the URL string for this data source.
	 */
	public void setURL(String url)
	{
		// A non-null URL overrides server name, port and database name in getConnectURL.
		m_szURL = url;
	}
	/**
	 * Gets the URL string for this data source.
	 */
	public String getURL()
	{
		return m_szURL;
	}
	
	/**
	 *  Gets the data source name.
	 */
	public String getDataSourceName()
	{
	    return m_szDataSourceName;
	}
	
	/**
	 * 
	 * Sets the data source name.
	 */
	public void setDataSourceName(String name) throws SQLException
	{
	    // Each call creates a fresh pool data source, and from then on getConnection goes through
	    // it. The name itself is only stored and returned.
	    m_connectionPoolDataSource = new SimbaConnectionPoolDataSource();
	    m_szDataSourceName = name;
	}
	
    /*
     *  (non-Javadoc)
     * @see javax.naming.Referenceable#getReference()
     */
    public Reference getReference() throws NamingException
    {
        // Only ServerName and DatabaseName are recorded, and SimbaObjectFactory reads back these
        // exact names. Port, URL, user ID and password therefore return to their defaults after a
        // lookup.
        Reference ref = new Reference(getClass().getName(),"simba.jdbc.SimbaObjectFactory",null);
        ref.add(new StringRefAddr("ServerName", getServerName()));
        ref.add(new StringRefAddr("DatabaseName", getDatabaseName()));
        return ref;
         
    }

    /**
     * This method, unwrap and isWrapperFor always throw.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("Driver Not Capable.");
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
