/*
 * Builds and parses the driver's binary RPC messages in one growable byte array, using big-endian
 * integers and length-prefixed strings. Writing starts with putHeader or newBuffer, which lay down
 * a 16-byte protocol header and place both cursors after it; the put methods then append at
 * m_iCount and double the array when it fills. Reading uses the same array: resetBuffer marks how
 * many bytes are valid, and the get methods consume from m_iPos, with composite readers such as
 * getConnectionInfo or getObject calling the primitive readers in a fixed wire order. The
 * primitive readers return -1 instead of throwing when too few bytes remain, and they reset both
 * cursors to zero once the data is fully drained. Text is converted with the connection's Encoding
 * property when it is set, and with the platform default charset otherwise.
 */
package simba.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Properties;

/**
 * Writes append at m_iCount, and reads consume from m_iPos up to m_iCount, so both directions
 * share one pair of cursors over one array.
 */
final class PackBuffer {
  /**
   * Backing array for both directions. checkBuffer replaces it with a larger array and flushBuffer
   * sets it to null, so any reference held elsewhere goes stale after a write that grows the
   * buffer.
   */
  public byte m_aBuffer[] = null;
  private Properties m_connProps = null;
  /**
   * End of valid data. It is the write position while a message is being built and the readable
   * limit while one is being parsed.
   */
  private int m_iCount = 0;
  /**
   * Read cursor. available() is m_iCount minus this value.
   */
  private int m_iPos = 0;
  private int m_iBufferSize = 0;
  /**
   * Charset name for string conversion. When it is null, the platform default charset is used.
   */
  private String m_Encoding = null;
  /**
   * Size of the protocol header that newBuffer writes at the start of every message.
   */
  private static final int _RPC_PROTO_HDR_LEN = 16;
  private static final int _CHUNK_SIZE = 8192;
  private static final int _ARRAY_FETCH_INFO_SIZE = 100;
  private static final int _LONG_DATA_INFO_SIZE = 30;

  /**
   * connProps must not be null. A non-numeric ArrayBufferSize makes Integer.parseInt throw
   * NumberFormatException.
   */
  public PackBuffer(Properties connProps) {
    m_connProps = connProps;
    m_Encoding = m_connProps.getProperty("Encoding");
    m_iCount = 0;
    m_iPos = 0;
    // ArrayBufferSize is multiplied by 1024, after adding one spare unit, and 100 bytes are added
    // on top. The default of 8 gives 100 + 9 * 1024 = 9316 bytes.
    m_iBufferSize = _ARRAY_FETCH_INFO_SIZE +
                    (Integer.parseInt(m_connProps.getProperty("ArrayBufferSize", "8")) + 1) * 1024;
    // Sets a floor of 8192 + 30 = 8222 bytes. For example, ArrayBufferSize 0 gives 1124, which is
    // raised to 8222.
    m_iBufferSize = Math.max(_CHUNK_SIZE + _LONG_DATA_INFO_SIZE, m_iBufferSize);
    m_aBuffer = new byte[m_iBufferSize];
  }

  public final int getHeaderLength() {
    return _RPC_PROTO_HDR_LEN;
  }

  /**
   * Reads the big-endian int in bytes 16 to 19, just after the protocol header; putHeader fills
   * these bytes with the request length and setBufSize can overwrite them. The top byte is not
   * masked, so the value keeps its sign.
   */
  public final int iBytesToSend() {
    return (m_aBuffer[_RPC_PROTO_HDR_LEN] << 24) + ((m_aBuffer[_RPC_PROTO_HDR_LEN + 1] & 0xff) << 16) +
           ((m_aBuffer[_RPC_PROTO_HDR_LEN + 2] & 0xff) << 8) + (m_aBuffer[_RPC_PROTO_HDR_LEN + 3] & 0xff);
  }

  /**
   * Overwrites bytes 16 to 19 in big-endian order without moving either cursor, so the length can
   * be patched after the payload has been written.
   */
  public final void setBufSize(int iSize) {
    m_aBuffer[_RPC_PROTO_HDR_LEN] = (byte) (iSize >>> 24);
    m_aBuffer[_RPC_PROTO_HDR_LEN + 1] = (byte) (iSize >>> 16 & 0xff);
    m_aBuffer[_RPC_PROTO_HDR_LEN + 2] = (byte) (iSize >>> 8 & 0xff);
    m_aBuffer[_RPC_PROTO_HDR_LEN + 3] = (byte) (iSize & 0xff);
  }

  /**
   * Counts the bytes written past the protocol header, because m_iCount is the write position
   * while a message is being built.
   */
  public final int getBufSize() {
    return m_iCount - _RPC_PROTO_HDR_LEN;
  }

  /**
   * Unlike get(), this does not compare m_iPos with m_iCount, so the caller must already know that
   * a byte is there.
   */
  public final byte getByte() {
    return m_aBuffer[m_iPos++];
  }

  /**
   * Returns the next byte as a value from 0 to 255, or -1 when nothing is left. Reaching the end
   * also resets both cursors to zero, so the buffer then reports no data.
   */
  public final int get() {
    int c = -1;
    if (m_iPos >= m_iCount) {
      m_iCount = 0;
      m_iPos = 0;
    }
    else {
      c = m_aBuffer[m_iPos++] & 255;
    }
    return c;
  }

  public final int get(byte b[]) {
    return get(b, 0, b.length);
  }

  /**
   * Copies at most available() bytes and returns how many were copied, so a short read returns
   * fewer than len. It returns -1 only when no bytes remain; for example, requesting 10 bytes with
   * 6 left copies 6 and returns 6.
   */
  public final int get(byte b[], int off, int len) {
    int cnt = -1;
    int av = available();
    if (len > av) {
      len = av;
    }
    if (0 >= av) {
      if (m_iPos >= m_iCount) {
        m_iCount = 0;
        m_iPos = 0;
      }
    }
    else {
      cnt = len;
      System.arraycopy(m_aBuffer, m_iPos, b, off, len);
      m_iPos += len;
    }
    return cnt;
  }

  /**
   * Returns -1 when fewer than 8 bytes remain and leaves any partial bytes unread; this is the
   * same value that a stored -1 produces.
   */
  public final long getLong() {
    long lResult = -1L;
    if (available() < 8) {
      if (m_iPos >= m_iCount) {
        m_iCount = 0;
        m_iPos = 0;
      }
    }
    else {
      // Big-endian order: only the top byte keeps its sign, and the other seven are masked to
      // 0..255 before shifting.
      lResult = ((long) (m_aBuffer[m_iPos++]) << 56) +
                (((long) m_aBuffer[m_iPos++] & 255) << 48) +
                (((long) m_aBuffer[m_iPos++] & 255) << 40) +
                (((long) m_aBuffer[m_iPos++] & 255) << 32) +
                (((long) m_aBuffer[m_iPos++] & 255) << 24) +
                (((long) m_aBuffer[m_iPos++] & 255) << 16) +
                (((long) m_aBuffer[m_iPos++] & 255) << 8) +
                ( (long) m_aBuffer[m_iPos++] & 255);
    }
    return lResult;
  }

