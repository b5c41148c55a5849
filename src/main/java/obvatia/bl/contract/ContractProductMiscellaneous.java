/*
 * Holds a contract product's miscellaneous settings as a plain bean with no logic. Related records
 * (purchase order and line, competitors, gain and lost reasons, sales employees) are held as
 * objects and the rest as flat values. Every setter stores its argument unchecked.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;

/** The miscellaneous settings of a contract product (CONTRACTPRODUCTMISCELLANEOUS), keyed by the contract product id. */
public class ContractProductMiscellaneous extends ContractProduct
{
	/**
	 * Flags are false until set.
	 */
	private boolean brandless;
	private boolean commissionPayable;
	/**
	 * An int code with no range check here; it is 0 until set.
	 */
	private int compliancyRule;
	/**
	 * The order and its line are set independently of each other, and any agreement between them
	 * is up to the code that sets them.
	 */
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private String customCode;
	private String customDescription;
	/**
	 * EAN and NAN numbers are longs, so leading zeros of a code are not kept, and 0 is the value
	 * until one is set.
	 */
	private long eanNumber;
	private long nanNumber;
	/**
	 * Gain and lost details form two separate competitor-and-reason pairs, and each field stays
	 * null until set.
	 */
	private Competitor gainCompetitor;
	private GainLostReason gainReason;
	private Competitor lostCompetitor;
	private GainLostReason lostReason;
	/**
	 * Free text that is null until set.
	 */
	private String remark;
	/**
	 * Two sales employee references, each null until set.
	 */
	private Employee salesEmployee;
	private Employee salesEmployee2;

	public ContractProductMiscellaneous()
	{
	}

	/**
	 * The id passed to ContractProduct is the contract product's id, since this record is keyed by
	 * it.
	 */
	public ContractProductMiscellaneous(long id)
	{
		super(id);
	}

	public boolean isBrandless()
	{
		return brandless;
	}

	public void setBrandless(boolean brandless)
	{
		this.brandless = brandless;
	}

	public boolean isCommissionPayable()
	{
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable)
	{
		this.commissionPayable = commissionPayable;
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public ContractPurchaseOrder getContractPurchaseOrder()
	{
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder)
	{
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine()
	{
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine)
	{
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}

	public long getEanNumber()
	{
		return eanNumber;
	}

	public void setEanNumber(long eanNumber)
	{
		this.eanNumber = eanNumber;
	}

	public long getNanNumber()
	{
		return nanNumber;
	}

	public void setNanNumber(long nanNumber)
	{
		this.nanNumber = nanNumber;
	}

	public Competitor getGainCompetitor()
	{
		return gainCompetitor;
	}

	public void setGainCompetitor(Competitor gainCompetitor)
	{
		this.gainCompetitor = gainCompetitor;
	}

	public GainLostReason getGainReason()
	{
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason)
	{
		this.gainReason = gainReason;
	}

	public Competitor getLostCompetitor()
	{
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor)
	{
		this.lostCompetitor = lostCompetitor;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public Employee getSalesEmployee()
	{
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee)
	{
		this.salesEmployee = salesEmployee;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}
}
