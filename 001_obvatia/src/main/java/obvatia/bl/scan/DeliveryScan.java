package obvatia.bl.scan;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

public class DeliveryScan extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private DistributionPointLink distributionPointLink;
	private PackingNote packingNote;
	private UniqueItemLink uniqueItemLink;
	private boolean chargeWashing;

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public boolean isChargeWashing()
	{
		return chargeWashing;
	}

	public void setChargeWashing(boolean chargeWashing)
	{
		this.chargeWashing = chargeWashing;
	}

	private Timestamp scanTimeStamp;
	private int numberOfDispatchCards;

	public DeliveryScan()
	{
		super(-1);
	}

	public DeliveryScan(long id)
	{
		super(id);
	}

	public Timestamp getScanTimeStamp()
	{
		return scanTimeStamp;
	}

	public void setScanTimeStamp(Timestamp scanTimeStamp)
	{
		this.scanTimeStamp = scanTimeStamp;
	}

	public int getNumberOfDispatchCards()
	{
		return numberOfDispatchCards;
	}

	public void setNumberOfDispatchCards(int numberOfDispatchCards)
	{
		this.numberOfDispatchCards = numberOfDispatchCards;
	}
}
