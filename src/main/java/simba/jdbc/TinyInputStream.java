/*
 * Thin InputStream wrapper forwarding single-byte and whole-array reads; read(byte[], int, int)
 * stays InputStream's default, which loops over read().
 */
package simba.jdbc;

import java.io.IOException;
import java.io.InputStream;

public final class TinyInputStream extends InputStream
{
     public InputStream m_in;
     public TinyInputStream(InputStream localIn) {
          m_in = localIn;
     }// constructor
      
     public final int read() throws IOException {
          return m_in.read();
     }

     public final int read(byte[] pByte) throws IOException {
          return m_in.read(pByte, 0, pByte.length);
     }
}
