/*
 * Plain holder of one column's attributes in public mutable fields; the no-argument constructor
 * leaves numbers zero and strings null.
 */
package simba.jdbc;

public class ColumnInfo
{
    public int iDispSize;
    public int iLength;
    public int iAttributes;
    public short sSQLType;
    public int iPrecision;
    public short sNullable;
    public short sScale;
    public String szColumnLabel;
    public String szColumnName;
    public String szOwnerName;
    public String szQualifierName;
    public String szTableName;

    public ColumnInfo()
    {
    }

    /**
     * Argument order differs from field order: scale follows precision, and the table name comes
     * before the owner and qualifier names.
     */
    public ColumnInfo(int iDispSize, int iLength, int iAttributes, short sSQLType, int iPrecision, int iScale, short sNullable, String szColumnLabel, String szColumnName, String szTableName, String szOwnerName, String szQualifierName)
    {
        this.iDispSize = iDispSize;
        this.iLength = iLength;
        this.iAttributes = iAttributes;
        this.iPrecision = iPrecision;
        this.sNullable = sNullable;
        // Scale arrives as an int and is narrowed by the cast, so values outside the short range
        // wrap; for example, 40000 becomes -25536.
        this.sScale = (short)iScale;
        this.sSQLType = sSQLType;
        this.szColumnLabel = szColumnLabel;
        this.szColumnName = szColumnName;
        this.szOwnerName = szOwnerName;
        this.szQualifierName = szQualifierName;
        this.szTableName = szTableName;
    }
}