  /**
   * Same short-data rule as getLong: it returns -1 and resets the cursors only when the buffer is
   * fully drained.
   */
  public final int getInt() {
    int i = -1;
    if (available() < 4) {
      if (m_iPos >= m_iCount) {
        m_iCount = 0;
        m_iPos = 0;
      }
    }
    else {
      // get() returns unsigned bytes, so a top byte of 0xFF shifted by 24 overflows into the sign
      // bit. For example, bytes FF FF FF FE read as -2.
      i = (get() << 24) + (get() << 16) +
          (get() << 8) + (get() << 0);
    }
    return i;
  }

  public final short getShort() {
    short s = -1;
    if (available() < 2) {
      if (m_iPos >= m_iCount) {
        m_iCount = 0;
        m_iPos = 0;
      }
    }
    else {
      // The high byte stays signed, the low byte is masked, and the sum is cast to short, so bytes
      // 80 01 read as -32767.
      s = (short) ((m_aBuffer[m_iPos++] << 8) + (m_aBuffer[m_iPos++] & 0xff));
    }
    return s;
  }

  /**
   * Drops the array reference as well as the cursors. Every reader and writer here dereferences
   * m_aBuffer, so the object cannot do I/O after this call.
   */
  public final void flushBuffer() {
    m_iPos = 0;
    m_iCount = 0;
    m_aBuffer = null;
  }

  /**
   * Prepares to read iBufferCount bytes from the start of m_aBuffer, with the header bytes
   * included in that count.
   */
  public final void resetBuffer(int iBufferCount) {
    m_iPos = 0;
    m_iCount = iBufferCount;
  }

  /**
   * Writes the 16-byte protocol header: a constant marker in bytes 0 to 3, iBufSize + 16 in bytes
   * 4 to 7, zero version and checksum in bytes 8 to 11, and iBufSize in bytes 12 to 15. It writes
   * straight into the array without calling checkBuffer.
   */
  public final void newBuffer(int iBufSize) {
    m_iPos = 0;
    m_iCount = 0;
    int iMagic = 666000666;
    int iProtoVersion = 0;
    int iChecksum = 0;
    // For example, putHeader with a 20-byte payload passes iBufSize 34, so bytes 4 to 7 hold 50.
    int iTotal = iBufSize + _RPC_PROTO_HDR_LEN;
    m_aBuffer[0] = (byte)(iMagic >>> 24 & 0xff);
    m_aBuffer[1] = (byte)(iMagic >>> 16 & 0xff);
    m_aBuffer[2] = (byte)(iMagic >>> 8 & 0xff);
    m_aBuffer[3] = (byte)(iMagic >>> 0 & 0xff);
    m_aBuffer[4] = (byte) (iTotal >>> 24 & 0xff);
    m_aBuffer[5] = (byte) (iTotal >>> 16 & 0xff);
    m_aBuffer[6] = (byte) (iTotal >>> 8 & 0xff);
    m_aBuffer[7] = (byte) (iTotal >>> 0 & 0xff);
    m_aBuffer[8] = (byte) (iProtoVersion >>> 8 & 0xff); // protocol version
    m_aBuffer[9] = (byte) (iProtoVersion >>> 0 & 0xff); // protocol version
    m_aBuffer[10] = (byte) (iChecksum >>> 8 & 0xff);   // checksum
    m_aBuffer[11] = (byte) (iChecksum >>> 0 & 0xff);   // checksum
    m_aBuffer[12] = (byte) (iBufSize >>> 24 & 0xff);    // buffer size
    m_aBuffer[13] = (byte) (iBufSize >>> 16 & 0xff);
    m_aBuffer[14] = (byte) (iBufSize >>> 8 & 0xff);
    m_aBuffer[15] = (byte) (iBufSize >>> 0 & 0xff);
    // Because both cursors start after the header, the put methods append the payload there and
    // getBufSize measures only the payload.
    m_iPos = m_iCount = _RPC_PROTO_HDR_LEN; // keep the header space
  }

  public final int available() {
    return m_iCount - m_iPos;
  }

  /**
   * Skips the first int, then reads the return code and the input, output and epilog shorts, in
   * the order the response carries them.
   */
  public final RPCResponse getRPCResponse() {
    getInt();
    int iSqlReturn = getInt();
    short sInputParamCount = getShort();
    short sOutputParamCount = getShort();
    short sEpilogLength = getShort();
    return new RPCResponse(iSqlReturn, sInputParamCount, sOutputParamCount,
                           sEpilogLength);
  }

  /**
   * A length prefix of 0 or less yields null. Otherwise the array takes the smaller of the prefix
   * and the remaining bytes; for example, a prefix of 10 with 6 bytes left gives a 6-byte array.
   */
  public final byte[] getByteArray() {
    int length = getInt();
    if (length <= 0) {
      return null;
    }
    byte b[] = new byte[Math.min(length, available())];
    get(b, 0, b.length);
    return b;
  }

  /**
   * If getString returns null, the BigDecimal constructor throws NullPointerException; an empty
   * string makes it throw NumberFormatException.
   */
  public final BigDecimal getBigDecimal() {
    return new BigDecimal(getString());
  }

  /**
   * A negative length means SQL NULL and 0 means the empty string, which matches how putString
   * encodes null and empty values.
   */
  public final String getString() {
    String str = null;
    int length = getInt();
    if (length < 0) {
      return null;
    }
    if (0 == length) {
      return "";
    }
    byte[] b = new byte[Math.min(length, available())];
    get(b, 0, b.length);

    // If the charset name is not supported, the exception is swallowed and null is returned, even
    // though the bytes have already been consumed.
    if (m_Encoding != null) {
      try {
        str = new String(b, m_Encoding);
      }
      catch (Exception ex) {}
    }
    else {
      str = new String(b);
    }
    return str;
  }

  /**
   * The size prefix includes the terminator, so a size of 6 means 5 text bytes plus one zero byte.
   * Unlike getString, a size of 0 yields null rather than the empty string.
   */
  public final String getNullTermString() {
    int iSize = getInt();
    if (iSize <= 0) {
      return null;
    }
    // A size of 1 covers only the terminator, which still has to be consumed so the cursor lands
    // on the next field.
    if (1 == iSize) {
      get(); // null term
      return "";
    }
    byte b[] = new byte[Math.min(iSize - 1, available())]; // the size counts the null term
    get(b, 0, b.length);
    get(); // null term
    if (m_Encoding != null) {
      String name = null;
      try {
        name = new String(b, m_Encoding);
      }
      catch (Exception ex) {}
      return name;
    }
    else {
      return new String(b);
    }
  }

