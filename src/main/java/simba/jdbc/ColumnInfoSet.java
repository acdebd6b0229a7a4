/*
 * Wraps an array of column descriptions that stays null until a caller assigns it.
 */
package simba.jdbc;

public class ColumnInfoSet
{

	public ColumnInfoSet()
	{
		m_aColumnInfo = null;
	}

	public ColumnInfo m_aColumnInfo[];
}
