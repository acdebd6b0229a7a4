/*
 * Implements a JDBC PreparedStatement on top of SimbaStatement. Each setter turns a Java value
 * into a type code plus a value, and stores both in a ParameterSet. execute checks that every
 * parameter is bound, then sends the statement handle, the result column info and the parameter
 * set in one RPC call. When the result metadata has columns, execute wraps the outcome in a
 * SimbaResultSet, backed by an ArrayDataSet only when array fetch is enabled and no column holds
 * long data. Otherwise the RPC's update count is kept. The parameter set and the result metadata
 * are built in the constructor and released by close, and many newer JDBC setters throw "Driver
 * Not Capable".
 */
package simba.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;

public class SimbaPreparedStatement extends SimbaStatement implements PreparedStatement {

    /**
     * Result column metadata handed in at construction. execute, executeUpdate and executeQuery
     * use it without a null check, so it must be non-null before any of them runs.
     */
    SimbaResultSetMetaData m_mdResultSet = null;
    /**
     * Holds the bound values, the per-index set flags and any pending input streams. It is created
     * once in the constructor and reused by every execution until clearParameters or a new setter
     * changes a slot.
     */
    ParameterSet           m_parameterSet = null;
    /**
     * Set only when parameter descriptions were supplied, and left null otherwise, in which case
     * getParameterMetaData_2 returns null.
     */
    SimbaParameterMetaData m_paramMetaData = null;
    /**
     * Value of the "Encoding" connection property, or null when the property is absent.
     * setUnicodeStream treats null the same as "UTF8".
     */
    private String m_Encoding = null;

    /**
     * Chooses how the parameter slots are sized: from the server-supplied descriptions when they
     * exist, otherwise from the bare count iParamLength.
     */
    protected SimbaPreparedStatement(Handle h, RPCInterface r, Properties conn, StmtOptions o,
                                     ParameterDescSet pds, int iParamLength, SimbaResultSetMetaData mdRS)
                                     throws SQLException
    {
        super(h,r,conn,o);
        m_mdResultSet = mdRS;
        m_connProps = conn;

        m_Encoding = conn.getProperty("Encoding");
        
	/*	If descriptions were found use them to set the bind info,
		otherwise set bindings from the parameter length parameter. 
	*/
        if (pds != null && pds.m_aDescParams != null) {
            // With descriptions, both the bindings and the parameter metadata are built from the
            // same ParameterDescSet.
            m_parameterSet = new ParameterSet(pds);
            m_paramMetaData = new SimbaParameterMetaData(pds);    
        } else {
            // Without descriptions only the count is known, so no parameter metadata object is
            // made.
            m_parameterSet = new ParameterSet(iParamLength);
        }
        // The parameter set gets the same encoding string, which may be null.
        m_parameterSet.setEncoding(m_Encoding);

    }

    /**
     * Releases the base statement first, then the parameter set and the result metadata. The null
     * checks cover a statement whose fields were never filled.
     */
    public void close() {
        super.close();
        if (m_parameterSet != null ) {
            m_parameterSet.close();
        }
        if (m_mdResultSet != null) {
            m_mdResultSet.close();
        }
    }

    
    /**
     * Validity of the index is decided entirely by ParameterSet.checkParameter.
     */
    protected void checkParameter(int i) throws SQLException {
        m_parameterSet.checkParameter(i);
    }
    
    /**
     * Resets every slot: it drops the pending stream, nulls the value in row 0 of the object table
     * and clears the set flag. Until each slot is bound again, areAllParamsSet fails and execute
     * throws 07001. The loop bound comes from the stream array, so the other arrays must be at
     * least that long.
     */
    public void clearParameters() {
    	int len = m_parameterSet.m_aInputStreams.length;
    	for(int i=0; i<len; i++) 
    	{
    		m_parameterSet.m_aInputStreams[i] = null;
    		m_parameterSet.m_aaObjects[0][i] = null;
    		m_parameterSet.m_afSet[i] = false;
    	}
    } 
    
