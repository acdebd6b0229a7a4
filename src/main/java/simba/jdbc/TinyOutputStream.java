/*
 * Thin OutputStream wrapper forwarding single bytes, and adding a write(buffer, length) form that
 * always writes from offset 0.
 */
package simba.jdbc;

import java.io.IOException;
import java.io.OutputStream;

public final class TinyOutputStream extends OutputStream
{
     public OutputStream m_out;
     public TinyOutputStream(OutputStream localOut) {
          m_out = localOut;
     }

      
     public final void write(int i) throws IOException
     {
          m_out.write(i);
     }

     public final void write(byte[] pByte, int iLen) throws IOException {
          m_out.write(pByte, 0, iLen);
     }
}
