/*
 * Groups per-type attributes as protected fields with no methods, so any values come from package
 * code that assigns them directly.
 */
package simba.jdbc;

public class TypeInfo {
       protected String szTypeName;
    protected short sDataType;
    protected int iPrecision;
    protected String szLiteralPrefix;
    protected String szLiteralSuffix;
    protected String szCreateParams;
    protected short sNullable;
    protected short sCaseSensitive;
    protected short sSearchable;
    protected short sUnsigned;
    protected short sMoney;
    protected short sAutoIncrement;
    protected String szLocalTypeName;
    protected short sMinScale;
    protected short sMaxScale;



}
