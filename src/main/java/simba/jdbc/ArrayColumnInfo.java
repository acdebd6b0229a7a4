package simba.jdbc;

import java.io.IOException;

/**
 * Decodes one column of an array fetch from the shared buffer. GetColumn reads the column header
 * and moves the data set's shared offset past this column. Each later getNextValue call then
 * yields the next row's bytes, in row order.
 */
class ArrayColumnInfo {
    private byte[]            m_abData         = null;
    private ArrayDataSet      m_arrayDataSet   = null;
    private byte[]            m_abDataVec      = null;
    private ColumnInfoSet     m_colInfoSet     = null;
    private String            m_Encoding       = null;
    private short             m_sHasNull       = 0;
    private short             m_sLengNull      = 0;
    private short             m_sControl       = 0;
    private short             m_sNumCodes      = 0;
    private short             m_sLengWid       = 0;
    private short             m_sLengBase      = 0;
    private short             m_sNumPos        = 0;
    private boolean           m_fIsPacked      = false;
    /**
     * Holds one row code every m_sCodeWid bits, least significant bit first. It has one spare
     * trailing byte because getNextValue always reads two adjacent bytes. For example, 5 rows of 3
     * bits make 15 bits: 2 bytes are copied into a 3-byte array.
     */
    private byte[]            m_abCodeVec      = null;
    /**
     * Zero when the column has one distinct value and no nulls; getNextValue then returns that
     * value for every row.
     */
    private short             m_sCodeWid       = 0;
    private int[]             m_aiDataPos      = null;
    private int               m_iNumRows       = 0;
    private int               m_iDataPos       = 0;
    private int               m_iCurrRow       = 0;
    
    /**
     * A set sign bit in an m_aiDataPos entry marks that row as null. The offset in the low 31 bits
     * is kept, and readers mask with 0x7FFFFFFF to recover it.
     */
    private static final int  LENGNULL = Integer.MIN_VALUE;
    /**
     * Subtracted from two-byte integers in getInt. Bytes 0x27 0x10 (10000) give 4464, so the range
     * is -5536 to 59999.
     */
    private static final int  PACKLONG_BIAS = 5536;
    
    // Constructor
    public ArrayColumnInfo( 
        byte[]          abData, 
        int             iNumRows, 
        ColumnInfoSet   colInfoSet, 
        String          encoding ) {
        super();
        
        m_iNumRows = iNumRows;
        m_abData = abData;
        m_colInfoSet = colInfoSet;
        m_Encoding = encoding;        
    }