    public boolean execute() throws SQLException {

    	checkStatement();

        // An unbound parameter is rejected with SQLSTATE 07001 before anything is sent to the
        // server.
        if (  ! m_parameterSet.areAllParamsSet() ) {
            throw new SQLException( SimbaDriver.szDriverName + "Wrong number of parameters","07001",0);
        }

        // The previous result set is closed before the handle is executed again, so this statement
        // never holds two open result sets.
        if (m_lastResults != null) {
            m_lastResults.close();
            m_lastResults = null;
        }

        // One round trip executes with all bound parameters. Its return value is kept as the
        // update count, and it is replaced by -1 further down when a result set is produced.
        m_iUpdateCount = m_RPC.SQLExecuteMP(m_hStmt, m_mdResultSet.getColumnInfoSet(), m_parameterSet);

        // A column count of zero means the statement yields no rows, so the update count from the
        // RPC stays visible.
        if (m_mdResultSet.getColumnCount() == 0) {
            return false;
        } else {
		    /*
		       calculate if we have enough space in the buffer
		       for the whole result set, or we have to work with
		       LONG data.
		     */
            int iArrayBufferSize = Integer.parseInt(
                m_connProps.getProperty("ArrayBufferSize","8")) * 1024 - m_RPC.getPackBufHdrLen();

            // Array fetch is used only when ArrayFetchOn is not "0" (the default is "0") and no
            // column counts as long data for the usable buffer. That buffer size is the
            // ArrayBufferSize property in kilobytes, defaulting to 8, minus the pack-buffer
            // header, so 8 * 1024 = 8192 bytes less that header. A non-numeric ArrayBufferSize
            // makes Integer.parseInt throw NumberFormatException.
            if ( m_connProps.getProperty("ArrayFetchOn","0").equals("0") || 
                    m_mdResultSet.containsLongData(iArrayBufferSize) ) {
                // Passing a null data set gives a result set without array buffering.
                m_lastResults = new SimbaResultSet(m_iUpdateCount, m_RPC, m_connProps,m_hStmt, 
                    m_mdResultSet,false,null);
            } else {
                // The array data set shares the same RPC channel, statement handle and column info
                // as the result set built around it.
                ArrayDataSet ds = 
                    new ArrayDataSet(m_RPC, m_hStmt, m_connProps, m_mdResultSet.getColumnInfoSet());
                m_lastResults = new SimbaResultSet(m_iUpdateCount,m_RPC,m_connProps,m_hStmt,
                    m_mdResultSet,false,ds);
            }

            // The new result set inherits the statement's cursor name and a back-reference to this
            // statement.
            m_lastResults.setCursorName(m_szCursorName);
            m_lastResults.m_statement = this;
            // -1 marks that the result is a result set, not a row count.
            m_iUpdateCount = -1;
            return true;
        }
}

    /**
     * Runs execute and rejects a row-returning statement with S1000. The result set created by
     * execute is still stored in m_lastResults and is closed by the next execute or close.
     */
    public int executeUpdate() throws SQLException {
    	
        if (execute()) {
            throw new SQLException( SimbaDriver.szDriverName + 
                "Result of a executeUpdate was a java.sql.ResultSet","S1000",0);
        }
        // Holds the count returned by SQLExecuteMP, because execute only resets it when columns
        // exist.
        return m_iUpdateCount;
    }
    
    public ResultSet executeQuery() throws SQLException {
    	
        // An execution that produced no result set is reported with S1000; the update count from
        // that run stays in m_iUpdateCount.
        if (!execute()) {
            throw new SQLException( SimbaDriver.szDriverName + 
                "Result of a executeQuery was not a java.sql.ResultSet","S1000",0);
        }
        m_iUpdateCount = -1;
        // The same object stays in m_lastResults and is closed when the statement executes again.
        return m_lastResults;
    }

    /**
     * Returns the description-based metadata, or null when none was supplied. The standard
     * getParameterMetaData below throws instead.
     */
    public SimbaParameterMetaData getParameterMetaData_2() {
        return m_paramMetaData;
    }

