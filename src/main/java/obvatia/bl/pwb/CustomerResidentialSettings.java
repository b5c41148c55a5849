/*
 * Holds a customer's residential settings: a sorting method, a sort group, and int and char fields
 * for repair, special-scan invoicing and a database flag. The object uses the customer id as its
 * own id and is marked as an IPOChild.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The residential (PWB) settings of a customer; its id is the customer id.
 */
public class CustomerResidentialSettings extends PersistentObject implements IPOChild
{
	private LTXSortingMethod ltxSortingMethod;
	private String sortGroup;
	/**
	 * An int rather than a boolean, so any value can be stored; it is 0 until set.
	 */
	private int allowRepair;
	private char dbFlag;

	public CustomerResidentialSettings()
	{
		super();
	}

	public CustomerResidentialSettings(long id)
	{
		super(id);
	}

	public LTXSortingMethod getLtxSortingMethod()
	{
		return ltxSortingMethod;
	}

	public void setLtxSortingMethod(LTXSortingMethod ltxSortingMethod)
	{
		this.ltxSortingMethod = ltxSortingMethod;
	}

	public String getSortGroup()
	{
		return sortGroup;
	}

	public void setSortGroup(String sortGroup)
	{
		this.sortGroup = sortGroup;
	}

	public int getAllowRepair()
	{
		return allowRepair;
	}

	public void setAllowRepair(int allowRepair)
	{
		this.allowRepair = allowRepair;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/**
	 * An int that defaults to 0, like allowRepair.
	 */
	private int invoiceSpecialScans;

	public int getInvoiceSpecialScans()
	{
		return invoiceSpecialScans;
	}

	public void setInvoiceSpecialScans(int invoiceSpecialScans)
	{
		this.invoiceSpecialScans = invoiceSpecialScans;
	}
}
