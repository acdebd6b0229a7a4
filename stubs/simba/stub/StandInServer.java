// Stand-in for the DBIntegrator server: it speaks the wire protocol of the driver in
// src/main/java/simba/jdbc (see its RPCInterface) and hands each call to an in-memory H2 database.
// This file holds the socket, the framing and the request/reply byte layout.
package simba.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    // Message types (the same numbers as in RPCInterface)
    static final int SQL_CONNECT = 1;
    static final int SQL_DISCONNECT = 2;
    static final int SQL_ALLOC_STMT = 3;
    static final int SQL_FREE_STMT = 4;
    static final int SQL_EXEC_DIRECT = 5;
    static final int SQL_EXEC_DIR_FETCH = 6;
    static final int SQL_FETCH = 7;
    static final int SQL_ARRAY_FETCH = 8;
    static final int SQL_GET_LONG_DATA = 9;
    static final int SQL_SET_STMT_OPTION = 10;
    static final int SQL_SET_CURSOR_NAME = 11;
    static final int SQL_CANCEL = 12;
    static final int SQL_SET_CONNECT_OPTION = 13;
    static final int SQL_SET_CONNECT_OPTION_STR = 14;
    static final int SQL_TRANSACT = 15;
    static final int SQL_GET_WARNINGS = 16;
    static final int SQL_CLEAR_WARNINGS = 17;
    static final int SQL_PREPARE = 18;
    static final int SQL_EXECUTE = 19;
    static final int SQL_PUT_DATA = 20;
    static final int SQL_CATALOG = 21;

    // Return codes
    static final int SQL_SUCCESS = 0;
    static final int SQL_SUCCESS_WITH_INFO = 1;
    static final int SQL_NO_DATA = 100;
    static final int SQL_ERROR = -1;
    static final int SQL_INVALID_HANDLE = -2;

    static final int MAGIC = 666000666;
    static final int BASE_HDR_LEN = 16;
    static final int REPLY_HDR_LEN = 14;
    static final int DEFAULT_PORT = 1583;

    private final ServerSocket m_serverSocket;
    private final Set<Socket> m_sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, Connection> m_databases = new HashMap<String, Connection>();
    private final AtomicInteger m_handles = new AtomicInteger(0);
    private volatile boolean m_fClosed = false;

    private StandInServer(ServerSocket serverSocket) {
        m_serverSocket = serverSocket;
    }

    /** Starts a stand-in on the loopback port iPort (0 = a free port); it accepts on a background thread. */
    public static StandInServer start(int iPort) throws IOException {
        ServerSocket serverSocket = bind(iPort);
        final StandInServer server = new StandInServer(serverSocket);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                server.acceptLoop();
            }
        }, "StandInServer-accept-" + serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    // A free port is looked for below 32768 first: the driver's DataSource keeps the port in a short.
    private static ServerSocket bind(int iPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (iPort == 0) {
            Random random = new Random();
            for (int i = 0; i < 50; i++) {
                try {
                    return new ServerSocket(20000 + random.nextInt(12768), 50, loopback);
                }
                catch (IOException e) {
                    // taken: try another
                }
            }
        }
        return new ServerSocket(iPort, 50, loopback);
    }

    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    /** Stops accepting, closes the client sockets and shuts down the H2 databases this stand-in opened. */
    public void close() {
        m_fClosed = true;
        try {
            m_serverSocket.close();
        }
        catch (IOException e) {}
        Socket[] aSockets;
        synchronized (m_sockets) {
            aSockets = m_sockets.toArray(new Socket[0]);
        }
        for (Socket s : aSockets) {
            try {
                s.close();
            }
            catch (IOException e) {}
        }
        synchronized (m_databases) {
            for (Connection conn : m_databases.values()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("SHUTDOWN");
                }
                catch (SQLException e) {}
                try {
                    conn.close();
                }
                catch (SQLException e) {}
            }
            m_databases.clear();
        }
    }

    public static void main(String[] args) {
        int iPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        try {
            StandInServer server = start(iPort);
            System.out.println("DBIntegrator stand-in (H2) listening on 127.0.0.1:" + server.getPort());
            while (true) {
                Thread.sleep(Long.MAX_VALUE);
            }
        }
        catch (Exception e) {
            System.err.println("StandInServer: " + e);
            System.exit(1);
        }
    }

    // A new non-zero handle value, unique within this stand-in.
    int newHandle() {
        return m_handles.incrementAndGet();
    }

    /**
     * Opens an H2 connection to the in-memory database of the DSN. The first successful
     * connection to a DSN also opens a second one that the stand-in keeps to shut the database down.
     */
    Connection openDatabase(String szDSN, String szUser, String szPwd) throws SQLException {
        if (szDSN == null || szDSN.length() == 0 || szDSN.indexOf(';') >= 0) {
            throw new SQLException("Invalid ServerDSN: " + szDSN, "08001", 0);
        }
        String szUrl = "jdbc:h2:mem:" + szDSN + ";DB_CLOSE_DELAY=-1";
        synchronized (m_databases) {
            if (m_fClosed) {
                throw new SQLException("The stand-in server is closed", "08001", 0);
            }
            Connection conn = DriverManager.getConnection(szUrl, szUser, szPwd);
            if (!m_databases.containsKey(szDSN)) {
                m_databases.put(szDSN, DriverManager.getConnection(szUrl, szUser, szPwd));
            }
            return conn;
        }
    }

    private void acceptLoop() {
        while (!m_fClosed) {
            final Socket socket;
            try {
                socket = m_serverSocket.accept();
            }
            catch (IOException e) {
                if (m_fClosed) {
                    return;
                }
                continue;
            }
            m_sockets.add(socket);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }, "StandInServer-client-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    // Serves one client connection: handshake, then request/reply pairs until the socket closes.
    private void serve(Socket socket) {
        StandInSession session = new StandInSession(this);
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] abHeader = new byte[BASE_HDR_LEN];
            in.readFully(abHeader);
            out.write(abHeader);   // the handshake: echo the bare base header
            out.flush();
            while (!m_fClosed) {
                try {
                    in.readFully(abHeader);
                }
                catch (IOException e) {
                    break;   // the client went away
                }
                if (Request.getInt(abHeader, 0) != MAGIC) {
                    break;
                }
                int n = Request.getInt(abHeader, 12);
                if (n < 0) {
                    break;
                }
                byte[] abBody = new byte[n];
                in.readFully(abBody);
                Reply reply = session.handle(new Request(abBody));
                out.write(reply.toPacket(session.getBufferSize()));
                out.flush();
            }
        }
        catch (IOException e) {
            // connection lost
        }
        finally {
            session.close();
            m_sockets.remove(socket);
            try {
                socket.close();
            }
            catch (IOException e) {}
        }
    }

    /** Reads the arguments of one request body (big-endian, as PackBuffer writes them). */
    static final class Request {
        private final byte[] m_ab;
        private int m_iPos;
        final int m_iType;

        Request(byte[] ab) {
            m_ab = ab;
            // int n, int type, short version, short checksum, short flags, then the arguments
            m_iType = ab.length >= 14 ? getInt(ab, 4) : -1;
            m_iPos = 14;
        }

        static int getInt(byte[] ab, int iPos) {
            return ((ab[iPos] & 0xff) << 24) | ((ab[iPos + 1] & 0xff) << 16) |
                   ((ab[iPos + 2] & 0xff) << 8) | (ab[iPos + 3] & 0xff);
        }

        private void need(int n) throws IOException {
            if (n < 0 || m_iPos + n > m_ab.length) {
                throw new IOException("Malformed request: it ends too early");
            }
        }

        byte getByte() throws IOException {
            need(1);
            return m_ab[m_iPos++];
        }

        short getShort() throws IOException {
            need(2);
            short s = (short) (((m_ab[m_iPos] & 0xff) << 8) | (m_ab[m_iPos + 1] & 0xff));
            m_iPos += 2;
            return s;
        }

        int getInt() throws IOException {
            need(4);
            int i = getInt(m_ab, m_iPos);
            m_iPos += 4;
            return i;
        }

        long getLong() throws IOException {
            long lHigh = getInt() & 0xffffffffL;
            return (lHigh << 32) | (getInt() & 0xffffffffL);
        }

        float getFloat() throws IOException {
            return Float.intBitsToFloat(getInt());
        }

        double getDouble() throws IOException {
            return Double.longBitsToDouble(getLong());
        }

        // A handle: 4 raw bytes read as a big-endian int, 0 = the null handle.
        int getHandle() throws IOException {
            return getInt();
        }

        byte[] getBytes(int n) throws IOException {
            need(n);
            byte[] ab = new byte[n];
            System.arraycopy(m_ab, m_iPos, ab, 0, n);
            m_iPos += n;
            return ab;
        }

        // A string: int length (-1 = null), then its bytes in the client's encoding.
        String getString(Charset charset) throws IOException {
            int n = getInt();
            if (n < 0) {
                return null;
            }
            return new String(getBytes(n), charset);
        }
    }

    /** Builds one reply body: the 14-byte reply header, then the payload. */
    static final class Reply {
        private byte[] m_ab = new byte[256];
        private int m_iCount = REPLY_HDR_LEN;
        private int m_iRetCode = SQL_SUCCESS;
        private Charset m_charset;

        Reply(Charset charset) {
            m_charset = charset;
        }

        void setCharset(Charset charset) {
            m_charset = charset;
        }

        void setRetCode(int iRetCode) {
            m_iRetCode = iRetCode;
        }

        int getRetCode() {
            return m_iRetCode;
        }

        // The body length so far, reply header included.
        int size() {
            return m_iCount;
        }

        private void ensure(int n) {
            if (m_iCount + n > m_ab.length) {
                byte[] ab = new byte[Math.max(m_ab.length * 2, m_iCount + n)];
                System.arraycopy(m_ab, 0, ab, 0, m_iCount);
                m_ab = ab;
            }
        }

        void putByte(int b) {
            ensure(1);
            m_ab[m_iCount++] = (byte) b;
        }

        void putShort(int s) {
            ensure(2);
            m_ab[m_iCount++] = (byte) (s >>> 8);
            m_ab[m_iCount++] = (byte) s;
        }

        void putInt(int i) {
            ensure(4);
            m_ab[m_iCount++] = (byte) (i >>> 24);
            m_ab[m_iCount++] = (byte) (i >>> 16);
            m_ab[m_iCount++] = (byte) (i >>> 8);
            m_ab[m_iCount++] = (byte) i;
        }

        void putLong(long l) {
            putInt((int) (l >>> 32));
            putInt((int) l);
        }

        void putBytes(byte[] ab) {
            putBytes(ab, 0, ab.length);
        }

        void putBytes(byte[] ab, int iOff, int n) {
            ensure(n);
            System.arraycopy(ab, iOff, m_ab, m_iCount, n);
            m_iCount += n;
        }

        void putString(String sz) {
            if (sz == null) {
                putInt(-1);
                return;
            }
            byte[] ab = sz.getBytes(m_charset);
            putInt(ab.length);
            putBytes(ab);
        }

        // Overwrites the int at iPos (a count written before its items).
        void patchInt(int iPos, int i) {
            putInt(m_ab, iPos, i);
        }

        // Drops what was written after iPos.
        void truncate(int iPos) {
            m_iCount = iPos;
        }

        void putHandle(int h) {
            putInt(h);
        }

        // Replaces the payload with the error list that PackBuffer.getSQLException reads.
        void setError(int iRetCode, SQLException e) {
            m_iCount = REPLY_HDR_LEN;
            m_iRetCode = iRetCode;
            int iCount = 0;
            for (SQLException x = e; x != null && iCount < 8; x = x.getNextException()) {
                iCount++;
            }
            putInt(iCount);
            SQLException x = e;
            for (int i = 0; i < iCount; i++, x = x.getNextException()) {
                putString(x.getSQLState() == null ? "HY000" : x.getSQLState());
                putInt(x.getErrorCode());
                String szMsg = x.getMessage() == null ? x.toString() : x.getMessage();
                putString(szMsg.length() > 1000 ? szMsg.substring(0, 1000) : szMsg);
            }
            putShort(0);
        }

        // The whole packet: base header, reply header, payload. A body larger than
        // the client's buffer is replaced by an error (the client could not read it).
        byte[] toPacket(int iClientBuffer) {
            if (m_iCount > iClientBuffer) {
                setError(SQL_ERROR, new SQLException("Reply of " + m_iCount +
                         " bytes does not fit the client's buffer of " + iClientBuffer + " bytes", "HY000", 0));
            }
            int n = m_iCount;
            byte[] abPacket = new byte[BASE_HDR_LEN + n];
            putInt(abPacket, 0, MAGIC);
            putInt(abPacket, 4, BASE_HDR_LEN + n);
            // short version 0, short checksum 0
            putInt(abPacket, 12, n);
            System.arraycopy(m_ab, 0, abPacket, BASE_HDR_LEN, n);
            putInt(abPacket, BASE_HDR_LEN, n);
            putInt(abPacket, BASE_HDR_LEN + 4, m_iRetCode);
            // three shorts 0
            return abPacket;
        }

        private static void putInt(byte[] ab, int iPos, int i) {
            ab[iPos] = (byte) (i >>> 24);
            ab[iPos + 1] = (byte) (i >>> 16);
            ab[iPos + 2] = (byte) (i >>> 8);
            ab[iPos + 3] = (byte) i;
        }
    }
}
