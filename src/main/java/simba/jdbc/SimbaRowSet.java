package simba.jdbc;

/**
 * The row set SimbaObjectFactory rebuilds from a JNDI reference: it holds the data source
 * name, URL, user name and password of the reference.
 */
public class SimbaRowSet {
    /**
     * Every field stays null until its setter runs, and each getter returns exactly what was last
     * set, null included.
     */
    private String m_szDataSourceName = null;
    private String m_szUrl = null;
    private String m_szUsername = null;
    private String m_szPassword = null;

    public void setDataSourceName(String szName) { m_szDataSourceName = szName; }
    public String getDataSourceName() { return m_szDataSourceName; }
    public void setUrl(String szUrl) { m_szUrl = szUrl; }
    public String getUrl() { return m_szUrl; }
    public void setUsername(String szName) { m_szUsername = szName; }
    public String getUsername() { return m_szUsername; }
    public void setPassword(String szPassword) { m_szPassword = szPassword; }
    public String getPassword() { return m_szPassword; }
}
