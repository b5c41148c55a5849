/*
 * Holds the state of one item: primary and secondary IDs, owner, product and size, stay and
 * status, counters and dates. It turns that state into the records other code consumes. makeScan
 * and makeReceiveInStockHistory only read the item's fields, plus the session's business unit and
 * workstation when a session is given, to build a Scan or a ReceiveInStockHistory. Besides the
 * setters, createWebServiceTransaction and updateUniqueItemObjectStayAndStatus are the methods
 * that change the item: the first replaces the held web service transaction, and the second moves
 * the current stay and status into the previous slots. makeDeepCopy copies the whole object graph
 * by writing it out and reading it back with Java serialization.
 */
package obvatia.bl.scan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.Session;
import obvatia.util.ABSDateUtils;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;

/**
 * Fields are set through the setters with no checks, so any object field may be null; the builder
 * methods below test each field for null before dereferencing it.
 */
public class UniqueItem extends PersistentObject implements IUniqueItem
{
	/**
	 * Null and empty are treated alike: makeReceiveInStockHistory counts either one as an item
	 * without modifications.
	 */
	private ArrayList<UniqueItemModification> allUniqueItemModifications;
	private ActiveStockLocation activeStockLocation;
	/**
	 * Kept apart from allUniqueItemActiveFlags; nothing in this class derives one list from the
	 * other or keeps the two in step.
	 */
	private ArrayList<UniqueItemFlag> allUniqueItemFlags;
	private String batchNumber;
	/**
	 * This is the fallback business unit. makeScan uses it when there is no session or the session
	 * has no current business unit. makeReceiveInStockHistory uses it only when the session itself
	 * is null.
	 */
	private BusinessUnit businessUnit;
	/**
	 * Read through getCustomer() by the builder methods. With no customer, a scan gets no customer
	 * link and a web service transaction gets customer id -1. makeReceiveInStockHistory uses this
	 * customer only when no purchase order header is found.
	 */
	private Customer customer;
	private Department department;
	/**
	 * This is a plain id rather than a DistributionPoint. makeScan links it only when it is above
	 * 0, so 0 or -1 leave the scan without a distribution point link.
	 */
	private long distributionPointID;
	private Date expirationDate;
	private FinishingMethod finishingMethod;
	private int idCodeSequenceNumber;
	private Date itemInfoUpdateDate;
	private Customer lastCustomer;
	private long lastDeliveryNoteNumber;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Date lastSQLeaseDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmpLink;
	/**
	 * Boxed so it can be null, unlike the int counters, which start at 0.
	 */
	private Integer leaseWeeks;
	private Date plannedDeliveryDate;
	private int poolItem;
	/**
	 * prevStatus, prevStay and the two change timestamps are updated together with status and stay
	 * by updateUniqueItemObjectStayAndStatus.
	 */
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	private Customer relatedCustomer;
	private int repairsTotal;
	private double replacementPrice;
	private WorkOrder replacementWorkOrder;
	private double residualValue;
	private double residualValueAmount;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private int startRentFrom;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private UniqueBundle uniqueBundle;
	/**
	 * May be null. Both builder methods then pass null for quality grade and reason code, and
	 * makeScan also passes null for the issue date.
	 */
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private UnrelatedLoan unrelatedLoan;
	private int washesTotal;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private boolean reissue;
	private WorkOrder stockDeliveryWorkOrder;
	private StockTransferUniqueItem stockTransferUniqueItem;
	private ArrayList<UniqueItemFlag> allUniqueItemActiveFlags;
	private boolean allowToReplaceInActivePLPC;
	private List<UniqueItemLostInPlant> allLostInPlantInfo;
	private boolean lost;
	/**
	 * Held beside relatedCustomer as a separate DTONumber; no code here keeps the two consistent.
	 */
	private DTONumber dTORelatedCustomer;

	public UniqueItem()
	{
		super(-1);
	}

	public UniqueItem(long id)
	{
		super(id);
	}

