/*
 * Plain holder of connection settings whose fields default to zero or null.
 */
package simba.jdbc;

public class ConnOptions
{
    public int iAccessMode;
    public int iLoginTimeout;
    public int iAutoCommit;
    public String szCurrentQualifier;
    public int iPacketSize;
    public int iTxnIsolation;
}
