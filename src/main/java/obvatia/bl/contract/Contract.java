/*
 * Holds one contract's data as plain fields whose setters store what they are given, with no
 * checks or derived values. Primitive fields default to zero or false, so category,
 * purchaseOrderType and primaryContractID read 0 until set; object fields, dates and every list
 * start null. Lists are kept as ArrayList, and each setter keeps the caller's list itself, so
 * later changes to that list show through the getter. Related records such as customer, address,
 * currency, master agreement, status and contract type are held as whole objects, while the
 * primary contract is held only by its id.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/** A contract (CONTRACT): its period, category, currency, purchase order and linked customers. */
public class Contract extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * No range is enforced here; any int is stored, and the plant list near the end is documented
	 * for category 4.
	 */
	private int category;
	private boolean branded;
	private Address address;
	private Currency currency;
	private Customer customer;
	private MasterAgreement masterAgreement;
	private String owner;
	/**
	 * Held as an id rather than a Contract object; it reads 0 until set, since a primitive long
	 * cannot be null.
	 */
	private long primaryContractID;
	private String purchaseOrder;
	private int purchaseOrderType;
	/**
	 * All four dates are java.sql.Date values, and no order among sign, start, end and termination
	 * dates is checked here.
	 */
	private Date signDate;
	private Date startDate;
	private Date endDate;
	private Date terminationDate;
	private Status status;
	/**
	 * False until set, like the branded flag above.
	 */
	private boolean useProdSizeSurchargePricing;
	/**
	 * The contract's customers; getContractCustomer returns this same list, so adding to it
	 * changes the contract.
	 */
	private ArrayList<ContractCustomer> contractCustomer;
	/**
	 * A single ContractCustomer kept apart from the contractCustomer list; nothing here keeps the
	 * two in step.
	 */
	private ContractCustomer customerContractCache;
	private ArrayList<GeneralPriceList> contractGeneralPricelist;
	private ArrayList<ContractPurchaseOrder> contractPurchaseOrderList;
	private ArrayList<ContractAmendment> contractAmendments;
	private ArrayList<BusinessUnit> plantsPerRSContractList;

	public Contract()
	{
	}

	public Contract(long id)
	{
		super(id);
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

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public boolean isBranded()
	{
		return branded;
	}

	public void setBranded(boolean branded)
	{
		this.branded = branded;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public MasterAgreement getMasterAgreement()
	{
		return masterAgreement;
	}

	public void setMasterAgreement(MasterAgreement masterAgreement)
	{
		this.masterAgreement = masterAgreement;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public long getPrimaryContractID()
	{
		return primaryContractID;
	}

	public void setPrimaryContractID(long primaryContractID)
	{
		this.primaryContractID = primaryContractID;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder)
	{
		this.purchaseOrder = purchaseOrder;
	}

	public int getPurchaseOrderType()
	{
		return purchaseOrderType;
	}

	public void setPurchaseOrderType(int purchaseOrderType)
	{
		this.purchaseOrderType = purchaseOrderType;
	}

	public Date getSignDate()
	{
		return signDate;
	}

	public void setSignDate(Date signDate)
	{
		this.signDate = signDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Date getTerminationDate()
	{
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate)
	{
		this.terminationDate = terminationDate;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public boolean isUseProdSizeSurchargePricing()
	{
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing)
	{
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public ArrayList<ContractCustomer> getContractCustomer()
	{
		return contractCustomer;
	}

	public void setContractCustomer(ArrayList<ContractCustomer> contractCustomer)
	{
		this.contractCustomer = contractCustomer;
	}

	public ContractCustomer getCustomerContractCache()
	{
		return customerContractCache;
	}

	public void setCustomerContractCache(ContractCustomer customerContractCache)
	{
		this.customerContractCache = customerContractCache;
	}

	public ArrayList<GeneralPriceList> getContractGeneralPricelist()
	{
		return contractGeneralPricelist;
	}

	public void setContractGeneralPricelist(ArrayList<GeneralPriceList> contractGeneralPricelist)
	{
		this.contractGeneralPricelist = contractGeneralPricelist;
	}

	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderList()
	{
		return contractPurchaseOrderList;
	}

	public void setContractPurchaseOrderList(ArrayList<ContractPurchaseOrder> contractPurchaseOrderList)
	{
		this.contractPurchaseOrderList = contractPurchaseOrderList;
	}

	public ArrayList<ContractAmendment> getContractAmendments()
	{
		return contractAmendments;
	}

	public void setContractAmendments(ArrayList<ContractAmendment> contractAmendments)
	{
		this.contractAmendments = contractAmendments;
	}

	/**
	 * Declared after the methods but an ordinary field like the others, null until set.
	 */
	private ContractType contractType;

	public ContractType getContractType()
	{
		return contractType;
	}

	public void setContractType(ContractType contractType)
	{
		this.contractType = contractType;
	}

	/** The plants of a regional service contract (category 4). */
	public ArrayList<BusinessUnit> getPlantsPerRSContractList()
	{
		return plantsPerRSContractList;
	}

	public void setPlantsPerRSContractList(ArrayList<BusinessUnit> plantsPerRSContractList)
	{
		this.plantsPerRSContractList = plantsPerRSContractList;
	}
}