    /**
     * Control word layout: bit 15 packed, bit 0 has-null, bits 1-4 length width, bits 5-14 code
     * count. For example, 0x0043 gives has-null 1, width 1 and 2 codes. A control word of exactly
     * 1 means every row is null, and no base length follows.
     */
    public final void GetColumn( int iCol, ArrayDataSet arrayDataSet ) {
        m_arrayDataSet = arrayDataSet;

        // Get the first two bytes for m_sControl.
        //
        this.m_sControl = (short)
            ((this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] << 8) +
            (this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] & 0x00FF)); 
            
        // Get base length
        //      
        if( ( 0 < this.m_iNumRows ) && ( 1 != this.m_sControl ) ) {
            m_sLengBase = (short)
                ((this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] << 8) + 
                (this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] & 0x00FF)); 
        }

        // The column is not empty.
        //
        if( 0 != this.m_iNumRows ) 
        {
            // m_fIsPacked is true if the packed flag is on.
            //
            this.m_fIsPacked = ( 0 != ( this.m_sControl & 0x8000 ) );
            
            // If a column has null value.
            //
            this.m_sHasNull = (short)( this.m_sControl & 1 );
                     
            // Get length width.
            //
            this.m_sLengWid = (short)( ( this.m_sControl >> 1 ) & 0x000F );
            
            // Get number of distinct values.
            //
            this.m_sNumCodes = (short)( ( this.m_sControl >> 5 ) & 0x03FF );
        }

        // Decode the encoded lengths into data positions.
        //
        if( 0 != this.m_sLengWid ) 
        {
            // Array containing data offsets relative to m_iDataPos
            //
            this.m_sNumPos = ( 0 != this.m_sNumCodes ) ? this.m_sNumCodes : (short) this.m_iNumRows;
            // One extra slot, so entry i+1 minus entry i is the length of entry i, and the last
            // slot holds the total data length.
            this.m_aiDataPos = new int[this.m_sNumPos + 1];

            // If there is a null value, make space for the null.
            //
            if( ( 1 == this.m_sHasNull ) && ( 0 == this.m_sNumCodes ) )
                this.m_sLengNull = 1;
            else
                this.m_sLengNull = 0;

            // Lengths are packed back to back, least significant bit first. Each new byte is
            // placed above the bits still held, so a length may span two bytes.
            int iBits = 0;
            short sNumBits = 0;
            int iLengTotal = 0;

            // Keeps the low m_sLengWid bits, e.g. width 3 gives 0x7. The largest width, 15, gives
            // 0x7FFF, which still fits in a short.
            short sMask = (short)~(0xFFFFFFFF << this.m_sLengWid);

            this.m_aiDataPos[0] = 0;

            for( int iNumPos = 0; iNumPos < this.m_sNumPos; iNumPos++ ) {
                // get enough bits to read length
                //
                while( sNumBits < this.m_sLengWid ) {
                    iBits |= ( ( this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] & 0x00FF) << sNumBits);
                    sNumBits += 8;
                }

                // Calculate the encoded length; the base length is added below
                //
                int iLength = ( (iBits & sMask) - this.m_sLengNull );                

                // Only an encoded 0 with m_sLengNull set goes negative. Such a row adds no length,
                // so the next entry repeats this offset.
                if( iLength < 0 ) {
                    // This is the case of the NULL value
                    //
                    this.m_aiDataPos[iNumPos] |= ( LENGNULL );
                } else {
                    // Example with base 4, m_sLengNull 1 and encoded lengths 3, 0, 1: entries are
                    // 0, 6|LENGNULL, 6, 10. Row 0 is 6 bytes, row 1 is null and row 2 is 4 bytes.
                    iLengTotal += ( iLength + this.m_sLengBase );
                }
            
                // Consume the bits
                //
                iBits >>= this.m_sLengWid;
                // Leftover bits stay in iBits for the next length, so lengths do not restart on
                // byte boundaries.
                sNumBits -= this.m_sLengWid;

                // Set the next m_aiDataPos bucket
                //
                this.m_aiDataPos[iNumPos+1] = iLengTotal;
            }
        }

        // Read the packed category codes
        //
        if( 0 != this.m_sNumCodes ) 
        {
            // how many bits are need to represent this.m_sNumCodes distinct values.
            // (also adding in this.m_sHasNull).
            //
            this.m_sCodeWid = sBitWidth( (short) (this.m_sNumCodes - 1 + this.m_sHasNull ) );

            // Align to next byte
            //
            this.m_abCodeVec = new byte[ ( ( ( ( ( this.m_iNumRows * this.m_sCodeWid ) + 7 ) >> 3 ) + 1 ) ) ];

            // Copy the bytes from the buffer to m_abCodeVec.
            //
            System.arraycopy( this.m_abData, this.m_arrayDataSet.m_iArrayDataOffset, this.m_abCodeVec, 0, ( ( this.m_iNumRows * this.m_sCodeWid ) + 7 ) >> 3 );

            // Move the offset location down.(We are only setting the offset with the bytes we are using.
            //
            this.m_arrayDataSet.m_iArrayDataOffset += ( ( this.m_iNumRows * this.m_sCodeWid ) + 7 ) >> 3;
        }

        // A packed column carries a two-byte length header, which is skipped here.
        //
        int iLengVal = 0;
        // This must come after the code vector and before m_iDataPos is set, because the value
        // bytes follow these two bytes.
        if( this.m_fIsPacked )
            iLengVal = ( ( this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] << 8 ) + 
                ( this.m_abData[this.m_arrayDataSet.m_iArrayDataOffset++] & 0x00FF ) ) & 0x07FF;

        // calc length
        //
        int iLengthCur = 0;
        // The number of value bytes to skip so the shared offset lands on the next column. With no
        // rows, or a control word of 1, it stays zero.
        if( 0 != this.m_sLengWid ) 
        {
            // positions encoded directly, last is total length.
            //
            iLengthCur = this.m_aiDataPos[ this.m_sNumPos ];
        } 
        else if( 0 != this.m_sNumCodes ) 
        {
            // fixed length positions and data encoded as categories.
            //
            iLengthCur = this.m_sNumCodes * this.m_sLengBase;
        } 
        else if( ( 0 != this.m_iNumRows ) && ( 1 != this.m_sControl ) ) 
        {
            // fixed length positions and data encoded directly.
            //
            iLengthCur = this.m_iNumRows * this.m_sLengBase;
        }

        // Assign actual positions for data array.
        //
        this.m_iDataPos = this.m_arrayDataSet.m_iArrayDataOffset;
        // Columns share this offset, so they must be unpacked in the order they appear in the
        // buffer.
        this.m_arrayDataSet.m_iArrayDataOffset += iLengthCur;
    }

    /** 
     * Number of bits needed to represent sVal.
     * @param sVal
     * @return number of bits.
     */
    private static final short sBitWidth( short sVal ) {
        // Returns the count of significant bits: 0 gives 0, 1 gives 1, 5 gives 3, 0x0100 gives 9.
        // After the halving steps sVal2 is 0 or 1, and it is added as the last bit.
        if( sVal == 0 )
            return 0;

        short sAns = 0;
        short sVal2 = sVal;
        if( 0 != ( sVal2 & 0xFF00 ) ) {
            sAns += 8;
            sVal2 >>= 8;
        }
        if( 0 != ( sVal2 & 0x0F0 ) ) {
            sAns += 4;
            sVal2 >>= 4;
        }
        if( 0 != ( sVal2 & 0x00C ) ) {
            sAns += 2;
            sVal2 >>= 2;
        }
        if( 0 != ( sVal2 & 0x002 ) ) {
            sAns += 1;
            sVal2 >>= 1;
        }
        return (short) ( sAns + sVal2 );
    }
    
    public void finalize() {

    }
    
    /**
     * Returns a copy of the current row's bytes, or null for a null row. The row counter advances
     * on every call, including nulls, so callers must call this exactly once per row, in order.
     */
    protected final byte[] getNextValue() {  
        // We are unpacking the column and sending the result to Get<type> function.
        //
        int iLengVal = -1;
        int iIndex = -1;

        if( 0 < this.m_sNumCodes ) // Don't read empty column.
        {
            // Row r's code starts at bit r*m_sCodeWid. With width 3, row 3 starts at bit 9: byte
            // 1, shifted right by 1. When the column has nulls, code 0 is null and real codes are
            // shifted up by one.
            if( 0 < this.m_sCodeWid ) // Values differ, so read the category code.
            {
                // Compute position of the category for current row.
                //
                int iPos = this.m_iCurrRow * this.m_sCodeWid;

                // Intersect pointer and take care of alignment.
                // At least two bytes will be read.
                //
                int iValue = ( ( ( this.m_abCodeVec[ iPos >> 3 ] & 0x00FF ) + ( ( this.m_abCodeVec[ ( iPos + 8 ) >> 3 ] & 0x00FF ) << 8 ) ) >> ( iPos & 7 ) ) & ~( 0xFFFFFFFF << this.m_sCodeWid );

                // Deducting null category.
                //                
                iValue -= this.m_sHasNull;

                // If data is not null then check for packing.
                //
                if( iValue >= 0 ) 
                {
                    // If data is packed compute position.
                    //
                    if( null != this.m_aiDataPos ) {
                        // With codes present, entries are indexed per distinct value, not per row.
                        // m_sLengNull is 0 then, so these entries never carry the null bit.
                        iIndex = this.m_iDataPos + this.m_aiDataPos[iValue];
                        iLengVal = this.m_aiDataPos[iValue+1] - this.m_aiDataPos[iValue];
                    }
                    // Else compute fixed length.
                    //
                    else {
                        // Fixed-length distinct values sit back to back: code 2 with base length 4
                        // starts at byte 8.
                        iIndex = this.m_iDataPos + iValue * this.m_sLengBase;
                        iLengVal = this.m_sLengBase;
                    }
                 }
            } 
            else
            {
                // All values are same.
                //
                iIndex = this.m_iDataPos;
                // A zero code width leaves a single value, so every row reads the same bytes.
                iLengVal = this.m_sLengBase;
            }
        } 
        // Don't move if all values are NULL.
        //
        else if( this.m_sLengWid > 0 ) 
        {
            // Compute position.
            //
            if ( ( null != this.m_aiDataPos ) && ( 0 == ( ( this.m_aiDataPos[this.m_iCurrRow] ) >> 31 ) ) ) {
                // The next entry may itself carry the null flag, so both ends are masked before
                // subtracting.
                iIndex = this.m_iDataPos + ( this.m_aiDataPos[this.m_iCurrRow] & 0x7FFFFFFF ) ;
                iLengVal = ( this.m_aiDataPos[this.m_iCurrRow + 1] & 0x7FFFFFFF ) - ( this.m_aiDataPos[this.m_iCurrRow] & 0x7FFFFFFF ) ;
            }
        } 
        // Don't move if all values are NULL.
        //
        else if( this.m_sHasNull == 0 ) 
        {
            // Compute position.
            //
            iIndex = this.m_iDataPos + this.m_iCurrRow * this.m_sLengBase ;
            // Fixed-length rows: row 3 with base length 8 starts 8*3 = 24 bytes into the data.
            iLengVal = this.m_sLengBase;
        }

        byte[] abValue = null;
        // A null row keeps iIndex at -1, so null is returned but the row still advances.
        if ( iIndex >= 0 ) 
        {
            // If iIndex is valid get data from Byte array.
            //
            if ( ( iLengVal < 0 ) || ( iIndex > this.m_abData.length - iLengVal ) )
                throw new IndexOutOfBoundsException( "Column value lies outside the fetch buffer." );
            abValue = new byte[iLengVal];
            System.arraycopy( this.m_abData, iIndex, abValue, 0, iLengVal ) ; 
        }
        
        this.m_iCurrRow++;

        return abValue;
    }
    
	/**
	 * One byte holds the value minus one (0x00 gives 1, 0xFF gives 256). Two bytes are biased by
	 * PACKLONG_BIAS. Four bytes are a signed big-endian int. Any other length gives 0.
	 */
	protected final int getInt( byte[] abValue ) {
        int iVal = 0;
        
        // base 255
	    if( 1 == abValue.length ) {
            iVal = ( abValue[0] & 0x00FF ) + 1;  
	    }
		// base 2^16
	    else if( 2 == abValue.length ) {
            iVal = ( ( ( abValue[0] << 8 ) & 0x0000FF00 ) + 
                ( abValue[1] & 0x00FF ) - PACKLONG_BIAS ) ;
	    }
		// base 2^32
	    else if( 4 == abValue.length ) {
            iVal = ( (abValue[0] << 24 ) & 0xFF000000 ) +
			       ( (abValue[1] << 16 ) & 0x00FF0000 ) + 
			       ( (abValue[2] << 8  ) & 0x0000FF00 ) + 
			       ( (abValue[3] ) & 0x000000FF ) ;       
	    }
        return iVal;
	}
 
	/**
	 * Big-endian; needs at least four bytes.
	 */
	protected final int getIntBits( byte[] abValue ) {
        // base 2^32
        return ( (abValue[0] << 24 ) & 0xFF000000 ) +
               ( (abValue[1] << 16 ) & 0x00FF0000 ) + 
               ( (abValue[2] << 8  ) & 0x0000FF00 ) + 
               ( (abValue[3] ) & 0x000000FF ) ;       
	}
    
    /**
     * Big-endian; needs at least eight bytes.
     */
    protected final long getLong( byte[] abValue ) {
        // base 2^64
        return ( ( (long) abValue[0]  << 56) & 0xFF00000000000000L ) +
               ( ( (long) abValue[1]  << 48) & 0x00FF000000000000L ) + 
               ( ( (long) abValue[2]  << 40) & 0x0000FF0000000000L ) + 
               ( ( (long) abValue[3]  << 32) & 0x000000FF00000000L ) + 
               ( ( (long) abValue[4]  << 24) & 0x00000000FF000000L ) +
               ( ( (long) abValue[5]  << 16) & 0x0000000000FF0000L ) + 
               ( ( (long) abValue[6]  << 8 ) & 0x000000000000FF00L ) + 
               ( ( (long) abValue[7] )       & 0x00000000000000FFL ) ;       
    }
    
    /**
     * Needs at least two bytes.
     */
    protected final short getShort( byte[] abValue ) {
        // Big-endian 16-bit value.
        //
        // base 2^16
        return (short) ( ( ( abValue[0] << 8 ) & 0x0000FF00 ) + 
                         ( abValue[1] & 0x000000FF ) );
    }
  
    // NOTE: Null will be returned if byte buffer is null.
    protected final String getString( byte[] abValue ) throws IOException {
        String strRetVal = null;
        if ( null != abValue ) {
            // Any decoding failure, including an unknown encoding name, becomes an IOException
            // carrying only the message. Without an encoding, the platform default charset is
            // used.
            if ( m_Encoding != null ) {
                try { strRetVal = new String( abValue, m_Encoding ); }
                catch ( Exception ex ) { throw new IOException( ex.getMessage() ); }
            }
            else {
                strRetVal = new String( abValue );
            }
        }
        return strRetVal;
    }

    protected final float getFloat( byte[] abValue ) {
        // base 2^32
        float flVal = 0;
        
        // An empty value means zero.
        //
        if( 0 == abValue.length ) {
            flVal = 0;
        } 
        else {
            // A non-empty value needs at least four bytes.
            flVal = Float.intBitsToFloat( getIntBits( abValue ) );
        }

        return flVal;
    }
    
    protected final double getDouble( byte[] abValue ) {
        double dbVal = 0;
        
        // An empty value means zero.
        //
        if( 0 == abValue.length ) {
            dbVal = 0;
        } 
        else {
            // Short values are padded to eight bytes by repeating the last byte.
            // 
            byte[] abVal = new byte[8];
            // For example, 0x40 0x09 0x21 becomes 0x4009212121212121. A value longer than eight
            // bytes makes the copy throw.
            byte bExt = (byte) ( ( abValue.length > 0 ) ? (abValue[ abValue.length - 1 ]) : 0x00 ); 

            System.arraycopy( abValue, 0, abVal, 0, abValue.length );
            for( int i = abValue.length; i < abVal.length; i++ )
                abVal[i] = bExt;
            
            dbVal = Double.longBitsToDouble( getLong( abVal ) );
        }
        
        return dbVal;        
    }
}
