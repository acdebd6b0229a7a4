package simba.jdbc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;

/*
1. The class java.sql.DriverManager is responsible for handling
drivers and creating java.sql.Connection objects.  The factory methods
are all static so they can be called by anybody.

2. When you call java.sql.DriverManager.getConnection, it looks
for a driver class that has registered itself with the DriverManager
by calling java.sql.DriverManager.registerDriver.

3. In our driver we have a singleton object called SimbaDriver.theOne.
This singleton object is registered with the DriverManager and will
handle java.sql.Connection handling.

4. We create an object of RPCInterface on the connection to talk to
the server side driver.

5. The java.sql.Connection object created by our driver is an
object of the class SimbaConnection.
*/
/**
 * The Simba JDBC Driver.
 * @see java.sql.Driver
 */
public class SimbaDriver implements Driver
{
	/**
	 * Created during class initialisation. Its constructor registers it with DriverManager, so
	 * constructing any SimbaDriver makes the driver available.
	 */
	protected static SimbaDriver theOne = new SimbaDriver("The One");
	protected static final String szDriverName = new String("[DBIntegrator JDBC Client]");
	private static final String m_szSubProtocol = new String("simba");
	
	/**
	 * These property keys are shared with SimbaDataSource. createConnectionString sends user as
	 * UID and password as PWD.
	 */
	public static final String m_prop_User = new String("user");
	public static final String m_prop_Password = new String("password");
	public static final String m_prop_ArrayFetchOn = new String("ArrayFetchOn");
	public static final String m_prop_ArrayBufferSize = new String("ArrayBufferSize");
	public static final String m_prop_ExecDesc = new String("ExecDesc");


	/**
	 * SQLState used for a malformed URL.
	 */
	private static final String _szSQLStateErrorMsg = "S1000";

	/**
	 * Constructor
	 */
	public SimbaDriver()
	{
	}


	/**
	 * Constructor
	 */
	protected SimbaDriver(String szParam)
	{
		// A failed registration is ignored and no error is reported.
		try{
			// Currently we setup only one instance of the simba Driver.

			DriverManager.registerDriver(this);
		}
		catch (SQLException e)
		{
		}
	}


	/**
	 *  Finalizer: Would be called during garbage collection
	 */
	protected void finalize() throws SQLException
	{
	}


	/**
	 * If connection URL is not simba database, return false.
	 */
	public boolean acceptsURL(String szURL) throws SQLException
	{
		//
		// URL must be in format jdbc:simba:host:port/ServerDSN
		//
		int indx = 0, indx2 = 0;

		// Only the sub-protocol is checked, case-insensitively. "jdbc:simba:x" is accepted, while
		// "jdbc:simba:" and "jdbc:other:x" are not. Host, port and DSN are left for connect to
		// parse.
		indx = szURL.indexOf(":");
		if (indx >= 0)
		{
			try {
				indx2 = szURL.indexOf(":", indx + 1);
				if (indx2 > 0)
				{
					if (szURL.substring(indx + 1, indx2).equalsIgnoreCase(m_szSubProtocol))
					{
						if (indx2 + 1 < szURL.length())
						{
							return true;
						}
					}
				}
			}
			catch(Exception e)
			{
				// a malformed url. We return false, instead of throwing the exception
			}
		}
		return false;
	}

	/**
	 * Builds the connection string from the connection properties.
	 */
	private String createConnectionString(Properties connectProperties) throws SQLException
	{
		String szconstr = new String();

		// Keys and values are paired by walking two enumerations of the same table side by side.
		// This relies on both visiting entries in the same order. The output follows table order,
		// not insertion order. Example: user u1 and password p1 contribute "UID=u1;" and
		// "PWD=p1;".
		Enumeration criteria = connectProperties.keys();
		Enumeration list = connectProperties.elements();
		
		while(criteria.hasMoreElements() && list.hasMoreElements())
		{
			Object pname = criteria.nextElement();
			Object pvalue = list.nextElement();
			
			// Any non-String key or value rejects the whole set with SQLState 28000.
			if( (pname.getClass().getName().equals("java.lang.String")) && (pvalue.getClass().getName().equals("java.lang.String")) )
			{
				if (((String)pname).equals(m_prop_Password))
				{
					szconstr += "PWD=" + (String)pvalue + ";";
				}
				else if (((String)pname).equals(m_prop_User))
				{
					szconstr += "UID=" + (String)pvalue + ";";
				}
				else
				{
					szconstr += (String)pname + "=" + (String)pvalue + ";";		
				}
			}
			else
			{
				throw new SQLException(szDriverName + "Invalid connection properties", "28000", 0);
			}
		}
		return szconstr;
	}

