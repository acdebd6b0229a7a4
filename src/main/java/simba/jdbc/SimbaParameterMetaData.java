package simba.jdbc;

/**
 * The Simba JDBC ParameterMetaData Class.
 * 
 */
public class SimbaParameterMetaData {


    /**
     * Same values as the java.sql.ParameterMetaData nullability constants: 0, 1 and 2.
     */
    static int  parameterNoNulls         = 0;
    static int  parameterNullable        = 1;
    static int  parameterNullableUnknown = 2;
    
	/**
	 * Set to null by close. After that, every getter answers as it does for an out-of-range
	 * parameter.
	 */
	ParameterDescSet 
					m_paramDescSet = null;

	/**
	 * Constructor
	 */
	protected SimbaParameterMetaData(ParameterDescSet pParamDescSet)
	{
		m_paramDescSet = pParamDescSet;
	}

	/**
	 * Close the parameter descriptor list.
	 */
	protected void close()
	{
		m_paramDescSet = null;
	}

	/**
	 * Obtain the number of parameters in this parmeter descriptor list.
	 */
	public int getParameterCount()
	{
		// -1 only after close. A statement without parameters gives 0.
		if (m_paramDescSet != null)
		{
			return m_paramDescSet.m_aDescParams.length;
		}
		return -1;
	}

	
	/**
	 * Obtain the JDBC SQL type of the parameter (stated in java.sql.Types).
	 * 
	 * @param iParamNumber
	 *          : First parameter starts at 1. 
	 * @return -1 if the parameter is out of range.
	 */
	public int getParameterType(int iParamNumber)
	{
		if (m_paramDescSet == null)
			return -1;

		// Parameters are 1-based, so the array index is one less. With three parameters, 1 to 3
		// are valid, and 0 or 4 give -1.
		if ((m_paramDescSet.m_aDescParams.length >= iParamNumber) && (iParamNumber > 0))
		{
			return SQLDefines.ODBCTypeToJava(m_paramDescSet.m_aDescParams[iParamNumber-1].sSQLType);
		}
		return -1;
	}

	
	/**
	 * Obtain the DBMS-specific type name for the designated parameter.
	 * 
	 * @param iParamNumber
	 *          : First parameter starts at 1. 
	 * @return null if the parameter is out of range.
	 */
	public String getParameterTypeName(int iParamNumber)
	{
		if (m_paramDescSet == null)
			return null;

		if ((m_paramDescSet.m_aDescParams.length >= iParamNumber) && (iParamNumber > 0))
		{
			return SQLDefines.ODBCTypeToString(m_paramDescSet.m_aDescParams[iParamNumber-1].sSQLType);
		}
		return null;
	}


	/**
	 * Obtain the number of decimals for base 10 data types, or the number of bits in the
	 * significand for base 2 data types, or the length in characters for character type data
	 * types.
	 * 
	 * @param iParamNumber 
	 *          : First parameter starts at 1. 
	 * @return -1 if the parameter is out of range.
	 */
	public int getPrecision(int iParamNumber)
	{
		if (m_paramDescSet == null)
			return -1;

		if ((m_paramDescSet.m_aDescParams.length >= iParamNumber) && (iParamNumber > 0))
		{
			return m_paramDescSet.m_aDescParams[iParamNumber-1].iColDef;
		}
		return -1;
	}

	
	/**
	 * Obtain the number or decimal digits for base 10 data types, for those data
	 * types for which decimal digits are relevant.
	 * 
	 * @param iParamNumber 
	 *          : First parameter starts at 1. 
	 * @return -1 if the parameter is out of range.
	 */
	public int Scale(int iParamNumber)
	{
		if (m_paramDescSet == null)
			return -1;

		if ((m_paramDescSet.m_aDescParams.length >= iParamNumber) && (iParamNumber > 0))
		{
			// The stored short scale is widened to int.
			return m_paramDescSet.m_aDescParams[iParamNumber-1].sScale;
		}
		return -1;
	}

	
	/**
	 * Obtain the nullability status of the designated parameter; unknown if the
	 * parameter is out of range.
	 */
	public int isNullable(int iParamNumber)
	{
		int isNullable = parameterNullableUnknown;


		if (m_paramDescSet == null)
			return isNullable;

		if ((m_paramDescSet.m_aDescParams.length >= iParamNumber) && (iParamNumber > 0))
		{
			// The descriptor's value is returned as is. Only the closed and out-of-range cases
			// fall back to unknown.
			return m_paramDescSet.m_aDescParams[iParamNumber-1].sNullable;
		}
		return isNullable;
	}


}
