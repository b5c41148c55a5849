/*
 * Extends EmblemTemplate with contract-level data: the owning contract's id, a code and
 * description, a customer reference, several on/off options, a compliancy code, a preparation
 * charge price and three total amounts. All members here are plain getters and setters; the totals
 * are stored values, not sums worked out from lines, so they change only when their setters are
 * called. The id constructor hands the id on to EmblemTemplate's constructor.
 */
package obvatia.bl.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;

/** An emblem template of a contract (CONTRACTEMBTEMP) with its lines; customers linked to the contract get a copy of it. */
public class ContractEmbTemp extends EmblemTemplate
{
	/**
	 * Id only, without a Contract reference; 0 until set.
	 */
	private long contractID;
	private String code;
	private String description;
	/**
	 * Null until set; setting it does not change contractID or any other field.
	 */
	private Customer customer;
	private boolean printNameLabel;
	private boolean active;
	private boolean rentEmblem;
	private boolean embroidery;
	/**
	 * Int code stored as given; nothing here limits its range.
	 */
	private int compliancyRule;
	/**
	 * A stored flag, not computed here; it keeps its last set value whatever happens to customers
	 * elsewhere until setExistAvailableCustomers is called again.
	 */
	private boolean existAvailableCustomers;
	/**
	 * Typed as the IPOPrice interface, so any implementation can be stored; null until set.
	 */
	private IPOPrice prepChargePrice;
	/**
	 * Each total is a double, 0.0 on a new instance, and none is recalculated from the others.
	 */
	private double totalAmountEmblems;
	private double totalAmountCodeLabels;
	private double totalAmountNameLabels;

	public ContractEmbTemp()
	{
	}

	public ContractEmbTemp(long id)
	{
		super(id);
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public boolean isPrintNameLabel()
	{
		return printNameLabel;
	}

	public void setPrintNameLabel(boolean printNameLabel)
	{
		this.printNameLabel = printNameLabel;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isRentEmblem()
	{
		return rentEmblem;
	}

	public void setRentEmblem(boolean rentEmblem)
	{
		this.rentEmblem = rentEmblem;
	}

	public boolean isEmbroidery()
	{
		return embroidery;
	}

	public void setEmbroidery(boolean embroidery)
	{
		this.embroidery = embroidery;
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public boolean isExistAvailableCustomers()
	{
		return existAvailableCustomers;
	}

	public void setExistAvailableCustomers(boolean existAvailableCustomers)
	{
		this.existAvailableCustomers = existAvailableCustomers;
	}

	public IPOPrice getPrepChargePrice()
	{
		return prepChargePrice;
	}

	public void setPrepChargePrice(IPOPrice prepChargePrice)
	{
		this.prepChargePrice = prepChargePrice;
	}

	public double getTotalAmountEmblems()
	{
		return totalAmountEmblems;
	}

	public void setTotalAmountEmblems(double totalAmountEmblems)
	{
		this.totalAmountEmblems = totalAmountEmblems;
	}

	public double getTotalAmountCodeLabels()
	{
		return totalAmountCodeLabels;
	}

	public void setTotalAmountCodeLabels(double totalAmountCodeLabels)
	{
		this.totalAmountCodeLabels = totalAmountCodeLabels;
	}

	public double getTotalAmountNameLabels()
	{
		return totalAmountNameLabels;
	}

	public void setTotalAmountNameLabels(double totalAmountNameLabels)
	{
		this.totalAmountNameLabels = totalAmountNameLabels;
	}
}
