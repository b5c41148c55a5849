/*
 * A persistent record of a ragged item that keeps its codes, product, size, distribution point and
 * wearer links, customer, business unit and residual value figures. Three factories turn these
 * into new objects. makeScan builds a Scan stamped now for a given transaction type, status and
 * stay. makeUniqueItem builds a pool unique item with the caller's statuses, stay and business
 * unit. makeFixedInfo builds fixed info dated today. Each returns a fresh object, changes no field
 * of the ragged item, and can be called in any order.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.util.ABSDateUtils;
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
	/**
	 * The last distribution point link is stored, but neither factory falls back to it, whereas
	 * makeScan does fall back to the last wearer employment link.
	 */
	private DistributionPointLink lastDistributionPointLink;
	private WearerEmploymentLink lastWearerEmpLink;
	private int poolItem;
	private String primaryID;
	private ProductLink productLink;
	/**
	 * residualValue, resValueCharged and residualValuePercentage are independent; makeUniqueItem
	 * copies only residualValue.
	 */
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

	private double resValueCharged;

	public double getResValueCharged()
	{
		return resValueCharged;
	}

	public void setResValueCharged(double resValueCharged)
	{
		this.resValueCharged = resValueCharged;
	}

	private double residualValuePercentage;

	public double getResidualValuePercentage()
	{
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage)
	{
		this.residualValuePercentage = residualValuePercentage;
	}

	private int numberOfImages;

	public int getNumberOfImages()
	{
		return numberOfImages;
	}

	public void setNumberOfImages(int numberOfImages)
	{
		this.numberOfImages = numberOfImages;
	}

	/** A scan of the ragged item now by the session's workstation, with the transaction type and the status and stay it gets. */
	public Scan makeScan(Session session, long transactionTypeID, long statusID, long stayID)
	{
		Scan scan = new Scan();
		// One timestamp gives the scan time and its year, week and day, so they cannot disagree
		// across a midnight or week boundary.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		// The transaction type, status and stay objects are built from the passed ids alone; no
		// other field of them is set here.
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setScanTimestamp(now);
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(now));
		scan.setWeek(ABSDateUtils.getWeekNumber(now));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(now));
		// The session's current business unit is used when both the session and that unit are
		// non-null; otherwise the item's own unit is used. For example, a null session, or a
		// session with no current unit, gives the item's businessUnit, which may itself be null.
		scan.setBusinessUnit(session != null && session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit() : businessUnit);
		// Without a session there is no scan station, and the code is null.
		scan.setScanStation(session != null ? session.getWorkstationCode() : null);
		// The customer is reduced to a link carrying only its id; without a customer the link is
		// null.
		scan.setCustomerLink(customer != null ? new CustomerLink(customer.getID()) : null);
		scan.setProductLink(productLink);
		scan.setSizeDefinitionLink(sizeDefinitionLink);
		scan.setDistributionPointLink(distributionPointLink);
		// The current wearer employment link is preferred; when it is null the last one is used,
		// so the scan still names a wearer when only the last link is set.
		scan.setWearerEmploymentLink(wearerEmploymentLink != null ? wearerEmploymentLink : lastWearerEmpLink);
		scan.setStatus(new Status(statusID));
		scan.setStay(new Stay(stayID));
		return scan;
	}

	/** A pool unique item made of the ragged item's codes, product and size, with the given status, previous status and stay, in the business unit. */
	public UniqueItemPool makeUniqueItem(Status status, Status prevStatus, Stay stay, BusinessUnit businessUnit)
	{
		// The status change and stay change dates share one timestamp, so they are equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		UniqueItemPool ui = new UniqueItemPool();
		ui.setPrimaryID(primaryID);
		ui.setSecondaryID(secondaryID);
		// Product and size become new objects carrying only the linked id, or null when there is
		// no link.
		ui.setProduct(productLink != null ? new Product(productLink.getID()) : null);
		ui.setSizeDefinition(sizeDefinitionLink != null ? new SizeDefinition(sizeDefinitionLink.getID()) : null);
		// The businessUnit parameter shadows the field, so the passed unit is used and the item's
		// own businessUnit is ignored here.
		ui.setBusinessUnit(businessUnit);
		ui.setStatus(status);
		ui.setPrevStatus(prevStatus);
		ui.setStay(stay);
		ui.setStatusChangeDate(now);
		ui.setStayChangeDate(now);
		ui.setCustomer(customer);
		ui.setResidualValue(residualValue);
		// Only the last wearer employment link is copied; the current wearerEmploymentLink is not
		// passed on.
		ui.setLastWearerEmpLink(lastWearerEmpLink);
		// Without a distribution point link the id is -1.
		ui.setDistributionPointID(distributionPointLink != null ? distributionPointLink.getID() : -1);
		return ui;
	}

	/** The fixed info of the unique item made of the ragged item: on stock from today, no issues yet, full rent open. */
	public UniqueItemFixedInfo makeFixedInfo()
	{
		// The purchase and last-on-stock dates are both today, taken from the current time.
		Date today = new Date(System.currentTimeMillis());
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
		uifi.setPurchaseDate(today);
		uifi.setLastOnStockDate(today);
		// The full rent end gets ABSDateUtils' maximum date instead of null.
		uifi.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
		// The issue count and both historic replacement prices start at zero; none of the ragged
		// item's fields are used here.
		uifi.setNumberOfIssues(0);
		uifi.setHistReplacementPriceFirstUse(0);
		uifi.setHistReplacementPriceLastUse(0);
		return uifi;
	}

	public long getReplacementWorkOrderID()
	{
		return replacementWorkOrderID;
	}
}