  /**
   * Java evaluates arguments left to right, so the four bytes reach set in the order they appear
   * on the wire.
   */
  public final void getHandle(Handle h) {
    h.set(getByte(), getByte(), getByte(), getByte());
  }

  /**
   * Reads thirteen ints in this fixed order. Reordering the assignments would shift every later
   * field.
   */
  public final void getStmtOptions(StmtOptions stmtOptions) {
    stmtOptions.iBindType = getInt();
    stmtOptions.iConcurrency = getInt();
    stmtOptions.iCursorType = getInt();
    stmtOptions.iKeySetSize = getInt();
    stmtOptions.iMaxLength = getInt();
    stmtOptions.iMaxRows = getInt();
    stmtOptions.iNoScan = getInt();
    stmtOptions.iQueryTimeout = getInt();
    stmtOptions.iRetrieveData = getInt();
    stmtOptions.iRowSetSize = getInt();
    stmtOptions.iSimulateCursor = getInt();
    stmtOptions.iUseBookmarks = getInt();

    stmtOptions.iValidOpts = getInt();
  }

  /**
   * A length-prefixed string sits between the ints, so the length of that string decides where
   * iLoginTimeout begins.
   */
  public final void getConnOptions(ConnOptions connOptions) {
    connOptions.iAccessMode = getInt();
    connOptions.iAutoCommit = getInt();
    connOptions.szCurrentQualifier = getString();
    connOptions.iLoginTimeout = getInt();
    connOptions.iPacketSize = getInt();
    connOptions.iTxnIsolation = getInt();
  }

  /**
   * Each entry is a SQLState string, a native error int and a message string. The chain keeps the
   * entries in received order, and a trailing short is consumed after the last one.
   */
  public final SQLException getSQLException() {
    SQLException head = null;
    SQLException tail = null;
    // getInt runs before available(), so the count is capped by the bytes left after reading it.
    // This bounds the loop even when the count is corrupt, and a negative count skips the loop
    // entirely.
    int count = Math.min(getInt(), available());
    for (int i = 0; i < count; i++) {
      String szSQLState = getString();
      int iNativeError = getInt();
      String szErrorMessage = getString();
      SQLException e1 = new SQLException(SimbaDriver.szDriverName +
                                         szErrorMessage, szSQLState,
                                         iNativeError);
      if (head == null) {
        head = e1;
        head.setNextException(null);
        tail = head;
      }
      else {
        tail.setNextException(e1);
        tail = e1;
      }
    }
    getShort();
    // With no entries, a generic exception with SQLState S1000 and code 0 is created, so the
    // result is never null.
    if (head == null) {
      head = new SQLException(SimbaDriver.szDriverName + "Unknown Error",
                              "S1000", 0);
    }
    return head;
  }

  /**
   * Appends the received warnings to the end of an existing chain, or starts a new chain when head
   * is null. It returns the head, which is unchanged when one was passed in.
   */
  public final SQLWarning getSQLWarnings(SQLWarning head) {
    SQLWarning tail = null;
    // The count is read before the chain is walked; walking the chain consumes no bytes.
    int count = Math.min(getInt(), available());
    if (head != null) {
      SQLWarning w1 = head;
      do {
        tail = w1;
        w1 = w1.getNextWarning();
      } while (w1 != null);
    }
    for (int i = 0; i < count; i++) {
      String szSQLState = getString();
      int iNativeError = getInt();
      String szErrorMessage = getString();
      // Unlike getSQLException, the message is used without the driver name prefix.
      SQLWarning w2 = new SQLWarning(szErrorMessage, szSQLState, iNativeError);
      if (head == null) {
        head = w2;
        tail = head;
      }
      else {
        tail.setNextWarning(w2);
        tail = w2;
      }
    }
    // Consumes the short that follows the list so the cursor ends past the warning block.
    getShort();
    return head;
  }

  /**
   * Fills the fields in exact wire order: a run of strings, then ints, then shorts, then a final
   * run of ints. Inserting or moving an assignment would misread every field after it.
   */
  public final void getConnectionInfo(ConnectionInfo connInfo) {
    connInfo.szAccessProcs = getString();
    connInfo.szAccessTables = getString();
    connInfo.szColumnAlias = getString();
    connInfo.szDBMSName = getString();
    connInfo.szDBMSVersion = getString();
    connInfo.szDSReadOnly = getString();
    connInfo.szEscape = getString();
    connInfo.szExprInOrderBy = getString();
    connInfo.szIEF = getString();
    connInfo.szIdentifierQuoteChars = getString();
    connInfo.szKeywords = getString();
    connInfo.szLikeEscapes = getString();
    connInfo.szMaxRowSizeLongs = getString();
    connInfo.szMultActiveTxns = getString();
    connInfo.szMultResultSets = getString();
    connInfo.szNeedLongDataLen = getString();
    connInfo.szOrderByInSelect = getString();
    connInfo.szOuterJoins = getString();
    connInfo.szOwnerTerm = getString();
    connInfo.szProcedures = getString();
    connInfo.szProcedureTerm = getString();
    connInfo.szQualifierNameSeparator = getString();
    connInfo.szQualifierTerm = getString();
    connInfo.szRowUpdates = getString();
    connInfo.szServerName = getString();
    connInfo.szSpecialChars = getString();
    connInfo.szTableTerm = getString();
    connInfo.iAlterTable = getInt();
    connInfo.iBookMarkPersist = getInt();
    connInfo.iDefaultIsolation = getInt();
    connInfo.iFetchDirection = getInt();
    connInfo.iGetDataExtensions = getInt();
    connInfo.iLockTypes = getInt();
    connInfo.iMaxBinaryLiteral = getInt();
    connInfo.iMaxCharLiteral = getInt();
    connInfo.iMaxIndexSize = getInt();
    connInfo.iMaxRowSize = getInt();
    connInfo.iMaxStmtLength = getInt();
    connInfo.iMaxTablesInSelect = getInt();
    connInfo.iOJCapabilities = getInt();
    connInfo.iOwnerUsage = getInt();
    connInfo.iPosOperations = getInt();
    connInfo.iPosStatements = getInt();
    connInfo.iQualifierUsage = getInt();
    connInfo.iScrollConcurrency = getInt();
    connInfo.iScrollOptions = getInt();
    connInfo.iStaticSensitivity = getInt();
    connInfo.iSubQueries = getInt();
    connInfo.iTimeDateAdd = getInt();
    connInfo.iTimeDateDiff = getInt();
    connInfo.iTxnIsolationOption = getInt();
    connInfo.iUnion = getInt();
    connInfo.sAPIConformance = getShort();
    connInfo.sConcatNullBehavior = getShort();
    connInfo.sCorrName = getShort();
    connInfo.sCursorCommitBehavior = getShort();
    connInfo.sCursorRollbackBehavior = getShort();
    connInfo.sGroupBy = getShort();
    connInfo.sIndentifierCase = getShort();
    connInfo.sMaxColumnNameLen = getShort();
    connInfo.sMaxColsInGroupBy = getShort();
    connInfo.sMaxColsInIndex = getShort();
    connInfo.sMaxColsInOrderBy = getShort();
    connInfo.sMaxColsInSelect = getShort();
    connInfo.sMaxColsInTable = getShort();
    connInfo.sMaxOwnerNameLen = getShort();
    connInfo.sMaxProcNameLen = getShort();
    connInfo.sMaxQualifierNameLen = getShort();
    connInfo.sMaxTableNameLen = getShort();
    connInfo.sMaxUserNameLength = getShort();
    connInfo.sNonNullableCols = getShort();
    connInfo.sNullCollation = getShort();
    connInfo.sNumConnections = getShort();
    connInfo.sNumStatements = getShort();
    connInfo.sQualifierLocation = getShort();
    connInfo.sQuotedIdentCase = getShort();
    connInfo.sSAGConformance = getShort();
    connInfo.sSQLConformance = getShort();
    connInfo.sTxnCapable = getShort();
    connInfo.iConvertFunctions = getInt();
    connInfo.iNumericFunctions = getInt();
    connInfo.iStringFunctions = getInt();
    connInfo.iSystemFunctions = getInt();
    connInfo.iTimeDateFunctions = getInt();
    connInfo.iConvertBigInt = getInt();
    connInfo.iConvertBinary = getInt();
    connInfo.iConvertBit = getInt();
    connInfo.iConvertChar = getInt();
    connInfo.iConvertDate = getInt();
    connInfo.iConvertDecimal = getInt();
    connInfo.iConvertDouble = getInt();
    connInfo.iConvertFloat = getInt();
    connInfo.iConvertInteger = getInt();
    connInfo.iConvertLongVarChar = getInt();
    connInfo.iConvertNumeric = getInt();
    connInfo.iConvertReal = getInt();
    connInfo.iConvertSmallInt = getInt();
    connInfo.iConvertTime = getInt();
    connInfo.iConvertTimestamp = getInt();
    connInfo.iConvertTinyInt = getInt();
    connInfo.iConvertVarBinary = getInt();
    connInfo.iConvertVarChar = getInt();
    connInfo.iConvertLongVarBinary = getInt();
  }