    public void setAsciiStream(int parameterIndex, InputStream x,
                               int length) throws SQLException {
        // The stream and its declared length are handed to the parameter set unread and bound with
        // the LONGVARCHAR code.
        m_parameterSet.setInputStream(parameterIndex,Types.LONGVARCHAR,x,length);
    }
    
    public void setBinaryStream(int parameterIndex, 
                                InputStream x,int length) throws SQLException {
        m_parameterSet.setInputStream(parameterIndex,Types.LONGVARBINARY,x,length);
    }
    
    /**
     * For a null or "UTF8" encoding the stream is passed through unchanged. For any other
     * encoding, length bytes are read, decoded as UTF-8, re-encoded into the connection encoding
     * and bound as an in-memory stream whose length is the re-encoded byte count. For example, "é"
     * is 2 bytes in UTF-8 and becomes 1 byte in ISO-8859-1, so the declared length goes from 2 to
     * 1.
     */
    public void setUnicodeStream(int parameterIndex, 
                                 InputStream x, int length) throws SQLException {
    
    	byte[] abNewContent = null; 
    	if (m_Encoding == null || (m_Encoding != null && m_Encoding.equals("UTF8")) ) {    	
    		m_parameterSet.setInputStream(parameterIndex,Types.LONGVARCHAR,x,length);
    	}
    	else{
    		// read from the stream to the byte array
    		 String charcontent = null;
    		 byte[] abUnicode = new byte[length];
    		try {
    			x.readNBytes(abUnicode, 0, length);
    			charcontent = new String(abUnicode,"UTF8");
    		} catch (Exception e) {
    			// A read or decode failure becomes SQLSTATE 08S01 with the original message
    			// appended.
    			throw new SQLException( SimbaDriver.szDriverName + e.getMessage(),"08S01",1);
	        }
    		if(m_Encoding != null){
    			try {
    				// If the encoding is not supported, the UTF-8 bytes read from the stream are
    				// bound unchanged.
    				abNewContent = charcontent.getBytes(m_Encoding);
    			} catch (Exception e) {
    				// keep the raw bytes if the encoding is not supported
    				abNewContent = abUnicode;
    			}
    		}
    		else {
    			abNewContent = charcontent.getBytes();
    		}
    		// The length now passed is the size of the re-encoded array, not the caller's length
    		// argument.
    		m_parameterSet.setInputStream(parameterIndex,Types.LONGVARCHAR,new ByteArrayInputStream(abNewContent),abNewContent.length);
    	}
    	}
    
