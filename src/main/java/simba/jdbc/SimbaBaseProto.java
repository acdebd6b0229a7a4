package simba.jdbc;

import java.io.IOException;

/**
 * The base protocol layer over the socket: it completes the 16-byte header
 * that PackBuffer.newBuffer lays out, sends whole packets and reads whole replies.
 */
public final class SimbaBaseProto extends SimbaProtocol {

    /**
     * Every reply header must start with this value, or getHeader rejects it.
     */
    private static final int _MAGIC = 666000666;
    private static final int _HDR_LEN = 16;

    private SimbaSocket m_simbaSocket = null;
    private byte[] m_abHeader = new byte[_HDR_LEN];

    public SimbaBaseProto(SimbaSocket simbaSocket) {
        m_simbaSocket = simbaSocket;
        m_NextProto = simbaSocket;
    }

    public void close() throws IOException {
        m_simbaSocket.close();
    }

    // Sends the header and the iSize bytes of the body that follow it.
    public int send(byte[] abBuffer, int iSize) throws IOException {
        // Big-endian, total length at offset 4 and body length at offset 12. A 100-byte body
        // writes 116 and 100.
        putInt(abBuffer, 4, iSize + _HDR_LEN);
        putInt(abBuffer, 12, iSize);
        // abBuffer must hold the header followed directly by the body.
        m_simbaSocket.send(abBuffer, iSize + _HDR_LEN);
        return iSize;
    }

    // Reads exactly iSize bytes; a socket read may return fewer.
    public int recv(byte[] abBuffer, int iSize) throws IOException {
        int iRead = 0;
        while (iRead < iSize) {
            // Loops because one read may return only part of the bytes; end of stream before iSize
            // bytes is an error.
            int n = m_simbaSocket.m_inStream.m_in.read(abBuffer, iRead, iSize - iRead);
            if (n < 0) {
                throw new IOException("Connection closed by the server");
            }
            iRead += n;
        }
        return iRead;
    }

    // Reads the header of the next reply and returns the size of its body.
    public int getHeader() throws IOException {
        recv(m_abHeader, _HDR_LEN);
        // The header buffer is reused, so it is overwritten by the next reply.
        if (getInt(m_abHeader, 0) != _MAGIC) {
            throw new IOException("Invalid reply header");
        }
        return getInt(m_abHeader, 12);
    }

    private static void putInt(byte[] ab, int iPos, int iValue) {
        ab[iPos] = (byte) (iValue >>> 24);
        ab[iPos + 1] = (byte) (iValue >>> 16);
        ab[iPos + 2] = (byte) (iValue >>> 8);
        ab[iPos + 3] = (byte) iValue;
    }

    private static int getInt(byte[] ab, int iPos) {
        // The first byte is left unmasked, so its sign becomes the sign of the result; this is the
        // inverse of putInt.
        return (ab[iPos] << 24) + ((ab[iPos + 1] & 0xff) << 16) + ((ab[iPos + 2] & 0xff) << 8) + (ab[iPos + 3] & 0xff);
    }
}
