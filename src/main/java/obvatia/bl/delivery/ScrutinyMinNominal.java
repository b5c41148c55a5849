/*
 * Holds a business unit id and two ints, delPerWeek and minNominal, through plain accessors. It
 * declares no constructor, so only the implicit no-argument one exists.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ScrutinyMinNominal extends PersistentObject
{
	private long buID;
	private int delPerWeek;
	private int minNominal;

	public long getBUID()
	{
		return buID;
	}

	public void setBUID(long buID)
	{
		this.buID = buID;
	}

	public int getDelPerWeek()
	{
		return delPerWeek;
	}

	public void setDelPerWeek(int delPerWeek)
	{
		this.delPerWeek = delPerWeek;
	}

	public int getMinNominal()
	{
		return minNominal;
	}

	public void setMinNominal(int minNominal)
	{
		this.minNominal = minNominal;
	}
}