  /**
   * A count of 0 or less clears the array. In both paths the short after the entries is consumed,
   * so the cursor ends after the whole list.
   */
  public final void getColumnInfoSet(ColumnInfoSet colInfo) {
    int n = getInt();
    if (n <= 0) {
      colInfo.m_aColumnInfo = null;
      getShort();
      return;
    }
    // Caps the entry count by the remaining bytes, since each entry occupies more than one byte.
    n = Math.min(n, available());
    colInfo.m_aColumnInfo = new ColumnInfo[n];
    for (int i = 0; i < n; i++) {
      colInfo.m_aColumnInfo[i] = getColumnInfo();
    }
    getShort();
  }

  /**
   * Fields arrive in wire order with shorts interleaved between the ints; for example, sSQLType
   * lies between iAttributes and iPrecision.
   */
  public final ColumnInfo getColumnInfo() {
    ColumnInfo columnInfo = new ColumnInfo();
    columnInfo.iDispSize = getInt();
    columnInfo.iLength = getInt();
    columnInfo.iAttributes = getInt();
    columnInfo.sSQLType = getShort();
    columnInfo.iPrecision = getInt();
    columnInfo.sScale = getShort();
    columnInfo.sNullable = getShort();
    columnInfo.szColumnLabel = getString();
    columnInfo.szColumnName = getString();
    columnInfo.szTableName = getString();
    columnInfo.szOwnerName = getString();
    columnInfo.szQualifierName = getString();
    return columnInfo;
  }

  /**
   * The value is milliseconds since the epoch, sent as a big-endian long. With fewer than 8 bytes
   * left, getLong yields -1, which is one millisecond before the epoch.
   */
  public final java.sql.Date getSQLDate() {
    return new java.sql.Date(getLong());
  }

  public final java.sql.Time getSQLTime() {
    return new java.sql.Time(getLong());
  }

  /**
   * Reads milliseconds and then a nanosecond int. setNanos replaces the whole fractional second
   * and throws IllegalArgumentException for values outside 0 to 999999999.
   */
  public final java.sql.Timestamp getSQLTimestamp() {
    java.sql.Timestamp retval = new java.sql.Timestamp(getLong());
    retval.setNanos(getInt());
    return retval;
  }

  /**
   * Reads a total byte count and a rowset size, copies up to that many remaining bytes into one
   * array, and then has the data set unpack each column from that array.
   */
  public final void getArrayDataSet(ArrayDataSet ds) throws IOException {
    int iTotalBytes = getInt();
    int iRowSetSize = getInt();
    // The offset is reset to 0 before any column is unpacked.
    ds.m_iArrayDataOffset = 0;
    // A negative total yields an empty array and skips unpacking. A total of 0 still runs
    // UnpackColumn for every column, against an empty array.
    int iDataLength = Math.min(iTotalBytes, available());
    byte abData[] = new byte[Math.max(iDataLength, 0)];
    get(abData, 0, abData.length);

    if (0 <= iDataLength) {
      for (int iCol = 0; iCol < ds.m_aArrayColInfo.length; iCol++) {
        ds.UnpackColumn(iCol, abData);
      }
    }

    return;
  }

  /**
   * Reads nothing when there is no column metadata. Otherwise a positive long-data size is
   * followed by an immediate-data size, and a negative immediate size ends the data; when the
   * first int is 0 or less, the second int is not read.
   */
  public final void getDataSet(DataSet ds, ColumnInfoSet colInfoSet) throws IOException {
    if (colInfoSet == null || colInfoSet.m_aColumnInfo == null) {
      ds.m_aaObjects = null;
      ds.m_fMoreData = false;
      return;
    }

    int iImmediateSize = 0;
    int iLongDataSize = 0;

    if (0 < (iLongDataSize = getInt())) {
      if (0 > (iImmediateSize = getInt())) {
        ds.m_fMoreData = false;
        return;
      }
    }
    ds.m_fMoreData = true;
    // Holds a single row sized to the column count, and setData is then called once for each
    // column index in order.
    ds.m_aaObjects = new Object[1][];
    ds.m_aaObjects[0] = new Object[colInfoSet.m_aColumnInfo.length];
    for (int i = 0; i < colInfoSet.m_aColumnInfo.length; i++) {
      ds.setData(i, colInfoSet);
    }
    return;
  }