	/**
	 * Merges the missing default properties, the server DSN and information about
	 * the client into the connection properties.
	 */
	private Properties mergeProperties(String szdsn, Properties connectProperties) throws SQLException
	{
		// getPropertyInfo returns only the defaults missing from the given properties, so this
		// loop fills gaps without overriding given values. The caller's Properties object is
		// changed in place and returned.
		DriverPropertyInfo propInfo[] =	getPropertyInfo(null, connectProperties);
		for (int i = 0; i < propInfo.length; i++)
   		{
			connectProperties.put(propInfo[i].name, propInfo[i].value);
		}

		// Put after the defaults, so the DSN from the URL replaces any ServerDSN passed in.
		connectProperties.put("ServerDSN", szdsn);
		//
		// Put in other stuff we like about the client
		//
		String szHostName = null;

		// fall back to the loopback address if the local host name cannot be resolved
		try {
            szHostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e1) {
            try {
                szHostName = InetAddress.getByName("127.0.0.1").getHostName();
            } catch (Exception ee) {
            }
        }

		if ( null != szHostName )
		{
			connectProperties.put("ClntHostName", szHostName);
		}

		// ClntIP is left out when the local host cannot be resolved.
		try {
			connectProperties.put("ClntIP", InetAddress.getLocalHost().getHostAddress());
		} catch ( UnknownHostException e) {}

		// An unset user.name leaves ClntUserName out. A SecurityException sends "Unknown" instead.
		String szUserName = null;
		try {
			// this can throw a security exception
			szUserName = System.getProperty("user.name");
		} catch ( SecurityException e ) {
			szUserName = "Unknown";
		}

		if ( null != szUserName )
		{
			connectProperties.put("ClntUserName", szUserName);
		}
	    
		// Keeps the caller's ArrayFetchOn value; otherwise uses 1.
		connectProperties.put(m_prop_ArrayFetchOn, connectProperties.getProperty(m_prop_ArrayFetchOn, "1"));
		
		return connectProperties;
		
	}
	

	/**
	 * 
	 * Connect to the simba database.
	 * 
	 * @param szUrl
	 * 				format - jdbc:simba:hostname:port/ServerDSN, where JDBC server
	 * 				runs
	 * @param info
	 *              Connection properties
	 */
	public Connection connect(String szUrl, Properties info) throws SQLException
	{
		String szclntstr;
		String szServername;
		int iportnum;
		/*
		 * If this is not the simba sub-protocol, return null
		 */
		if (acceptsURL(szUrl) == true)
		{
			try
			{
				int irstart = 0, irend = 0, istart = 0, iportend = 0;
				istart = szUrl.indexOf(":", szUrl.indexOf(":") + 1);

				// jdbc:simba:[host]:port/dsn

				irstart = istart;
				irend = szUrl.indexOf(":", irstart+1);
				if (-1 == szUrl.indexOf("//"))
				{
					szServername = szUrl.substring(irstart+1, irend);
				}
				else
				{
					szServername = szUrl.substring(irstart+3, irend);
				}

				// host:[port]/dsn

				iportend = szUrl.indexOf("/", irend+1);
				// A missing "/" or a non-numeric port makes substring or parseInt throw. That is
				// reported below as an invalid URL format.
				iportnum = Integer.parseInt(szUrl.substring(irend+1, iportend));

				// host:port/[dsn]

				info = mergeProperties(szUrl.substring(iportend+1), info);

				// build connection string

				szclntstr = createConnectionString(info);
			}
			catch(SQLException e)
			{
				// SQLExceptions from property handling pass through unchanged. Only other failures
				// become the URL-format error.
				throw e;
			}
			catch(Exception e)
			{
				throw new SQLException(szDriverName + "Invalid database URL format", _szSQLStateErrorMsg, 0, e);
			}

			Handle hDbc = new Handle();
			ConnectionInfo connectionInfo = new ConnectionInfo();
			StmtOptions pStmtOptions = new StmtOptions();
			ConnOptions pConnOptions = new ConnOptions();
			TypeInfoSet pTypeInfoSet = new TypeInfoSet();

			RPCInterface aRPCInterface = new RPCInterface(szServername, iportnum, info);

			//
			// Succeed connection?  Create Simba connection.
			//
			if ( aRPCInterface.SQLConnectMP(szclntstr,
											hDbc,
											connectionInfo,
											pConnOptions,
											pStmtOptions, 
											pTypeInfoSet) == true )
			{
				return new SimbaConnection(hDbc,
										   aRPCInterface,
										   pStmtOptions,
										   info,
										   new SimbaDatabaseMetaData(connectionInfo, szUrl, hDbc, aRPCInterface, pTypeInfoSet),
										   pConnOptions);
			}
			else
			{
				//
				// close connection
				//
				aRPCInterface.close();
			}
		}

		// Under the Driver contract, null means the URL is not for this driver. Null is also
		// returned when the server refuses the connection, after the RPC link is closed.
		return null;
	}


