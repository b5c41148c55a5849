/*
 * Records one delivery scan as a persistent object: the scanned unique item link; where it goes
 * (business unit, customer link, distribution point link, delivery point, route control, stop,
 * packing note); what it is (product link, size definition link, finishing method, wearer
 * employment link); and scan data such as the timestamp, scan station, dispatch card count and
 * cleanroom batch. Every member is a plain field with a getter and setter, so the object holds
 * whatever values are set, in any order, and no field is derived from another.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

public class DeliveryScan extends PersistentObject
{
	/**
	 * Fixed serialization version for instances of this class.
	 */
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private DistributionPointLink distributionPointLink;
	private PackingNote packingNote;
	private UniqueItemLink uniqueItemLink;
	/**
	 * Plain boolean, false unless setChargeWashing(true) is called.
	 */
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

	/**
	 * The scan moment as a Timestamp with time of day, whereas plannedDeliveryDate below is a
	 * date-only java.sql.Date.
	 */
	private Timestamp scanTimeStamp;
	/**
	 * Count of dispatch cards, 0 until set; no range is enforced.
	 */
	private int numberOfDispatchCards;

	/**
	 * Passes -1 as the id to PersistentObject, while DeliveryScan(long) passes the given id.
	 */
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

	/**
	 * Held as an int rather than a boolean, so any integer the caller sets is kept; 0 until set.
	 */
	private int outscanNoDelivery;

	public int getOutscanNoDelivery()
	{
		return outscanNoDelivery;
	}

	public void setOutscanNoDelivery(int outscanNoDelivery)
	{
		this.outscanNoDelivery = outscanNoDelivery;
	}

	/**
	 * The cleanroom batch number is kept as a String here, with its customer held as a separate
	 * long, cleanroomBatchCustomerID, further down.
	 */
	private String cleanroomBatchNumber;

	public String getCleanroomBatchNumber()
	{
		return cleanroomBatchNumber;
	}

	public void setCleanroomBatchNumber(String cleanroomBatchNumber)
	{
		this.cleanroomBatchNumber = cleanroomBatchNumber;
	}

	/**
	 * Product link, size definition link and finishing method are three separate references;
	 * setting one does not change the others.
	 */
	private ProductLink productLink;

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	private SizeDefinitionLink sizeDefinitionLink;

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	private FinishingMethod finishingMethod;

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	private WearerEmploymentLink wearerEmploymentLink;

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	/**
	 * Holds a DeliveryPoint object directly, next to the DistributionPointLink above; the two are
	 * set independently.
	 */
	private DeliveryPoint deliveryPoint;

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	/**
	 * Route control and stop are separate fields, and this class does not check that the stop
	 * belongs to the route control.
	 */
	private RouteControl routeControl;

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	private Stop stop;

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	/**
	 * Date-only planned delivery day as a java.sql.Date, null until set.
	 */
	private Date plannedDeliveryDate;

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	/**
	 * Scan station as free text rather than a reference object.
	 */
	private String scanStation;

	public String getScanStation()
	{
		return scanStation;
	}

	public void setScanStation(String scanStation)
	{
		this.scanStation = scanStation;
	}

	/**
	 * Customer of the cleanroom batch as a bare long id, 0 until set, while other customer data
	 * goes through customerLink.
	 */
	private long cleanroomBatchCustomerID;

	public long getCleanroomBatchCustomerID()
	{
		return cleanroomBatchCustomerID;
	}

	public void setCleanroomBatchCustomerID(long cleanroomBatchCustomerID)
	{
		this.cleanroomBatchCustomerID = cleanroomBatchCustomerID;
	}
}
