/*
 * Holds a stay number, a code and an untyped list of description objects.
 */
package obvatia.bl.garment;

import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

public class Stay extends PersistentObject
{
	private int stayNr;
	private ArrayList allDescriptions;
	private String code;

	public Stay()
	{
		super(-1);
	}

	public Stay(long id)
	{
		super(id);
	}

	public void setStayNr(int stayNr)
	{
		this.stayNr = stayNr;
	}

	public int getStayNr()
	{
		return stayNr;
	}

	public void setAllDescriptions(ArrayList allDescriptions)
	{
		this.allDescriptions = allDescriptions;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Creates the list on first use. A stay that never got a description therefore returns null
	 * from getAllDescriptions rather than an empty list.
	 */
	public void addDescription(DescriptionObject description)
	{
		if ( allDescriptions == null )
			allDescriptions = new ArrayList();
		allDescriptions.add(description);
	}

	public ArrayList getAllDescriptions()
	{
		return allDescriptions;
	}
}
