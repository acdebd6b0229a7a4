package simba.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

/**
 * Holds the rows of an array fetch. Each fetch brings a value count that may end partway through a
 * row. Those values are kept, and the next fetch completes the row.
 */
final class ArrayDataSet extends DataSet {   
    
    // private Member Variables
    //
    private int              m_iIncompleteRow          = 0;
    /**
     * Values at the start of a fetch that complete the row left unfinished by the previous fetch.
     */
    private int              m_iLeftOverValues         = 0;
    /**
     * Columns 0 to m_iNextColumn-1 of the last row are present in this fetch; 0 means the last row
     * is complete.
     */
    private int              m_iNextColumn             = 0;
    /**
     * First column of the carried row that the current fetch fills.
     */
    private int              m_iNextColumnFirstRow     = 0;
     
    // protected Member variables
    //
    protected short          m_sRcLast                 = 0;
    protected short          m_sNumVals                = 0;
    protected int            m_iNumRows                = 0;
    protected int            m_iNewRows                = 0;
    protected RPCResponse    m_rpcInfo                 = null;
    protected ColumnInfoSet  m_columnInfo              = null;
    protected ArrayColumnInfo[] m_aArrayColInfo        = null;
    protected boolean        m_fDisabled               = false;
    /**
     * Read cursor shared by every ArrayColumnInfo of a fetch and advanced by GetColumn. It is
     * reset to 0 only when a subsequent fetch is set up.
     */
    protected int            m_iArrayDataOffset        = 0;
    
    
    // Protected constructors
    //
    protected ArrayDataSet() {
    }

    protected ArrayDataSet( 
        RPCInterface     rpci, 
        Handle           h, 
        Properties       connProps, 
        ColumnInfoSet    columnInfo )         
    {
        setArrayDataSet( rpci, h, connProps, (short) 0, (short) 0, columnInfo );
        m_Encoding = connProps.getProperty("Encoding");
    }
    
    protected ArrayDataSet( 
        RPCInterface    rpci, 
        Handle          h, 
        Properties      conn_props, 
        short           rc_last, 
        short           num_vals, 
        ColumnInfoSet   ai )
    {
        setArrayDataSet( rpci, h, conn_props, rc_last, num_vals, ai );
    }
    
    // Initializes the data set for the first array fetch.
    protected final void setArrayDataSet( 
        RPCInterface    rpci, 
        Handle          h, 
        Properties      conn_props, 
        short           rc_last, 
        short           num_vals, 
        ColumnInfoSet   ai )
    {
        this.m_RPC = rpci;
        this.m_hstmt = h;

        m_resultMetaData = new SimbaResultSetMetaData( ai );
        
        this.m_connProps = conn_props;
        this.m_sRcLast   = rc_last;
        this.m_sNumVals  = num_vals;
        this.m_columnInfo = ai;
        // Starts at -1 so the first next() call moves to row 0.
        this.m_iRowIndex = -1;
                
        // No values were returned.
        //
        if( 0 == m_sNumVals )        
            return;
        
        // Number of rows equals number of values divided by number of columns.
        //
        m_iNumRows = m_iNewRows = ( this.m_sNumVals / this.m_columnInfo.m_aColumnInfo.length );
        
        // If there is an incomplete row, there will be data that does not fill the
        //   last row. 
        // 
        m_iNextColumn = ( this.m_sNumVals % this.m_columnInfo.m_aColumnInfo.length );
        // Example: 3 columns and 8 values give 2 full rows, with columns 0 and 1 of row 2 present.
        // That row gets space in m_aaObjects but is not counted in m_iNumRows.
        if( 0 != m_iNextColumn ) 
        {
            m_iIncompleteRow = 1;
        } 
        else 
        {
            m_iIncompleteRow = 0;
        }

        // allocate appropriate space for array of ArrayColumnInfo objects
        // 
        this.m_aArrayColInfo = new ArrayColumnInfo[this.m_columnInfo.m_aColumnInfo.length];
        
        // Initialize result array
        //
        this.m_aaObjects = new Object[m_iNumRows + m_iIncompleteRow][this.m_columnInfo.m_aColumnInfo.length];
    }
    
