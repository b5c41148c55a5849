/*
 * Bundles the seven lists that fill the contract screen's combo boxes into one serializable
 * object, so a single transfer carries all of them. Each list is set and read whole. The setters
 * keep the list they are given and the getters hand back that same list, so a change made through
 * either side shows on the other. Any list left unset reads as null.
 */
package obvatia.dto.contract;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.PriceIndex;
import java.io.Serializable;

/** The fixed lists that fill the combo boxes of the contract screen. */
public class DTOFixedInfoForContractScreen implements Serializable
{
	/**
	 * Serializing this object also serializes every element of each list, so each element type
	 * must itself be serializable.
	 */
	private static final long serialVersionUID = 1L;

	private ArrayList<UserGroup> contractUserGroups;
	private ArrayList<ContractType> contractTypes;
	private ArrayList<Country> countries;
	/**
	 * Gain and lost reasons share one element type and are kept apart only by which list holds
	 * them.
	 */
	private ArrayList<GainLostReason> gainReasons;
	private ArrayList<GainLostReason> lostReasons;
	private ArrayList<Competitor> competitors;
	private ArrayList<PriceIndex> priceIndexes;

	public DTOFixedInfoForContractScreen()
	{
	}

	public ArrayList<UserGroup> getContractUserGroups()
	{
		return contractUserGroups;
	}

	public void setContractUserGroups(ArrayList<UserGroup> contractUserGroups)
	{
		this.contractUserGroups = contractUserGroups;
	}

	public ArrayList<ContractType> getContractTypes()
	{
		return contractTypes;
	}

	public void setContractTypes(ArrayList<ContractType> contractTypes)
	{
		this.contractTypes = contractTypes;
	}

	public ArrayList<Country> getCountries()
	{
		return countries;
	}

	public void setCountries(ArrayList<Country> countries)
	{
		this.countries = countries;
	}

	public ArrayList<GainLostReason> getGainReasons()
	{
		return gainReasons;
	}

	public void setGainReasons(ArrayList<GainLostReason> gainReasons)
	{
		this.gainReasons = gainReasons;
	}

	public ArrayList<GainLostReason> getLostReasons()
	{
		return lostReasons;
	}

	public void setLostReasons(ArrayList<GainLostReason> lostReasons)
	{
		this.lostReasons = lostReasons;
	}

	public ArrayList<Competitor> getCompetitors()
	{
		return competitors;
	}

	public void setCompetitors(ArrayList<Competitor> competitors)
	{
		this.competitors = competitors;
	}

	public ArrayList<PriceIndex> getPriceIndexes()
	{
		return priceIndexes;
	}

	public void setPriceIndexes(ArrayList<PriceIndex> priceIndexes)
	{
		this.priceIndexes = priceIndexes;
	}
}
