/*
 * Bundles contract-level settings as five on/off switches and three int settings whose codes are
 * not interpreted here. Each field is written by its setter and returned as is, with no validation
 * or derived values. An instance exists only with an id handed to PersistentObject.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

/** The contract settings a contract product takes over from its contract. */
public class DTOContractForContractProduct extends PersistentObject
{
	/**
	 * Boolean switches default to false, so an instance that was never filled reads as all
	 * switches off.
	 */
	private boolean allowAutomaticSales;
	/**
	 * An int here but a boolean in DTOCustomerContractCompliancy, so copying it between the two
	 * needs an explicit mapping.
	 */
	private int chargeLossForPoolItems;
	/**
	 * An int, like the field of the same name in DTOCustomerContractCompliancy, so that value can
	 * be copied across directly.
	 */
	private int chargeLossForUniquePoolDays;
	/**
	 * An int code, not a flag; any int is accepted and it reads 0 before setCustomerRelated runs.
	 */
	private int customerRelated;
	private boolean internetOrdering;
	private boolean merchandiseBuyoutCharge;
	private boolean soilCount;
	private boolean splitInvoicesPerActivity;

	public DTOContractForContractProduct(long id)
	{
		super(id);
	}

	public boolean isAllowAutomaticSales()
	{
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales)
	{
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public int getChargeLossForPoolItems()
	{
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems)
	{
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays()
	{
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays)
	{
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public int getCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isInternetOrdering()
	{
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering)
	{
		this.internetOrdering = internetOrdering;
	}

	public boolean isMerchandiseBuyoutCharge()
	{
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge)
	{
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public boolean isSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(boolean soilCount)
	{
		this.soilCount = soilCount;
	}

	public boolean isSplitInvoicesPerActivity()
	{
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity)
	{
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}
}