  /**
   * Reads a short type tag and an int length, then the value in the form the tag selects. A length
   * of 0 or less, or an unknown tag, returns null without reading a value.
   */
  public final Object getObject() {
    int iExtent = 0;
    Object retval = null;
    // value type tag, then the value length, then the value itself
    switch (getShort()) {
    case -28:
    case -26:
    case -7:
    case -6: {
      if (getInt() > 0) {
        // Reads one byte via get() and casts it to byte, so 0xFF becomes -1, before boxing it as
        // an Integer.
        retval = new Integer( (byte) get());
      }
      break;
    }
    case -18:
    case -16:
    case 4: {
      if (getInt() > 0) {
        // These tags carry a 4-byte big-endian int.
        retval = new Integer(getInt());
      }
      break;
    }
    case -17:
    case -15:
    case 5: {
      if (getInt() > 0) {
        // The short value is widened to int and boxed as Integer.
        retval = new Integer(getShort());
      }
      break;
    }
    case -2: {
      if (getInt() > 0) {
        // getByteArray reads its own length prefix, so these values carry a second length after
        // the one tested here.
        retval = getByteArray();
      }
      break;
    }
    case 0: {
      // Only an extent int follows this tag, and the method returns null.
      iExtent = getInt();
      // NO data sent back
      break;
    }
    case 1: {
      if (getInt() > 0) {
        retval = getByteArray();
      }
      break;
    }
    case 7:
    case 8: {
      if (getInt() > 0) {
        // Reads an 8-byte IEEE double through getLong.
        retval = new Double(getDouble());
      }
      break;
    }
    case 9: {
      if (getInt() > 0) {
        retval = getSQLDate();
      }
      break;
    }
    case 10: {
      if (getInt() > 0) {
        retval = getSQLTime();
      }
      break;
    }
    case 11: {
      if (getInt() > 0) {
        retval = getSQLTimestamp();
      }
      break;
    }
    }
    return retval;
  }

  /**
   * Returns the short that follows the list, which is read whether or not the list is empty.
   */
  public final int getParameterDescriptors(ParameterDescSet pds) {
    int n = getInt();
    if (n <= 0) {
      pds.m_aDescParams = null;
      return getShort();
    }
    // Caps the entry count by the remaining bytes, as getColumnInfoSet does.
    n = Math.min(n, available());
    pds.m_aDescParams = new ParameterDesc[n];
    for (int i = 0; i < n; i++) {
      pds.m_aDescParams[i] = getParameterDescriptor();
    }
    return getShort();
  }

  public final ParameterDesc getParameterDescriptor() {
    ParameterDesc pd = new ParameterDesc();
    pd.sSQLType = getShort();
    pd.iColDef = getInt();
    pd.sScale = getShort();
    pd.sNullable = getShort();
    return pd;
  }

  /**
   * Each set begins with a rowset-size short and a parameter count. Every parameter's fields and
   * value are read even when ps is null, so the cursor stays aligned with the stream.
   */
  public final void getParameterSet(ParameterSet ps) throws SQLException {
    int iNumParamSets = getInt();

    for (int i = 0; i < iNumParamSets; i++) {
      int iRowSetSize = getShort();
      int iNumParams = getInt();
      for (int j = 0; j < iNumParams; j++) {
        short sParamNum = getShort();
        short sSQLParamType = getShort();
        short sSQLType = getShort();
        // Precision, scale and length are read only to move past them; just the number, I/O type,
        // SQL type and value are passed on.
        int iPrecision = getInt();
        int iScale = getShort();
        int iLength = getInt();
        Object o = getObject();
        if (ps != null) {
          ps.setParameter(sParamNum, sSQLParamType, sSQLType, o);
        }
      }
    }
  }

  /**
   * Strings and shorts are interleaved in wire order, so each getString length decides where the
   * next field begins.
   */
  public final TypeInfo getTypeInfo() {
    TypeInfo typeInfo = new TypeInfo();
    typeInfo.szTypeName = getString();
    typeInfo.sDataType = getShort();
    typeInfo.iPrecision = getInt();
    typeInfo.szLiteralPrefix = getString();
    typeInfo.szLiteralSuffix = getString();
    typeInfo.szCreateParams = getString();
    typeInfo.sNullable = getShort();
    typeInfo.sCaseSensitive = getShort();
    typeInfo.sSearchable = getShort();
    typeInfo.sUnsigned = getShort();
    typeInfo.sMoney = getShort();
    typeInfo.sAutoIncrement = getShort();
    typeInfo.szLocalTypeName = getString();
    typeInfo.sMinScale = getShort();
    typeInfo.sMaxScale = getShort();
    return typeInfo;
  }

  /**
   * With a count of 0 or less, m_aTypes is left as it was, whereas getColumnInfoSet clears its
   * array. The trailing short is consumed either way.
   */
  public final void getTypeInfoSet(TypeInfoSet typeSet) {
    int n = getInt();
    if (0 < n) {
      n = Math.min(n, available());
      typeSet.m_aTypes = new TypeInfo[n];
      for (int i = 0; i < n; i++) {
        typeSet.m_aTypes[i] = getTypeInfo();
      }
    }
    getShort();
  }

  /**
   * Each entry is a name string followed by an int that is read and dropped.
   */
  public final void getTableTypes(ConnectionInfo cinf) {
    int n = getInt();
    if (0 < n) {
      n = Math.min(n, available());
      cinf.aszTableTypes = new String[n];
      for (int i = 0; i < n; i++) {
        cinf.aszTableTypes[i] = getString();
        getInt();
      }
    }
    getShort();
  }

  /**
   * Reinterprets the bits of the int. The -1 returned on short data becomes NaN, and the same
   * happens in getDouble.
   */
  public final float getFloat() {
    return Float.intBitsToFloat(getInt());
  }

  public final double getDouble() {
    return Double.longBitsToDouble(getLong());
  }

  public final void putByte(byte inByte) {
    put(inByte);
  }

  public final void put(byte b[]) {
    put(b, 0, b.length);
  }

  /**
   * Appends byte by byte through put(int), so the room check runs for each byte.
   */
  public final void put(byte b[], int off, int len) {
    for (int i = off; i < off + len; i++) {
      put(b[i]);
    }
  }

  /**
   * Grows the array by a single doubling when iSize exceeds its length, for example from 9316 to
   * 18632 bytes. It copies only the first m_iCount bytes, which hold the header and everything
   * written so far.
   */
  public final void checkBuffer(int iSize) {
    if (iSize > m_aBuffer.length) {
      // Callers here ask for at most 8 bytes past m_iCount, and the constructor's array has at
      // least 8222 bytes, so one doubling covers each of their requests.
      byte temp[] = new byte[m_aBuffer.length * 2];
      System.arraycopy(m_aBuffer, 0, temp, 0, m_iCount);
      m_aBuffer = temp;
    }
  }

  public final void put(int i) {
    checkBuffer(m_iCount + 1);
    // Keeps only the low 8 bits, so 0x1FF writes 0xFF.
    m_aBuffer[m_iCount++] = (byte) (i & 0xff);
  }

