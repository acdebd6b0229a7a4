package simba.jdbc;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The parameter values of a prepared statement: what PackBuffer sends at execute
 * (input values, streams, output registrations) and the output values that come back.
 */
public class ParameterSet {

    /** the buffer length of an output value whose precision is unknown or larger */
    private static final int MAX_OUT_LENGTH = 4096;

    protected Object[][] m_aaObjects;            // [0][i]: input value (Integer length for a stream)
    protected InputStream[] m_aInputStreams;     // data-at-execution streams
    protected int[] m_aiSQLParameterType;        // 1 input, 2 input/output, 4 output
    protected int[] m_aiScales;
    protected int[] m_aiDataTypes;               // ODBC SQL type of each parameter
    protected boolean[] m_afSet;                 // input value set (SQL NULL included)
    protected Object[] m_aOutObjects;            // output values from the server
    protected int[] m_aiOutSQLTypes;             // their ODBC SQL types
    private ParameterDesc[] m_aDescParams = null;
    private String m_Encoding = null;

    /**
     * The description array must be non-null: its length sizes every per-parameter array, and the
     * set shares that array.
     */
    public ParameterSet(ParameterDescSet pds) {
        this(pds.m_aDescParams.length);
        m_aDescParams = pds.m_aDescParams;
    }

    public ParameterSet(int iCount) {
        // A negative count gives empty arrays, so every index then fails checkParameter.
        int n = Math.max(iCount, 0);
        // Row 0 holds the input values.
        m_aaObjects = new Object[1][n];
        m_aInputStreams = new InputStream[n];
        m_aiSQLParameterType = new int[n];
        // Every parameter starts as input (1) until registerOutParameter changes it.
        Arrays.fill(m_aiSQLParameterType, 1);
        m_aiScales = new int[n];
        m_aiDataTypes = new int[n];
        m_afSet = new boolean[n];
        m_aOutObjects = new Object[n];
        m_aiOutSQLTypes = new int[n];
    }

    public void setEncoding(String szEncoding) {
        m_Encoding = szEncoding;
    }

    /**
     * Only values, streams and descriptions are dropped; types, scales and set flags stay. Without
     * descriptions getDataLength returns MAX_OUT_LENGTH.
     */
    public void close() {
        Arrays.fill(m_aaObjects[0], null);
        Arrays.fill(m_aInputStreams, null);
        Arrays.fill(m_aOutObjects, null);
        m_aDescParams = null;
    }

    public void checkParameter(int index) throws SQLException {
        // Indexes are 1-based; anything outside 1..count is S1093.
        if (index < 1 || index > m_aInputStreams.length) {
            throw new SQLException(SimbaDriver.szDriverName + "Invalid parameter number", "S1093", 0);
        }
    }

    /**
     * True when every input parameter has a value; an output-only parameter counts as set.
     */
    public boolean areAllParamsSet() {
        for (int i = 0; i < m_afSet.length; i++) {
            if (!m_afSet[i] && m_aiSQLParameterType[i] != 4) {
                return false;
            }
        }
        return true;
    }

    public void setInParameter(int index, int iSQLType, Object value) throws SQLException {
        setInParameter(index, iSQLType, value, 0);
    }

    public void setInParameter(int index, int iSQLType, Object value, int iScale) throws SQLException {
        checkParameter(index);
        int i = index - 1;
        m_aaObjects[0][i] = value;
        // A plain value replaces any earlier stream, so SQLExecuteMP doesn't also send that stream
        // as data at execution.
        m_aInputStreams[i] = null;
        m_aiDataTypes[i] = iSQLType;
        m_aiScales[i] = iScale;
        m_afSet[i] = true;
        // An output-only parameter becomes input/output once it gets a value.
        if (m_aiSQLParameterType[i] == 4) {
            m_aiSQLParameterType[i] = 2;
        }
    }

    /**
     * A data-at-execution parameter (-1 long character, -4 long binary): the length goes
     * in m_aaObjects, the stream in m_aInputStreams. A null stream is SQL NULL.
     */
    public void setInputStream(int index, int iSQLType, InputStream is, int iLength) throws SQLException {
        // setInParameter clears the stream slot, so the stream has to be stored after it.
        setInParameter(index, iSQLType, (is == null) ? null : Integer.valueOf(iLength));
        m_aInputStreams[index - 1] = is;
    }

    /**
     * Stores an output value that came back from the server.
     */
    public void setParameter(short sParamNum, short sSQLParamType, short sSQLType, Object o) throws SQLException {
        // Output indexes get the same range check as input indexes.
        checkParameter(sParamNum);
        m_aOutObjects[sParamNum - 1] = o;
        m_aiOutSQLTypes[sParamNum - 1] = sSQLType;
    }

    public int getDataType(int index) {
        return m_aiDataTypes[index - 1];
    }

    /**
     * The buffer length of an output value: the described precision and a terminator,
     * at most MAX_OUT_LENGTH.
     */
    public int getDataLength(int index) {
        // Without descriptions the precision counts as 0. Precision 20 gives 21; 0 or anything
        // from 4096 up gives 4096.
        int iPrecision = (m_aDescParams != null) ? m_aDescParams[index - 1].iColDef : 0;
        return (0 < iPrecision && iPrecision < MAX_OUT_LENGTH) ? iPrecision + 1 : MAX_OUT_LENGTH;
    }
}