	/**
	 * This method must be overriden to provide connection properties.	
	 * 
	 * Connection properties to RDBMS vary from one implementation to the other,
	 * so we need the driver to inform us about properties that it expects.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		DriverPropertyInfo[] drvPropInfo = getDefaultProps(); // All props

		DriverPropertyInfo[] updatedProps = null;

		// A null URL skips the check; mergeProperties relies on this.
		if (null != url)
		{
			if (acceptsURL(url) != true)
			{
				throw new SQLException(szDriverName + "Invalid database URL format", _szSQLStateErrorMsg, 0);
			}
		}
		/*
		 Only the default properties that are not present in the given
		 Properties are returned.
		 */
		if ((null != info) && (info.elements().hasMoreElements()))
		{
			// Missing defaults are collected into a full-size scratch array and then copied into
			// one of exact length. Example: if info holds only user, four entries are returned.
			int iarrayindex = 0, icount = 0;
			String szConProp = null;
			DriverPropertyInfo[] temparray = new DriverPropertyInfo[drvPropInfo.length];

			for (; iarrayindex < drvPropInfo.length; iarrayindex++)
			{
				szConProp = info.getProperty(drvPropInfo[iarrayindex].name);
				if (null == szConProp)
				{
					temparray[icount++] = drvPropInfo[iarrayindex];
				}
			}
			updatedProps = new DriverPropertyInfo[icount];
			iarrayindex  = 0;
			while (iarrayindex < updatedProps.length)
			{
				updatedProps[iarrayindex] = temparray[iarrayindex];
				iarrayindex++;
			}
		}
		else
		{
			// Null or empty info gets all five defaults.
			updatedProps = drvPropInfo;
		}
		return updatedProps;
	}

	public static final DriverPropertyInfo[] getDefaultProps()
	{
		// A fresh array on every call. The values mirror SimbaDataSource: array fetch on, an 8 KB
		// buffer and the same ExecDesc text.
		DriverPropertyInfo dpiarray[] = new DriverPropertyInfo[5];
		DriverPropertyInfo dpi = new DriverPropertyInfo(m_prop_User, "");
		dpi.description = "User ID for backend database.";
		dpi.required = true;
		dpiarray[0] = dpi;

		dpi = new DriverPropertyInfo(m_prop_Password , "");
		dpi.description = "User password for backend database.";
		dpi.required = true;
		dpiarray[1] = dpi;

		dpi = new DriverPropertyInfo(m_prop_ArrayFetchOn, "1");
		dpi.choices = new String[2];
		dpi.choices[0] = "0";
		dpi.choices[1] = "1";
		dpi.description =  "Toggles array fetch on or off.";
		dpi.required = true;
		dpiarray[2] = dpi;

		dpi = new DriverPropertyInfo(m_prop_ArrayBufferSize, "8");
		dpi.description =  "Sets array fetch buffer size (expressed in kilobytes).";
		dpi.required = true;
		dpiarray[3] = dpi;

		dpi = new DriverPropertyInfo(m_prop_ExecDesc, "DBIntegrator JDBC Client");
		dpi.description =  "A short description of the application, used by DBIntegrator.";
		dpi.required = true;
		dpiarray[4] = dpi;

		return dpiarray;
	}


	/**
	 * Driver version 2.0.
	 */
	public int getMajorVersion()
	{
		return 2;
	}

	
	public int getMinorVersion()
	{
		return 0;
	}

	
	public boolean jdbcCompliant()
	{
		return true;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("Driver Not Capable.");
	}

}