  /**
   * Uses the same big-endian layout that getInt reads back.
   */
  public final void putInt(int i) {
    checkBuffer(m_iCount + 4);
    m_aBuffer[m_iCount++] = (byte) (i >>> 24);
    m_aBuffer[m_iCount++] = (byte) (i >>> 16 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (i >>> 8 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (i & 0xff);
  }

  public final void putLong(long lVal) {
    checkBuffer(m_iCount + 8);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 56);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 48 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 40 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 32 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 24 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 16 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal >>> 8 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (lVal & 0xff);
  }

  /**
   * Keeps only the low 16 bits; for example, 0x12345 writes 23 45.
   */
  public final void putShort(int i) {
    checkBuffer(m_iCount + 2);
    m_aBuffer[m_iCount++] = (byte) (i >>> 8 & 0xff);
    m_aBuffer[m_iCount++] = (byte) (i & 0xff);
  }

  public final void putBoolean(boolean b) {
    // Sent as a single byte, 1 or 0.
    put( (b ? 1 : 0));
  }

  public final void putFloat(float f) {
    putInt(Float.floatToIntBits(f));
  }

  public final void putDouble(double d) {
    putLong(Double.doubleToLongBits(d));
  }

  /**
   * Rewinds only the write end, keeping m_iPos and the array. The next put then writes at offset
   * 0, where the header sits, until putHeader or newBuffer moves the count past the header again.
   */
  public final void flush() {
    m_iCount = 0;
  }

  /**
   * Writes the 16-byte protocol header through newBuffer, then 14 more bytes: a length int, a type
   * int and three zero shorts (4 + 4 + 2 + 2 + 2). The length int counts those 14 bytes plus
   * iLength and is the value iBytesToSend reads back; for example, iLength 100 writes 114 into
   * bytes 16 to 19.
   */
  public final void putHeader(int iType, int iLength) {
    int iProtoVersion = 0;
    int iChecksum = 0;
    int iSize = 14;

    newBuffer(iLength + iSize);
    putInt(iLength + iSize);
    putInt(iType);
    putShort(iProtoVersion); // protocol version
    putShort(iChecksum); // checksum
    putShort(0); // option flags
  }

  /**
   * A null value is sent as length 0 rather than -1 as in putString, so getString reads it back as
   * an empty string. The text is encoded with the platform default charset, not m_Encoding.
   */
  public final void putBigDecimal(BigDecimal l) {
    if (l == null) {
      putInt(0);
      return;
    }
    String s = l.toString();
    if (s == null) {
      putInt(0);
      return;
    }
    byte ab[] = s.getBytes();
    putInt(ab.length);
    put(ab);
  }

  /**
   * Null is sent as length -1. ISO control characters are accepted only as a trailing run, which
   * is dropped: "ab\n" sends "ab", while "a\nb" or "\nab" throws IOException. The length prefix
   * counts encoded bytes, not characters.
   */
  public final void putString(String s) throws IOException {
    int controlCharInPos = -1;
    if (s == null) {
      putInt( -1);
      return;
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (Character.isISOControl(s.charAt(i))) {
        controlCharInPos = i;
      }
      else {
        if (controlCharInPos > -1) {
          throw new IOException("String contains at least one control character");
        }
        buffer.append(s.charAt(i));
      }
    }

    byte ab[] = null;

    if (m_Encoding != null) {
      try {
        ab = buffer.toString().getBytes(m_Encoding);
      }
      catch (Exception ex) {
        // An unsupported charset surfaces as an IOException that carries the original message.
        throw new IOException(ex.getMessage());
      }
    }
    else {
      ab = buffer.toString().getBytes();
    }

    putInt(ab.length);
    put(ab);
  }

  /**
   * Follows the same null and control-character rules as putString, but the prefix counts one
   * extra byte and a zero byte follows the text, which matches getNullTermString. For example,
   * "abc" in a one-byte charset writes 4, then the three bytes, then 0.
   */
  public final void putNullTermString(String s) throws IOException {
    int controlCharInPos = -1;
    if (s == null) {
      putInt( -1);
      return;
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (Character.isISOControl(s.charAt(i))) {
        controlCharInPos = i;
      }
      else {
        if (controlCharInPos > -1) {
          throw new IOException("String contains at least one control character");
        }
        buffer.append(s.charAt(i));
      }
    }

    byte ab[] = null;

    if (m_Encoding != null) {
      try {
        ab = buffer.toString().getBytes(m_Encoding);
      }
      catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }
    else {
      ab = buffer.toString().getBytes();
    }

    putInt(ab.length + 1); // compensate NULL term
    put(ab);
    put(0); // NULL term
  }

  /**
   * Sends already-encoded bytes with no filtering or conversion; null is sent as length -1, as in
   * the String overload.
   */
  public final void putString(byte[] ab) {
    if (ab == null) {
      putInt( -1);
      return;
    }
    putInt(ab.length);
    put(ab);
  }

  /**
   * Null is sent as length 0, which getByteArray reads back as null.
   */
  public final void putByteArray(byte ab[]) {
    if (ab == null) {
      putInt(0); // extent
    }
    else {
      putInt(ab.length);
      put(ab);
    }
  }

  /**
   * The prefix is iExtent while all of ab is written, so the two need not match. Null still sends
   * 0.
   */
  public final void putByteArray(byte ab[], int iExtent) {
    if (ab == null) {
      putInt(0); // extent
    }
    else {
      putInt(iExtent);
      put(ab);
    }
  }

  /**
   * A missing or null handle is sent as four zero bytes. Otherwise the bytes from getValue are
   * written as they are.
   */
  public final void putHandle(Handle h) {
    if (h == null || h.isNull()) {
      putByte( (byte) 0);
      putByte( (byte) 0);
      putByte( (byte) 0);
      putByte( (byte) 0);
    }
    else {
      put(h.getValue());
    }
  }

  public final void putSQLDate(java.sql.Date l) {
    putLong(l.getTime());
  }

  public final void putSQLTime(java.sql.Time l) {
    putLong(l.getTime());
  }

  /**
   * Writes milliseconds and then nanoseconds, the layout getSQLTimestamp reads.
   */
  public final void putSQLTimestamp(java.sql.Timestamp l) {
    putLong(l.getTime());
    putInt(l.getNanos());
  }

  /**
   * Describes how each result column is bound with a type short, a buffer length int and a flag
   * short. FLOAT is bound as DOUBLE, and date, time, timestamp, numeric and character types are
   * bound as CHAR with room for a terminator. An unlisted type throws IOException after the
   * earlier columns have already been written.
   */
  public final void putBindingInfo(ColumnInfoSet colInfoSet) throws IOException {

    // The column count is written twice, once as a short and once as an int.
    putShort(colInfoSet.m_aColumnInfo.length); // rowset size
    putInt(colInfoSet.m_aColumnInfo.length); // number of columns bound

    for (int i = 0; i < colInfoSet.m_aColumnInfo.length; i++) {

      // Bind string for character, date, time, timestamp, numeric and decimal

      switch (colInfoSet.m_aColumnInfo[i].sSQLType) {
        case Types.BIT: {
          putShort(Types.BIT);
          putInt(1);
          putShort(0); // null ind
          break;
        }
        case Types.TINYINT: {
          putShort(Types.TINYINT);
          putInt(1);
          putShort(0); // null ind
          break;
        }
        case Types.SMALLINT: {
          putShort(Types.SMALLINT);
          putInt(1);
          putShort(0); // null ind
          break;
        }

        case Types.REAL: {
          putShort(Types.REAL);
          putInt(4);
          putShort(0); // null ind
          break;
        }
        case Types.FLOAT: {
          putShort(Types.DOUBLE);
          putInt(8);
          putShort(0); // null ind
          break;
        }
        case Types.DOUBLE: {
          putShort(Types.DOUBLE);
          putInt(8);
          putShort(0); // null ind
          break;
        }
        case Types.INTEGER: {
          putShort(Types.INTEGER);
          putInt(4);
          putShort(0); // null ind
          break;
        }
        case 9: { // SQL_DATE
          putShort(Types.CHAR);
          putInt(colInfoSet.m_aColumnInfo[i].iDispSize +
                 1/*compensate for terminating null*/);
          putShort(0); // null ind
          break;
        }
        case 10: { // SQL_TIME
          putShort(Types.CHAR);
          putInt(colInfoSet.m_aColumnInfo[i].iDispSize +
                 1/*compensate for terminating null*/);
          putShort(0); // null ind
          break;
        }
        case 11: { // SQL_TIMESTAMP
          putShort(Types.CHAR);
          putInt(colInfoSet.m_aColumnInfo[i].iDispSize +
                 1/*compensate for terminating null*/);
          putShort(0); // null ind
          break;
        }
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.CHAR:
        case Types.VARCHAR: {
          // For example, a DECIMAL column with display size 20 is bound as CHAR with length 21.
          putShort(Types.CHAR);
          putInt(colInfoSet.m_aColumnInfo[i].iDispSize +
                 1/*compensate for terminating null*/);
          putShort(0); // null ind
          break;
        }
        case Types.LONGVARCHAR: {
          // Long types keep their own type code, and length 0 with flag 1 replaces the usual
          // length and zero indicator.
          putShort(colInfoSet.m_aColumnInfo[i].sSQLType);
          // flag, will be sending AT EXECUTE
          putInt(0);
          putShort(1);
          break;
        }
        case Types.BINARY: {
          putShort(Types.BINARY);
          putInt(colInfoSet.m_aColumnInfo[i].iLength);
          putShort(0); // null ind
          break;
        }
        case Types.VARBINARY: {
          // VARBINARY is bound as BINARY, using the column's iLength rather than its display size.
          putShort(Types.BINARY);
          putInt(colInfoSet.m_aColumnInfo[i].iLength);
          putShort(0); // null ind
          break;
        }
        case Types.LONGVARBINARY: {
          putShort(colInfoSet.m_aColumnInfo[i].sSQLType);
          // flag, will be sending AT EXECUTE
          putInt(0);
          putShort(1); // sending AT EXECUTE
          break;
        }
        default: {
          throw new IOException("Unknown data type while getting row");
        }

      }
    }
    return;
  }

  /**
   * With no parameters, both sections are written as short 0 and int -1. Otherwise I/O type 2
   * counts toward both totals, type 1 toward input only and every other type toward output, and
   * the input section is written before the output section.
   */
  public final void putParameterSet(ParameterSet ps) throws IOException {
    int iInputParamCount = 0;
    int iOutputParamCount = 0;
    if (ps == null || ps.m_aaObjects == null) {

      // no input and no output parameters

      putShort( (short) 0);
      putInt(-1);
      putShort( (short) 0);
      putInt(-1);
      return;
    }
    // The parameter count is the length of the first row of m_aaObjects.
    for (int i = 0; i < ps.m_aaObjects[0].length; i++) {
      if (ps.m_aiSQLParameterType[i] == 2) { // input/output
        iInputParamCount++;
        iOutputParamCount++;
        continue;
      }
      if (ps.m_aiSQLParameterType[i] == 1) { // input
        iInputParamCount++;
        continue;
      }
      iOutputParamCount++;
    }
    putInputParameters(ps, iInputParamCount);
    putOutputParameters(ps, iOutputParamCount);
  }

  /**
   * Writes the count as a short and an int. Then, for each parameter whose I/O type is not 4, it
   * writes the 1-based number, I/O type and SQL type, followed by buffer length, a scale-or-zero
   * short, total length, a value-type short, target length and the data.
   */
  public final void putInputParameters(ParameterSet ps, int iInputParamCount) throws IOException {
    byte ab[] = null;

    putShort( (short) iInputParamCount); // I/O types count
    putInt(iInputParamCount); // params count

    for (int i = 0; i < ps.m_aaObjects[0].length; i++) {
      if (ps.m_aiSQLParameterType[i] == 4) {
        continue;
      }

      putShort( (short) (i + 1)); // parameter number
      putShort( (short) ps.m_aiSQLParameterType[i]); // parameter I/O type
      putShort( (short) ps.getDataType(i + 1)); // data type

      // A null value of any type sends lengths 0, value type 1 and target -1, with no data bytes.
      if (ps.m_aaObjects[0][i] == null) { // SQL NULL, whatever the data type
        putInt(0); // data buffer length
        putShort(0);
        putInt(0); // total data buffer length
        putShort(1);
        putInt( -1); // data targetLength: SQL_NULL_DATA
        continue;
      }

      switch (ps.getDataType(i + 1)) {
        case Types.BIT: {
          putInt(1); // data buffer length
          putShort(0);
          putInt(1); // total data buffer length
          putShort( -7);
          putInt(1); // data targetLength
          // The value must be a Boolean here. In every case the cast throws ClassCastException
          // when the object's class does not match the declared data type.
          putBoolean( ( (Boolean) (ps.m_aaObjects[0][i])).booleanValue()); // data
          break;
        }
        case Types.TINYINT: {
          putInt(1); // data buffer length
          putShort(0);
          putInt(1); // total data buffer length
          putShort( -6);
          putInt(1); // data targetLength
          putByte( ( (Byte) (ps.m_aaObjects[0][i])).byteValue()); // data
          break;
        }
        case Types.BIGINT:
        case Types.CHAR:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case 9:  // SQL_DATE
        case 10: // SQL_TIME
        case 11: // SQL_TIMESTAMP
        case Types.VARCHAR: {
          // The length is the encoded byte count. For example, "abc" in a one-byte charset sends
          // 3, 0, 4, 1, 3, and then putNullTermString writes 4, the three bytes and a zero byte.
          int iDataLength = 0;
          String szData;
          if (ps.m_aaObjects[0][i] != null) {
            szData = ps.m_aaObjects[0][i].toString();

            if (m_Encoding != null) {
              try {
                ab = szData.getBytes(m_Encoding);
              }
              catch (Exception ex) {
                throw new IOException(ex.getMessage());
              }
            }
            else {
              ab = szData.getBytes();
            }

            iDataLength = ab.length;
          }
          else {
            szData = "";
            iDataLength = 0;
          }
          putInt(iDataLength); // data buffer length
          putShort(0);
          putInt(iDataLength + 1/*compensate for terminating null*/); // total data buffer length
          putShort(1);
          putInt(iDataLength); // data targetLength
          // An empty value sends only the length fields, with no string after them.
          if (iDataLength > 0) {
            putNullTermString(szData); // data, add 1 for NULL term
          }
          break;
        }
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR: {
          // For long types the value is an Integer holding a length, not the data. That length is
          // also passed through SQL_LEN_DATA_AT_EXEC for the target field, and no data bytes
          // follow.
          putInt( ( (Integer) (ps.m_aaObjects[0][i])).intValue()); // data buffer length
          putShort(0);
          putInt(0); // total data buffer length
          if (ps.getDataType(i + 1) == Types.LONGVARCHAR) {
            putShort(1);
          }
          else { // SQL_LONGVARBINARY
            putShort(-2);
          }
          putInt( SQLDefines.SQL_LEN_DATA_AT_EXEC( ( (Integer) (ps.m_aaObjects[0][i])).intValue()));
          putInt( -1); // sending at execute
          break;
        }
        case Types.VARBINARY:
        case Types.BINARY: {
          // The byte length is written three times here, and putByteArray writes it a fourth time
          // before the bytes.
          putInt( ( (byte[]) (ps.m_aaObjects[0][i])).length); // data buffer length
          putShort(0);
          putInt( ( (byte[]) (ps.m_aaObjects[0][i])).length); // total data buffer length
          putShort( -2);
          putInt( ( (byte[]) (ps.m_aaObjects[0][i])).length); // data targetLength
          putByteArray( (byte[]) (ps.m_aaObjects[0][i])); // data
          break;
        }
        case Types.INTEGER: {
          putInt(4); // data buffer length
          putShort(0);
          putInt(4); // total data buffer length
          putShort(4);
          putInt(4); // data targetLength
          putInt( ( (Integer) (ps.m_aaObjects[0][i])).intValue()); // data
          break;
        }
        case Types.SMALLINT: {
          putInt(2); // data buffer length
          putShort(0);
          putInt(2); // total data buffer length
          putShort(5);
          putInt(2); // data targetLength
          putShort( ( (Short) (ps.m_aaObjects[0][i])).shortValue()); // data
          break;
        }
        case Types.FLOAT:
        case Types.DOUBLE: {
          putInt(8); // data buffer length
          // Only the floating types send the stored scale; the other types send 0 in this field.
          putShort(ps.m_aiScales[i]); // scale
          putInt(8); // total data buffer length
          putShort(8);
          putInt(8); // data targetLength
          putDouble( ( (Double) (ps.m_aaObjects[0][i])).doubleValue()); // data
          break;
        }
        case Types.REAL: {
          putInt(4); // data buffer length
          putShort(ps.m_aiScales[i]); // scale
          putInt(4); // total data buffer length
          putShort(7);
          putInt(4); // data targetLength
          putFloat( ( (Float) (ps.m_aaObjects[0][i])).floatValue()); // data
          break;
        }

        default: {
          throw new IOException("Unknown data type while writing input parameters");
        }
      }

    }
    return;
  }

  /**
   * Writes the count, then for each parameter whose I/O type is not 1 the same number, I/O type
   * and data type shorts as the input section. These are followed by placeholder lengths, with
   * zeroed data only for the fixed-size types.
   */
  public final void putOutputParameters(ParameterSet ps, int iOutputParamCount) {
    putShort( (short) iOutputParamCount); // output parameter I/O count
    putInt(iOutputParamCount); // output parameter count

    for (int i = 0; i < ps.m_aaObjects[0].length; i++) {
      if (ps.m_aiSQLParameterType[i] == 1) {
        continue;
      }

      putShort( (short) (i + 1)); // parameter number
      putShort( (short) ps.m_aiSQLParameterType[i]); // parameter I/O type
      putShort( (short) ps.getDataType(i + 1)); // data type

      switch (ps.getDataType(i + 1)) {
        // BIT, TINYINT and SMALLINT are all described as one byte with value type -7 and a zero
        // data byte.
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT: {
          putInt(1); // data buffer length
          putShort(0);
          putInt(1); // total data buffer length
          putShort( -7);
          putInt(1); // data targetLength
          putByte( (byte) 0); // data
          break;
        }
        case Types.BIGINT:
        case Types.CHAR:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case 9:  // SQL_DATE
        case 10: // SQL_TIME
        case 11: // SQL_TIMESTAMP
        case Types.VARCHAR: {
          // Sized from getDataLength, with target -1 and no data bytes.
          putInt(ps.getDataLength(i + 1)); // data buffer length
          putShort(0);
          putInt(ps.getDataLength(i + 1)); // total data buffer length
          putShort(1);
          putInt( -1); // data targetLength
          break;
        }
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR: {
          // Long types reserve a fixed 4096-byte buffer and send no data.
          putInt(4096); // data buffer length
          putShort(0);
          putInt(0); // total data buffer length
          if (ps.getDataType(i + 1) == Types.LONGVARCHAR) {
            putShort(1);
          }
          else { // SQL_LONGVARBINARY
            putShort( -2);
          }
          putInt( -1); // data targetLength
          break;
        }
        case Types.VARBINARY:
        case Types.BINARY: {
          putInt(ps.getDataLength(i + 1)); // data buffer length
          putShort(0);
          putInt(ps.getDataLength(i + 1)); // total data buffer length
          putShort( -2);
          putInt( -1); // data targetLength
          break;
        }
        case Types.INTEGER: {
          putInt(4); // data buffer length
          putShort(0);
          putInt(4); // total data buffer length
          putShort(4);
          putInt(4); // data targetLength
          putInt(0); // data
          break;
        }
        case Types.FLOAT:
        case Types.DOUBLE: {
          putInt(8); // data buffer length
          putShort(0);
          putInt(8); // total data buffer length
          putShort(8);
          putInt(8); // data targetLength
          putDouble(0.0); // data
          break;
        }
        case Types.REAL: {
          putInt(4); // data buffer length
          putShort(0);
          putInt(4); // total data buffer length
          putShort(7);
          putInt(4); // data targetLength
          putFloat(0.0F); // data
          break;
        }
        // An unlisted type writes only target -1 after the three header shorts, without the other
        // length fields.
        default: {
          putInt( -1); // data targetLength
        }
      }
    }
    return;
  }

}
