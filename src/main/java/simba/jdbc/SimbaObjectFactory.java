/*
 * Rebuilds a data source, row set or connection-pool data source from a JNDI Reference. The class
 * is chosen by an exact, case-sensitive match on the reference's class name, and the reference's
 * string addresses are copied into the new object's setters.
 */
package simba.jdbc;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The Simba object factory for JNDI references.
 */
public class SimbaObjectFactory implements ObjectFactory {

    /*
     *  (non-Javadoc)
     * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
     */
    public Object getObjectInstance(Object referenceObject, Name name, Context context, Hashtable environment) throws Exception {
        Object objToReturn = null;
        
        // Get the reference object
        Reference ref = (Reference) referenceObject;

        // Get the DataSource class name from the reference
        String dataSourceClassName = ref.getClassName();
        
        if (dataSourceClassName.equals("simba.jdbc.SimbaDataSource"))
        {
            SimbaDataSource ds = new SimbaDataSource();
            // Reads only the two addresses that SimbaDataSource.getReference stores, so port, user
            // and password keep the class defaults, such as port 1583.
            ds.setServerName( (String) ref.get("ServerName").getContent());
            ds.setDatabaseName( (String) ref.get("DatabaseName").getContent());
            ds.setDescription( "DBIntegrator JDBC Data Source via JNDI");
            objToReturn = ds;
        }
        else if (dataSourceClassName.equals("simba.jdbc.SimbaRowSet"))
        {
            SimbaRowSet rs = new SimbaRowSet();
            rs.setDataSourceName((String) ref.get("DataSourceName").getContent());
            rs.setUrl((String) ref.get("Url").getContent());
            rs.setUsername((String) ref.get("Username").getContent());
            rs.setPassword((String) ref.get("Password").getContent() );
            objToReturn = rs;
        }
        else if (dataSourceClassName.equals("simba.jdbc.SimbaConnectionPoolDataSource"))
        {
            SimbaConnectionPoolDataSource cpds = new SimbaConnectionPoolDataSource();
            // The DataSourceName address goes where SimbaDataSource passes its connect URL, with
            // empty connect properties.
            cpds.setConnectOptions( (String) ref.get("DataSourceName").getContent(), new Properties() );
            objToReturn = cpds;
        }
        
        // Stays null when the class name matches none of the three branches.
        return objToReturn;
    }
}
