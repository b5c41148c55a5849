package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class EmbroideryColor extends PersistentObject implements IPOChild
{
	private char dbFlag;

	public EmbroideryColor()
	{
		super(-1);
	}

	public EmbroideryColor(long id)
	{
		super(id);
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}
}
