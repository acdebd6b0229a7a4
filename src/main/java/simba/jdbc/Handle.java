/*
 * Holds a four-byte handle value, where four zero bytes mean no handle.
 */
package simba.jdbc;

public class Handle {

    public byte[] m_abValue = null;
    
    public Handle()
    {
        setNull();
    }
    
    public Handle(byte b1, byte b2, byte b3, byte b4)
    {
        set(b1,b2,b3,b4);
    }
    
    public void set(byte b1, byte b2, byte b3, byte b4)
    {
        m_abValue = new byte[4];
        m_abValue[0] = b1;
        m_abValue[1] = b2;
        m_abValue[2] = b3;
        m_abValue[3] = b4;
    }
    
    /**
     * Copies the bytes into a new array, so later changes to the source array do not reach this
     * handle.
     */
    public void set(Handle handle)
    {
        m_abValue = new byte[4];
        m_abValue[0] = handle.m_abValue[0];
        m_abValue[1] = handle.m_abValue[1];
        m_abValue[2] = handle.m_abValue[2];
        m_abValue[3] = handle.m_abValue[3];
    }
    
    public void setNull()
    {
        m_abValue = new byte[4];
        m_abValue[0] = 0;
        m_abValue[1] = 0;
        m_abValue[2] = 0;
        m_abValue[3] = 0;
    }
    
    /**
     * Returns the internal array itself, so writing to it changes this handle.
     */
    public byte[] getValue()
    {
        return m_abValue;
    }
        
    /**
     * True for the all-zero state that setNull and the no-argument constructor create.
     */
    public boolean isNull()
    {
        return 0 == m_abValue[0] && 0 == m_abValue[1] && 0 == m_abValue[2] && 0 == m_abValue[3];
    }
}