    public void setBigDecimal(int parameterIndex, 
                              BigDecimal x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.DECIMAL,x);
    }
    
    public void setBoolean(int parameterIndex, 
                           boolean x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.BIT,new Boolean(x));
    }
    
    public void setByte(int parameterIndex, 
                        byte x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.TINYINT,Byte.valueOf(x));
    }
    
    public void setBytes(int parameterIndex, 
                         byte x[]) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.BINARY,x);
    }
    
    public void setDate(int parameterIndex, 
                        Date x) throws SQLException {

        m_parameterSet.setInParameter(parameterIndex,9,x);
    }
    
    public void setDouble(int parameterIndex, 
                          double x) throws SQLException {
    	String xStr = new Double(x).toString();
    	// Scale is the number of digits after the point in Double.toString. For 3.25 the string is
    	// "3.25", with '.' at index 1, so the scale is 4 - 2 = 2. Scientific forms go through
    	// BigDecimal: "1.0E-5" has scale 6, while "1.0E10" has scale -9, which Math.max clamps to
    	// 0.
    	int iScale = (xStr.indexOf('E') < 0) ? xStr.length() - (xStr.indexOf('.') + 1) : Math.max(0, new BigDecimal(xStr).scale());
        m_parameterSet.setInParameter(parameterIndex,Types.DOUBLE,new Double(x),iScale);
    }
    
    public void setFloat(int parameterIndex, 
                         float x) throws SQLException {
    	String xStr = new Float(x).toString();
    	// Same scale rule as setDouble, applied to Float.toString, so 0.1f gives "0.1" and a scale
    	// of 1.
    	int iScale = (xStr.indexOf('E') < 0) ? xStr.length() - (xStr.indexOf('.') + 1) : Math.max(0, new BigDecimal(xStr).scale());
        m_parameterSet.setInParameter(parameterIndex,Types.REAL,new Float(x),iScale);
    
    }
    
    public void setInt(int parameterIndex, 
                       int x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.INTEGER,new Integer(x));
    }
    
    public void setLong(int parameterIndex, 
                        long x) throws SQLException {
        // A long is bound with the DECIMAL code while keeping its Long value.
        m_parameterSet.setInParameter(parameterIndex,Types.DECIMAL,new Long(x));
    }
    
    public void setNull(int parameterIndex, 
                        int nSqlType) throws SQLException {
        // The java.sql.Types code is translated by SQLDefines.JavaTypeToODBC before binding a null
        // value.
        m_parameterSet.setInParameter(parameterIndex,SQLDefines.JavaTypeToODBC(nSqlType),null);
    }
    
    public void setObject(int parameterIndex, 
                          Object x) throws SQLException {
        // Without a target type, any object is bound as its toString text with the CHAR code, and
        // null becomes a null CHAR.
        if (x == null) {
            m_parameterSet.setInParameter(parameterIndex,Types.CHAR,null);
        } else {
            m_parameterSet.setInParameter(parameterIndex,Types.CHAR,x.toString());
        }
    }
    
    public void setObject(int parameterIndex, 
                          Object x, 
                          int targetSqlType) throws SQLException {
        // Delegates to the four-argument form with a scale of 0.
        setObject(parameterIndex,x,targetSqlType,0);
    }

    public void setObject(int parameterIndex, 
                          Object x, 
                          int targetSqlType, 
                          int scale) throws SQLException {

        // A null value of any target type is bound through setNull with that type.
        if (x == null) {
            setNull(parameterIndex, targetSqlType);
            return;
        }

        byte bArray[] = null;

        // Each target type parses x.toString() into the matching Java type. Malformed text
        // surfaces as NumberFormatException or IllegalArgumentException from the parser, not as
        // SQLException.
        switch (targetSqlType) {
            case Types.BIT:
                // Boolean.valueOf yields true only for "true" in any letter case, so "1" binds
                // false.
                setBoolean(parameterIndex,Boolean.valueOf(x.toString()).booleanValue());
            break;
            case Types.TINYINT:
                m_parameterSet.setInParameter(parameterIndex,Types.TINYINT,Byte.valueOf(x.toString()));
            break;
            case Types.SMALLINT:
                m_parameterSet.setInParameter(parameterIndex,Types.SMALLINT,Short.valueOf(x.toString()));
            break;
            case Types.INTEGER:
                m_parameterSet.setInParameter(parameterIndex,Types.INTEGER,new Integer(x.toString()));
            break;
            case Types.BIGINT:
                // BIGINT goes through setLong, so it ends up bound with the DECIMAL code.
                setLong(parameterIndex,Long.parseLong(x.toString()));
            break;
            case Types.REAL:
                setFloat(parameterIndex,Float.valueOf(x.toString()).floatValue());
            break;
            case Types.FLOAT:
            // FLOAT and DOUBLE share setDouble, which also derives the scale.
            case Types.DOUBLE:
                setDouble(parameterIndex,Double.valueOf(x.toString()).doubleValue());
            break;
            case Types.NUMERIC:
                m_parameterSet.setInParameter(parameterIndex,Types.NUMERIC, new BigDecimal(x.toString()));
            break;
            case Types.DECIMAL:
                m_parameterSet.setInParameter(parameterIndex,Types.DECIMAL, new BigDecimal(x.toString()));
            break;
            case Types.CHAR:
                setString(parameterIndex,x.toString());
            break;
            case Types.VARCHAR:
                m_parameterSet.setInParameter(parameterIndex,Types.VARCHAR,x.toString());
            break;
            case Types.LONGVARCHAR:
                // LONGVARCHAR text is bound with the CHAR code.
                m_parameterSet.setInParameter(parameterIndex,Types.CHAR,x.toString());
				break;
            case Types.BINARY:
                // The text is turned into bytes with the platform default charset.
                setBytes(parameterIndex,x.toString().getBytes());
            break;
            case Types.VARBINARY:
				bArray =  x.toString().getBytes();
                m_parameterSet.setInParameter(parameterIndex,Types.VARBINARY,bArray);
            break;
            case Types.LONGVARBINARY:
            bArray =  x.toString().getBytes();
                // LONGVARBINARY bytes are bound with the BINARY code.
                m_parameterSet.setInParameter(parameterIndex,Types.BINARY,bArray);
            break;
            case Types.DATE:
                // Date.valueOf requires yyyy-[m]m-[d]d, Time.valueOf requires hh:mm:ss, and
                // Timestamp.valueOf requires yyyy-[m]m-[d]d hh:mm:ss[.f...].
                setDate(parameterIndex,Date.valueOf(x.toString()));
            break;
            case Types.TIME:
                setTime(parameterIndex,Time.valueOf(x.toString()));
            break;
            case Types.TIMESTAMP:
                setTimestamp(parameterIndex,Timestamp.valueOf(x.toString()));
            break;
            // Any other type code falls back to binding the text through setString as VARCHAR.
            default:
                if (x == null) {
                    setString(parameterIndex,null);
                } else {
                    setString(parameterIndex,x.toString());
                }
            break;
        }
    }
    
    public void setShort(int parameterIndex, 
                         short x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.SMALLINT,Short.valueOf(x));
    }
    
    public void setString(int parameterIndex, 
                          String x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,Types.VARCHAR,x);
    }
    
    public void setTime(int parameterIndex, 
                        Time x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,10,x);
    }
    
    public void setTimestamp(int parameterIndex, 
                             Timestamp x) throws SQLException {
        m_parameterSet.setInParameter(parameterIndex,11,x);
    }
    
    public void addBatch() throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    /**
     * Returns the metadata supplied at construction, so it is available before execution. It
     * throws only when none was supplied.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        if (m_mdResultSet != null) {
            return m_mdResultSet;
        }
        throw new SQLException("ResultSetMetaData is NULL.");
    }
    
    public void setArray(int i, 
                         Array x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    public void setBlob(int i, 
                        Blob x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    public void setCharacterStream(int parameterIndex, 
                                   Reader reader, 
                                   int length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    public void setClob(int i, 
                        Clob x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    public void setDate(int parameterIndex, 
                        Date x, 
                        Calendar cal) throws SQLException {
        // Each Calendar overload converts through SimbaCalendar and then takes the same path as
        // the plain setter.
        setDate(parameterIndex, SimbaCalendar.getDatabaseDate(x, cal));
    }

    public void setNull(int i, 
                        int sqlType, 
                        String typeName) throws SQLException {

        // typeName has no effect, so this behaves like setNull(i, sqlType).
        setNull(i,sqlType);
    }
    
    public void setRef(int i, 
                       Ref x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
    
    public void setTime(int parameterIndex, 
                        Time x, 
                        Calendar cal) throws SQLException {

        setTime(parameterIndex, SimbaCalendar.getDatabaseTime(x, cal));
    }

    public void setTimestamp(int parameterIndex, 
                             Timestamp x, 
                             Calendar cal) throws SQLException {

        setTimestamp(parameterIndex, SimbaCalendar.getDatabaseTimestamp(x, cal));
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Parameter metadata is reachable only through getParameterMetaData_2.
        throw new SQLException("Driver Not Capable.");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    /**
     * The long-length and length-less stream overloads throw, while the int-length setAsciiStream
     * and setBinaryStream above are supported.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }

    /**
     * Character streams of every length form are rejected.
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Driver Not Capable.");
    }
}