	public ActiveStockLocation getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}

	/**
	 * Returns the held list itself, so a caller that changes it changes the item's flags; the
	 * setter likewise keeps the caller's list and makes no copy.
	 */
	public ArrayList<UniqueItemFlag> getAllUniqueItemFlags()
	{
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(ArrayList<UniqueItemFlag> allUniqueItemFlags)
	{
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	public String getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getIdCodeSequenceNumber()
	{
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(int idCodeSequenceNumber)
	{
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	public Date getItemInfoUpdateDate()
	{
		return itemInfoUpdateDate;
	}

	public void setItemInfoUpdateDate(Date itemInfoUpdateDate)
	{
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public Customer getLastCustomer()
	{
		return lastCustomer;
	}

	public void setLastCustomer(Customer lastCustomer)
	{
		this.lastCustomer = lastCustomer;
	}

	public long getLastDeliveryNoteNumber()
	{
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber)
	{
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public DistributionPoint getLastDistributionPoint()
	{
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPoint lastDistributionPoint)
	{
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public Timestamp getLastInScanDate()
	{
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate)
	{
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate()
	{
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate)
	{
		this.lastOutScanDate = lastOutScanDate;
	}

	public Date getLastSQLeaseDate()
	{
		return lastSQLeaseDate;
	}

	public void setLastSQLeaseDate(Date lastSQLeaseDate)
	{
		this.lastSQLeaseDate = lastSQLeaseDate;
	}

	public Timestamp getLastScanDate()
	{
		return lastScanDate;
	}

	public void setLastScanDate(Timestamp lastScanDate)
	{
		this.lastScanDate = lastScanDate;
	}

	public WearerEmploymentLink getLastWearerEmpLink()
	{
		return lastWearerEmpLink;
	}

	public void setLastWearerEmpLink(WearerEmploymentLink lastWearerEmpLink)
	{
		this.lastWearerEmpLink = lastWearerEmpLink;
	}

	public Integer getLeaseWeeks()
	{
		return leaseWeeks;
	}

	public void setLeaseWeeks(Integer leaseWeeks)
	{
		this.leaseWeeks = leaseWeeks;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getPoolItem()
	{
		return poolItem;
	}

	public void setPoolItem(int poolItem)
	{
		this.poolItem = poolItem;
	}

	public Status getPrevStatus()
	{
		return prevStatus;
	}

	public void setPrevStatus(Status prevStatus)
	{
		this.prevStatus = prevStatus;
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer)
	{
		this.relatedCustomer = relatedCustomer;
	}

	public int getRepairsTotal()
	{
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal)
	{
		this.repairsTotal = repairsTotal;
	}

	public double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public WorkOrder getReplacementWorkOrder()
	{
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(WorkOrder replacementWorkOrder)
	{
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount()
	{
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public int getRewashTotal()
	{
		return rewashTotal;
	}

	public void setRewashTotal(int rewashTotal)
	{
		this.rewashTotal = rewashTotal;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getStartRentFrom()
	{
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom)
	{
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Timestamp getStatusChangeDate()
	{
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate)
	{
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public Timestamp getStayChangeDate()
	{
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate)
	{
		this.stayChangeDate = stayChangeDate;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine()
	{
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine)
	{
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public UniqueBundle getUniqueBundle()
	{
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle)
	{
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo()
	{
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(UniqueItemFixedInfo uniqueItemFixedInfo)
	{
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public UnrelatedLoan getUnrelatedLoan()
	{
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan)
	{
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getWashesTotal()
	{
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal)
	{
		this.washesTotal = washesTotal;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isDeliveryFromStock()
	{
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock)
	{
		this.deliveryFromStock = deliveryFromStock;
	}

	public boolean isReissue()
	{
		return reissue;
	}

	public void setReissue(boolean reissue)
	{
		this.reissue = reissue;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder)
	{
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	public void setStockTransferUniqueItem(StockTransferUniqueItem stockTransferUniqueItem)
	{
		this.stockTransferUniqueItem = stockTransferUniqueItem;
	}

	public void setAllUniqueItemActiveFlags(ArrayList<UniqueItemFlag> allUniqueItemActiveFlags)
	{
		this.allUniqueItemActiveFlags = allUniqueItemActiveFlags;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC)
	{
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public void setLost(boolean lost)
	{
		this.lost = lost;
	}

	public WorkOrder getStockDeliveryWorkOrder()
	{
		return stockDeliveryWorkOrder;
	}

	public StockTransferUniqueItem getStockTransferUniqueItem()
	{
		return stockTransferUniqueItem;
	}

	public ArrayList<UniqueItemFlag> getAllUniqueItemActiveFlags()
	{
		return allUniqueItemActiveFlags;
	}

	public boolean isAllowToReplaceInActivePLPC()
	{
		return allowToReplaceInActivePLPC;
	}

	public boolean isLost()
	{
		return lost;
	}

	/** The modifications of the item (name tags, hems, ...). */
	public ArrayList<UniqueItemModification> getAllUniqueItemModifications()
	{
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(ArrayList<UniqueItemModification> allUniqueItemModifications)
	{
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public List<UniqueItemLostInPlant> getAllLostInPlantInfo()
	{
		return allLostInPlantInfo;
	}

	public void setAllLostInPlantInfo(List<UniqueItemLostInPlant> allLostInPlantInfo)
	{
		this.allLostInPlantInfo = allLostInPlantInfo;
	}

	public DTONumber getDTORelatedCustomer()
	{
		return dTORelatedCustomer;
	}

	public void setDTORelatedCustomer(DTONumber dTORelatedCustomer)
	{
		this.dTORelatedCustomer = dTORelatedCustomer;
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

	private UniqueItemRoute uniqueItemRoute;

	public UniqueItemRoute getUniqueItemRoute()
	{
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute)
	{
		this.uniqueItemRoute = uniqueItemRoute;
	}

	/**
	 * Holds a single transaction; each createWebServiceTransaction call overwrites the one held
	 * before.
	 */
	private WebServiceTransaction webServiceTransaction;

	public WebServiceTransaction getWebServiceTransaction()
	{
		return webServiceTransaction;
	}

	public void setWebServiceTransaction(WebServiceTransaction webServiceTransaction)
	{
		this.webServiceTransaction = webServiceTransaction;
	}

	private UniqueItemBufferInfo uniqueItemBufferInfo;

	public UniqueItemBufferInfo getUniqueItemBufferInfo()
	{
		return uniqueItemBufferInfo;
	}

	public void setUniqueItemBufferInfo(UniqueItemBufferInfo uniqueItemBufferInfo)
	{
		this.uniqueItemBufferInfo = uniqueItemBufferInfo;
	}

	/** A scan of the item by the session's workstation now, with the item's current data and the transaction type. */
	public Scan makeScan(Session session, long transactionTypeID)
	{
		Scan scan = new Scan();
		// One timestamp feeds the scan time and the year, week and day fields, so all of them
		// describe the same instant even if the call runs across midnight.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The scan refers to the item through a link built from its id, not through the item
		// object.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setScanTimestamp(now);
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(now));
		scan.setWeek(ABSDateUtils.getWeekNumber(now));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(now));
		// The session's business unit wins; the item's own is used when the session is null or has
		// no current business unit.
		scan.setBusinessUnit(session != null && session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit() : businessUnit);
		// Without a session the scan has no station code.
		scan.setScanStation(session != null ? session.getWorkstationCode() : null);
		// Customer, product and size go in as links built from their ids, or null when the item
		// has none of that kind.
		scan.setCustomerLink(getCustomer() != null ? new CustomerLink(getCustomer().getID()) : null);
		scan.setCustomerOwned(customerOwned);
		scan.setProductLink(product != null ? new ProductLink(product.getID()) : null);
		scan.setSizeDefinitionLink(sizeDefinition != null ? new SizeDefinitionLink(sizeDefinition.getID()) : null);
		// With no fixed info, quality grade, reason code and issue date are all null.
		scan.setQualityGrade(uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getQualityGrade() : null);
		scan.setReasonCode(uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getReasonCode() : null);
		scan.setIssueDate(uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getLastIssueDate() : null);
		scan.setStatus(status);
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		scan.setBatchnumber(batchNumber);
		scan.setWearerEmploymentLink(lastWearerEmpLink);
		// Example: an id of 7 gives a link to 7, while 0 or -1 gives null.
		scan.setDistributionPointLink(getDistributionPointID() > 0 ? new DistributionPointLink(getDistributionPointID()) : null);
		return scan;
	}

	/** A copy of the item and everything it holds, sharing nothing with it. */
	public UniqueItem makeDeepCopy()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try ( ObjectOutputStream out = new ObjectOutputStream(bytes) )
			{
				// Serializes every object reachable from this item. Any one that is not
				// Serializable raises NotSerializableException, which is an IOException and so
				// lands in the catch below.
				out.writeObject(this);
			}
			// This runs after the writer's try block has closed the object stream, which flushes
			// its buffer; calling toByteArray before that could miss buffered data.
			try ( ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) )
			{
				// The cast holds because the stream contains exactly the one UniqueItem written
				// above.
				return (UniqueItem) in.readObject();
			}
		}
		catch ( IOException | ClassNotFoundException e )
		{
			// Both checked failures become one unchecked exception carrying the item id, so
			// callers need no throws clause.
			throw new IllegalStateException("Unique item " + getID() + " can't be copied", e);
		}
	}

	/**
	 * The receipt of this item into stock from the purchase order line: one unique item (with
	 * modifications when it has any), the quantity of non-unique pieces given, the supplier's
	 * delivery note as reference.
	 */
	public ReceiveInStockHistory makeReceiveInStockHistory(Session session, PurchaseOrderLine purchaseOrderLine, int quantityNonUnique,
			String supplierDelNoteNumber)
	{
		// A null line leaves poh null, which switches stock room, customer and order number to
		// their fallbacks below.
		PurchaseOrderHeader poh = purchaseOrderLine != null ? purchaseOrderLine.getPurchaseOrderHeader() : null;
		// Example: a list with two modifications gives true, and the two unique counts below
		// become 0 and 1. A null or empty list gives 1 and 0.
		boolean withModifications = allUniqueItemModifications != null && !allUniqueItemModifications.isEmpty();
		// Unlike makeScan, only a null session falls back to the item's business unit; a session
		// with no current business unit passes null. The order number is -1 without a header, and
		// the customer comes from the header whenever there is one.
		ReceiveInStockHistory history = new ReceiveInStockHistory(session != null ? session.getCurrentBusinessUnit() : businessUnit,
				poh != null ? poh.getStockRoom() : null, uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getReasonCode() : null,
				poh != null ? poh.getCustomer() : getCustomer(), product, sizeDefinition,
				uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getQualityGrade() : null, customerOwned, withModifications ? 0 : 1,
				withModifications ? 1 : 0, quantityNonUnique, poh != null ? poh.getPurchaseOrderNumber() : -1,
				session != null ? session.getWorkstationCode() : null);
		// The line is passed on as given, so a null line is passed on too.
		history.setPurchaseOrderLine(purchaseOrderLine);
		history.setSupplierDelNoteNumber(supplierDelNoteNumber);
		return history;
	}

	/** Prepares the web service transaction that tells the item's customer of the action (U, I, D) on the item. */
	public void createWebServiceTransaction(String action, long scanID)
	{
		WebServiceTransaction wst = new WebServiceTransaction();
		// The table name together with this item's id tells which record the transaction concerns.
		wst.setTableName("UNIQUEITEM");
		wst.setRecordID(getID());
		wst.setAction(action);
		wst.setScanID(scanID);
		// -1 stands for no customer.
		wst.setCustomerID(getCustomer() != null ? getCustomer().getID() : -1);
		wst.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// Replaces any transaction already held. Nothing is returned, so callers read the result
		// through getWebServiceTransaction.
		webServiceTransaction = wst;
	}

	/** Sets the new stay and status, keeping the current ones as previous and stamping the change times. */
	public void updateUniqueItemObjectStayAndStatus(long stayID, long statusID)
	{
		// A single timestamp serves both changes, so a call that changes both stay and status
		// stamps them identically.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A repeat call with the same id changes nothing, so prevStay is not overwritten with the
		// current stay. Example: with stay 5, a call with 7 gives prevStay 5 and stay 7; calling
		// again with 7 leaves both as they are.
		if ( stay == null || stay.getID() != stayID )
		{
			prevStay = stay;
			// The new stay is built from its id alone.
			stay = new Stay(stayID);
			stayChangeDate = now;
		}
		// Status is checked independently of stay, so one can change while the other keeps its
		// value and change date.
		if ( status == null || status.getID() != statusID )
		{
			prevStatus = status;
			status = new Status(statusID);
			statusChangeDate = now;
		}
	}
}
