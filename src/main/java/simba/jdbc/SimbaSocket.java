/*
 * Carries protocol bytes over a TCP connection. The constructor connects at once and wraps the
 * socket's streams, send and recv pass buffers straight through them, and close releases and nulls
 * the wrappers, so sending and receiving belong before close.
 */
package simba.jdbc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class SimbaSocket extends SimbaProtocol {
     public TinyInputStream m_inStream = null;
     public TinyOutputStream m_outStream = null;
     public Socket m_tcpSocket = null;

     public SimbaSocket(String szHost, int iPort) throws Exception {
          m_tcpSocket = new Socket(szHost,iPort);
          m_inStream = new TinyInputStream(m_tcpSocket.getInputStream());
          m_outStream = new TinyOutputStream(m_tcpSocket.getOutputStream());
     }
     
     protected final TinyInputStream getSimbaInputStream() throws IOException {
         return m_inStream;
     }
    
     protected final TinyOutputStream getSimbaOutputStream() throws IOException {
         return m_outStream;
     }

     protected final void finalize() throws IOException {
         close();
     }

     public final InetAddress getLocalAddress() {
         return m_tcpSocket.getLocalAddress();
     }

     /**
      * Only the two stream wrappers are closed and nulled; m_tcpSocket keeps its reference, so
      * getLocalAddress can still be called.
      */
     public final void close() throws IOException {
          if(m_inStream != null) {
              m_inStream.close();
          }
          m_inStream = null;
          if(m_outStream != null) {
              m_outStream.close();
          }
          m_outStream = null;
     }
     
     /**
      * Writes iLength bytes from offset 0 and reports iLength, since the write either completes or
      * throws.
      */
     public final int send(byte[] pByte,int iLength) throws IOException {
          m_outStream.write(pByte,iLength);
          return iLength;
     }
     
     /**
      * May return fewer than iLength bytes, or -1 at end of stream.
      */
     public final int recv(byte[] pByte, int iLength) throws IOException {
          return m_inStream.read(pByte, 0, iLength);
     }

     public final int getHeader() {
          return 0;
     }
}
