/*
 * Owns the socket and pack buffer for a protocol chain. buildStack writes an initial packet, reads
 * the reply back into the same array and installs a SimbaBaseProto as the top layer. send, recv
 * and getHeader all forward to that layer, so buildStack must run before any of them. stdReq
 * performs one request and reply through the shared PackBuffer.
 */
package simba.jdbc;

import java.io.IOException;
import java.util.Properties;

public final class SimbaProtoStack extends SimbaProtocol {

    protected SimbaProtocol m_TopProto = null;
    public SimbaSocket m_simbaSocket = null;
    public PackBuffer m_packBuf = null;

    public SimbaProtoStack(String szHost, int iPort,Properties p) throws Exception {
        m_simbaSocket = new SimbaSocket(szHost,iPort);
        m_packBuf = new PackBuffer(p);
    }

    protected void finalize() throws IOException {
        this.close();
    }

    public void close() throws IOException {
        // When buildStack never ran, there is no top layer, so the socket is closed directly.
        if (m_TopProto != null)
            m_TopProto.close();
        else // the stack was never built: close the socket itself
            m_simbaSocket.close();
    }

    public final int send(byte[] abBuffer,int iSize) throws IOException {
        return m_TopProto.send(abBuffer,iSize);
    }

    public final int recv(byte[] abBuffer,int iSize) throws IOException {
        return m_TopProto.recv(abBuffer,iSize);
    }

    public final int getHeader() throws IOException {
        return m_TopProto.getHeader();
    }
    
    public final void stdReq() throws IOException {
        
        m_packBuf.setBufSize(m_packBuf.getBufSize());
        send(m_packBuf.m_aBuffer,m_packBuf.iBytesToSend());
        // The header gives the reply size, and the reply is read into the same buffer, overwriting
        // the request.
        int iSize = getHeader();
        recv(m_packBuf.m_aBuffer,iSize);
        m_packBuf.resetBuffer(iSize);
    }

    public final void buildStack(byte[] abPacket) throws Exception {
        m_simbaSocket.m_outStream.write(abPacket);
        // The reply overwrites abPacket in place.
        m_simbaSocket.m_inStream.read(abPacket);
        m_TopProto = new SimbaBaseProto(m_simbaSocket);
    }
}