    // Prepares the data set for a subsequent array fetch.
    protected final void setArrayDataSet( 
        Handle  h,
        short   rc_last, 
        short   num_vals ) 
    throws SQLException 
    {   
        Object[]    aTempRow = null;

        // Store the fetch status and value count.
        //
        this.m_sRcLast = rc_last;
        this.m_sNumVals = num_vals;
        
        try {
            // Save the last row of unpacked data.
            //
            if( m_iIncompleteRow > 0 ) 
                aTempRow = getLastRow( this.m_iRowIndex );
        } 
        catch( IOException iox ) {
            throw new SQLException( SimbaDriver.szDriverName + "Problem allocating array fetch buffer." );                
        }
        
        // Save the point where the new data starts at for the first row.
        //
        m_iNextColumnFirstRow = m_iNextColumn;
        
        // Number of values at the beginning of new data that complete the
        //   unfinished row from the last fetch.
        // 
        m_iLeftOverValues = (0 != m_iNextColumn) ? 
            m_columnInfo.m_aColumnInfo.length - m_iNextColumn : 0;
        
        // If there is an incomplete row, there will be data that does not fill the
        //   last row.
        // 
        m_iNextColumn = ( (this.m_sNumVals - m_iLeftOverValues) % m_columnInfo.m_aColumnInfo.length );
        if( 0 != m_iNextColumn ) 
        {
            m_iIncompleteRow = 1;
        } 
        else 
        {
            m_iIncompleteRow = 0;
        }
 
        // m_iNewRows is number of new rows.
        //
        m_iNewRows = ( this.m_sNumVals - m_iLeftOverValues ) 
            / m_columnInfo.m_aColumnInfo.length;
        
        // Total number of rows updated.
        //
        m_iNumRows += m_iNewRows;

        // If m_iLeftOverValues is not 0 then it is one of the new rows.
        //
        if( 0 != m_iLeftOverValues ) {
            // The carried row is finished by this fetch. Continuing the 3-column example with 7
            // new values: 1 value completes the carried row and 6 form 2 rows, so 3 new rows in
            // total.
            m_iNewRows++;
            m_iNumRows++;
        }

        // Initialize result array, because we need empty space for the new 
        //    data and for the the new last row.
        //
        m_aaObjects = new Object[m_iNumRows + m_iIncompleteRow][m_columnInfo.m_aColumnInfo.length];
        
        m_aArrayColInfo = new ArrayColumnInfo[this.m_columnInfo.m_aColumnInfo.length];
        
        // If aTempRow is not NULL Update the first row in the new result array
        //    with the row filled with data from last fetch.
        //
        if( null != aTempRow )
            m_aaObjects[m_iRowIndex] = aTempRow;
        
        m_iArrayDataOffset = 0;
    }

    protected final boolean next() throws SQLException {
        
        int iIndex = 0;
        boolean fRetVal = false;
        
        // There is enough rows to return a row. Otherwise
        //    we need to go get another array.
        //
        if( ( m_iNumRows > ++m_iRowIndex ) ) {
            try {
                // Each setData call consumes one value from that column's reader, so columns are
                // read left to right once per row.
                for( iIndex = 0; iIndex < m_aaObjects[m_iRowIndex].length; iIndex++ ) {
                    setData( m_iRowIndex, iIndex );
                }
                 
                // For garbage collection
                //
                try { m_aaObjects[m_iRowIndex-1] = null; } 
                catch( ArrayIndexOutOfBoundsException comex ) { } ;
                
                fRetVal = true;
            } catch( IOException iox ) {
                throw new SQLException( SimbaDriver.szDriverName + "ArrayDataSet.next(): Problem unpacking array fetch column." );                                
            } catch( NullPointerException nxp ) {
                throw new SQLException( SimbaDriver.szDriverName + "ArrayDataSet.next(): Invalid Handle." );
            }
        }
        else {
            // Only 0 leads to another fetch; -1 raises an error, and any other value ends the
            // cursor and releases resources.
            if( 0 == m_sRcLast ) {
                // This is the case where we need another array.
              
                // Checking the value that we were sent back, to see if we are at the end of the cursor.
                // 
                if( null != m_RPC )
                    m_RPC.SQLArrayFetchMP( m_hstmt, this );

                // If numVals equals zero all data has been fetched.
                // 
                try {
                    if( m_sNumVals == 0 ){
                        fRetVal = false;
                    }
                    else {
                        // m_iRowIndex already points one past the last stored row, which is the
                        // carried row or the first new row. When nothing was carried,
                        // m_iNextColumnFirstRow is 0 and every column is filled.
                        getFirstRow( m_iRowIndex );
                        fRetVal = true;
                    }
                }
                catch( IOException iox ) {
                    throw new SQLException( SimbaDriver.szDriverName + "ArrayDataSet.next(): Problem unpacking array fetch column." );                                
                }
            } 
            else if( -1 == m_sRcLast ){
                // We got an unknown error. Need to pass this information up if
                // it hasn't already been sent up.
                throw new SQLException( SimbaDriver.szDriverName + "Unknown Error." );
            } 
            else {
                fRetVal = false;
                this.close();
            }
        }
        
        return fRetVal;
    }
    
