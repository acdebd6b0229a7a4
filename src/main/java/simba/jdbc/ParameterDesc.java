package simba.jdbc;

/**
 * The description of one statement parameter, as the server describes it at prepare.
 */
public class ParameterDesc {
    protected short sSQLType;
    /**
     * The precision that getDataLength turns into an output buffer length.
     */
    protected int iColDef;
    protected short sScale;
    protected short sNullable;
}
