/*
 * Serializable row describing one wearer employment in a search list: the employment, its
 * language, the wearer id, whether changes are allowed and a count of work orders per wearer.
 * fillFromWearerEmployment sets the employment, language and id together, while the flag and the
 * count each have their own setter and are left unchanged by it.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Language;
import java.io.Serializable;

public class ExtendedWearerSearch implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long wearerID;

	private boolean changeAllowed;
	private long noOfWorkOrdersPerWearer;
	private WearerEmployment wearerEmployment;
	private Language language;

	public void setChangeAllowed(boolean changeAllowed)
	{
		this.changeAllowed = changeAllowed;
	}

	public void setNoOfWorkOrdersPerWearer(long noOfWorkOrdersPerWearer)
	{
		this.noOfWorkOrdersPerWearer = noOfWorkOrdersPerWearer;
	}

	public boolean isChangeAllowed()
	{
		return changeAllowed;
	}

	public long getNoOfWorkOrdersPerWearer()
	{
		return noOfWorkOrdersPerWearer;
	}

	public long getWearerID()
	{
		return wearerID;
	}

	public void setWearerID(long wearerID)
	{
		this.wearerID = wearerID;
	}

	/** Takes the row over from the wearer employment: the employment and its wearer. */
	public void fillFromWearerEmployment(WearerEmployment wearerEmployment, Language language)
	{
		this.wearerEmployment = wearerEmployment;
		this.language = language;
		// An employment without a wearer gives the id -1, while a null employment itself throws a
		// NullPointerException at this line.
		this.wearerID = wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getID() : -1;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	/** The language the row is shown in. */
	public Language getLanguage()
	{
		return language;
	}


}
