/*
 * Holds an array of TypeInfo records, null until package code assigns it.
 */
package simba.jdbc;

public class TypeInfoSet {
       protected TypeInfo[] m_aTypes = null;

}
