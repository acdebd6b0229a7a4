package simba.jdbc;

/**
 * The fixed part of every reply from the server: the SQL return code and
 * the parameter and epilog counts that follow it.
 */
class RPCResponse {
    /**
     * A negative value is an error; RPCInterface.call then throws the exception carried in the
     * reply.
     */
    public int m_iSqlReturn;
    public short m_sInputParamCount;
    public short m_sOutputParamCount;
    public short m_sEpilogLength;

    public RPCResponse(int iSqlReturn, short sInputParamCount, short sOutputParamCount, short sEpilogLength) {
        m_iSqlReturn = iSqlReturn;
        m_sInputParamCount = sInputParamCount;
        m_sOutputParamCount = sOutputParamCount;
        m_sEpilogLength = sEpilogLength;
    }
}
