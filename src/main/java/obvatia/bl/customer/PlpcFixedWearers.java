/*
 * A persistent IPOChild record that carries a fixed number of wearers and a one-character dbFlag,
 * both plain fields. The count starts at 0 and the flag at the null character.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PlpcFixedWearers extends PersistentObject implements IPOChild
{
	private int numberOfWearers;
	private char dbFlag;

	public PlpcFixedWearers()
	{
		super();
	}

	public PlpcFixedWearers(long id)
	{
		super(id);
	}

	public int getNumberOfWearers()
	{
		return numberOfWearers;
	}

	public void setNumberOfWearers(int numberOfWearers)
	{
		this.numberOfWearers = numberOfWearers;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