    protected void close()
    {
        if (m_aaObjects != null)
        {
            for (int i = 0; i < m_aaObjects.length; i++)
            {
                if (m_aaObjects[i] != null)
                {
                    for (int j = 0; j < m_aaObjects[i].length; j++)
                    {
                        m_aaObjects[i][j] = null;
                    }
                }
                m_aaObjects[i]=null;
            }
            m_aaObjects = null;
        }

        m_resultMetaData = null;
        m_hstmt = null;
        m_RPC = null;
    }

    // Read a binary string header, and add the binary part to the result.
    protected final void UnpackColumn( 
        int iCol, 
        byte[] abBinString ) 
    {
        // ArrayColumnInfo object is used to construct the array columns.
        //
        // The second parameter is the number of rows that this column should have,
        //   which depends on where the column falls relative to partial rows.
        //
        int iCalcRows = iCalcRows( iCol );
        // The shared offset requires columns to be unpacked in buffer order.
        this.m_aArrayColInfo[iCol] = new ArrayColumnInfo( abBinString, iCalcRows, this.m_columnInfo, m_Encoding );
        this.m_aArrayColInfo[iCol].GetColumn( iCol, this );
    }

    /**
     * Each of these columns still holds exactly one unread value in the current fetch, which
     * belongs to the unfinished row.
     */
    private final Object[] getLastRow( int iRowIndex ) throws IOException {
        
        // Fill up the unfinished row.
        //
        for( int iIndex = 0; iIndex < m_iNextColumn; iIndex++ ) 
        {
            setData( iRowIndex, iIndex );
        }
        
        // Return the row we are leaving
        //
        return m_aaObjects[iRowIndex];
    }
    
    // Fill up the unfinished row.
    //
    private final void getFirstRow( int iRowIndex ) throws IOException {
        
        // Bump up the start of data
        //
        for( int iIndex = m_iNextColumnFirstRow; iIndex < m_columnInfo.m_aColumnInfo.length; iIndex++ ) {
            setData( iRowIndex, iIndex );
        }
    }

