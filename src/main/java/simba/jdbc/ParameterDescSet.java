package simba.jdbc;

/**
 * The descriptions of a prepared statement's parameters (null when the server gave none).
 */
public class ParameterDescSet {
    /**
     * Must be non-null when a ParameterSet is built from it.
     */
    protected ParameterDesc[] m_aDescParams = null;
}
