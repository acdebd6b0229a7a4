/*
 * Base type for protocol layers that send, receive, read a header length and close, with
 * m_NextProto holding another layer.
 */
package simba.jdbc;

public abstract class SimbaProtocol {

    SimbaProtocol m_NextProto = null;

    public abstract int recv(byte[] abBuffer, int iLength) throws java.io.IOException;
    public abstract int send(byte[] abSendBuf, int iLength) throws java.io.IOException;
    public abstract void close() throws java.io.IOException;
    public abstract int getHeader() throws java.io.IOException;

}