    /**
     * Reads exactly one value from the column's reader, except for the LONGVARCHAR and
     * LONGVARBINARY cases, which store a placeholder and read nothing.
     */
    protected final void setData( int iRow, int iColumn ) throws IOException {
        
        byte[] abValue;
        String strValue;
        
        switch( m_columnInfo.m_aColumnInfo[iColumn].sSQLType ) 
        { 
        // The value is two bytes; only the low byte is kept.
        case Types.BIT :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Byte( (byte)
                    ( m_aArrayColInfo[iColumn].getShort( abValue ) & 0x00FF ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.TINYINT :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Byte( (byte)
                    ( m_aArrayColInfo[iColumn].getShort( abValue ) & 0x00FF ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        // The value arrives as text; a null value leaves the cell null.
        case Types.BIGINT :
            m_aaObjects[iRow][iColumn] = null;
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            // Convert the string value of the integer to a long
            //
            strValue = m_aArrayColInfo[iColumn].getString( abValue );
            if( strValue != null ) {

                // Parse the string value and return a long
                //
                m_aaObjects[iRow][iColumn] = Long.valueOf( strValue );
            }
            break;
            
        case Types.INTEGER :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Integer( 
                    m_aArrayColInfo[iColumn].getInt( abValue ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.SMALLINT :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Short( 
                    m_aArrayColInfo[iColumn].getShort( abValue ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.REAL :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Float( 
                    m_aArrayColInfo[iColumn].getFloat( abValue ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.FLOAT :
        case Types.DOUBLE :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            if( null != abValue ) {
                m_aaObjects[iRow][iColumn] = new Double( 
                    m_aArrayColInfo[iColumn].getDouble( abValue ) );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.NUMERIC :
        case Types.DECIMAL :
            String strData = null ;
            m_aaObjects[iRow][iColumn] = null;
                        
            abValue = m_aArrayColInfo[iColumn].getNextValue();
           
            // Scale 0 with precision up to 4 is read as a short. Scale 0 with precision 5 to 9 is
            // read as an int. Anything else arrives as a string.
            if( (0 != m_columnInfo.m_aColumnInfo[iColumn].sScale) || (4 < m_columnInfo.m_aColumnInfo[iColumn].iPrecision) ) {
                if( (0 != m_columnInfo.m_aColumnInfo[iColumn].sScale) || (9 < m_columnInfo.m_aColumnInfo[iColumn].iPrecision) ) {
                    // Values with a scale or a large precision arrive as strings.
                    
                    strData = m_aArrayColInfo[iColumn].getString( abValue );
                } else {
                    if( null != abValue ) {
                        strData = String.valueOf( m_aArrayColInfo[iColumn].getInt( abValue ) );
                    }
                }
            } else {
                if( null != abValue ) {
                    strData = String.valueOf( m_aArrayColInfo[iColumn].getShort( abValue ) );
                }
            }
               
            if( strData != null ) {
                m_aaObjects[iRow][iColumn] = new BigDecimal( strData ); 
            }
            break;
            
        case 9 : // DATE
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            if( null != abValue ) {
                // The year is big-endian and the month is 1-based. The Date constructor takes
                // year-1900 and a 0-based month.
                int iYear = (((abValue[0] << 8) + (abValue[1] & 0x0FF)) & 0x0FFFF);
                int iMonth = (abValue[2] & 0x0FF);
                int iDay = (abValue[3] & 0x0FF);
                
                m_aaObjects[iRow][iColumn] = new Date( iYear-1900, iMonth-1, iDay );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case 10 : // TIME
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            byte[] abTimeVals = new byte[3];
            if( null != abValue ) {
                // A shorter value leaves the trailing parts zero; more than three bytes makes the
                // copy throw.
                System.arraycopy( abValue, 0, abTimeVals, 0, abValue.length );
                int iHour = (abTimeVals[0] & 0x0FF);
                int iMin = (abTimeVals[1] & 0x0FF);
                int iSec = (abTimeVals[2] & 0x0FF);
                
                m_aaObjects[iRow][iColumn] = new Time( iHour, iMin, iSec );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }   
            break;        
            
        case 11 : // TIMESTAMP
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            byte[] abTimestampVals = new byte[11];
            
            if( null != abValue ) {
                // Missing trailing bytes read as zero, so a short value has no fraction. The last
                // four bytes are passed as nanoseconds.
                System.arraycopy( abValue, 0, abTimestampVals, 0, abValue.length );
                
                int iYear = ( ( abTimestampVals[0] << 8) + (abTimestampVals[1] & 0x0FF)) & 0x0FFFF;
                int iMonth = (abTimestampVals[2] & 0x0FF);
                int iDay = (abTimestampVals[3] & 0x0FF);
                
                int iHour = (abTimestampVals[4] & 0x0FF);
                int iMin = (abTimestampVals[5] & 0x0FF);
                int iSec = (abTimestampVals[6] & 0x0FF);
                
                int iFraction = ((abTimestampVals[7] << 24) + ((abTimestampVals[8] & 0x0FF) << 16) + ((abTimestampVals[9] & 0x0FF) << 8) + (abTimestampVals[10] & 0x0FF));
                m_aaObjects[iRow][iColumn] = new Timestamp( iYear-1900, iMonth-1, iDay, iHour, iMin, iSec, iFraction );
            } else {
                m_aaObjects[iRow][iColumn] = null;
            }
            break;
            
        case Types.CHAR :
        case Types.VARCHAR :
            abValue = m_aArrayColInfo[iColumn].getNextValue();
            
            m_aaObjects[iRow][iColumn] = m_aArrayColInfo[iColumn].getString( abValue );
            
            break;
            
        case Types.BINARY :
        case Types.VARBINARY :
            m_aaObjects[iRow][iColumn] = m_aArrayColInfo[iColumn].getNextValue();
            break;
            
        case Types.LONGVARCHAR :
        case Types.LONGVARBINARY :
            // No value is consumed here, so this column's reader does not advance.
            m_aaObjects[iRow][iColumn] = new Object();
            break;
        
        default:
            m_aaObjects[iRow][iColumn] = null;
            throw new IOException("Unknown data type while reading results");
        }
    }

// Calculates the number of rows held by the given column in the current fetch.
    private final int iCalcRows( int iColNum ) {
        // Example with 3 columns, 1 leftover value and 7 new values gives m_iNewRows 3. Columns 0
        // and 1 hold 2 rows and column 2 holds 3, matching the 7 values.
        int iRetVal = m_iNewRows + m_iIncompleteRow;
        
        if( ( 0 != m_iNextColumn ) && ( iColNum > m_iNextColumn - 1 ) ) 
            iRetVal--;
        if( ( 0 != m_iLeftOverValues ) && 
                ( m_columnInfo.m_aColumnInfo.length - 1 - m_iLeftOverValues >= iColNum ) )
            iRetVal--;
        
        return iRetVal;
    } 

}
