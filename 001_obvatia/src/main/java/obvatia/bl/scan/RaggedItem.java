package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.PersistentObject;

public class RaggedItem extends PersistentObject implements IUniqueItem
{
	private BusinessUnit businessUnit;
	private DistributionPointLink distributionPointLink;
	private DistributionPointLink lastDistributionPointLink;
	private WearerEmploymentLink lastWearerEmpLink;
	private int poolItem;
	private String primaryID;
	private ProductLink productLink;
	private double residualValue;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private WearerEmployment wearerEmployment;
	private WearerEmploymentLink wearerEmploymentLink;
	private long replacementWorkOrderID;
	private Customer customer;

	public RaggedItem()
	{
		super(-1);
	}

	public RaggedItem(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public DistributionPointLink getLastDistributionPointLink()
	{
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink)
	{
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public WearerEmploymentLink getLastWearerEmpLink()
	{
		return lastWearerEmpLink;
	}

	public void setLastWearerEmpLink(WearerEmploymentLink lastWearerEmpLink)
	{
		this.lastWearerEmpLink = lastWearerEmpLink;
	}

	public int getPoolItem()
	{
		return poolItem;
	}

	public void setPoolItem(int poolItem)
	{
		this.poolItem = poolItem;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID)
	{
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
