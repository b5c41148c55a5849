/*
 * Holds the header of a stock transfer between a source and a target business unit and stock room.
 * It carries the creating user, a transfer type, and the internal purchase order and delivery work
 * order tied to the transfer. Its progress is recorded as separate dates for creation, acceptance,
 * delivery, rejection and cancellation, next to an accepted flag. Each setter stores its value on
 * its own, so nothing here keeps the flag and the dates consistent. StockTransferHelper builds
 * bare headers from an id to point lines and unique items at them.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.applicationaccess.SysUserProfile;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class StockTransferHeader extends PersistentObject
{
	/**
	 * Set on its own: setAccepted does not fill dateAccepted, and setDateAccepted does not set
	 * this flag.
	 */
	private boolean accepted;
	private Date dateCreated;
	private PurchaseOrderHeader internalPurchaseOrderHeader;
	private WorkOrder stockDeliveryWorkOrder;
	/**
	 * Transfer type held as a plain long code; no value is checked here.
	 */
	private long transferType;

	/**
	 * Id -1, every reference null and transferType 0 until they are set.
	 */
	public StockTransferHeader()
	{
		super(-1);
	}

	/**
	 * Id only; StockTransferHelper uses this form as a reference target for lines and unique items
	 * without loading the other fields.
	 */
	public StockTransferHeader(long id)
	{
		super(id);
	}

	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public void setInternalPurchaseOrderHeader(PurchaseOrderHeader internalPurchaseOrderHeader)
	{
		this.internalPurchaseOrderHeader = internalPurchaseOrderHeader;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder)
	{
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	public void setTransferType(long transferType)
	{
		this.transferType = transferType;
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public PurchaseOrderHeader getInternalPurchaseOrderHeader()
	{
		return internalPurchaseOrderHeader;
	}

	public WorkOrder getStockDeliveryWorkOrder()
	{
		return stockDeliveryWorkOrder;
	}

	public long getTransferType()
	{
		return transferType;
	}

	private SysUserProfile creationUser;

	public SysUserProfile getCreationUser()
	{
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser)
	{
		this.creationUser = creationUser;
	}

	private Date dateAccepted;

	public Date getDateAccepted()
	{
		return dateAccepted;
	}

	public void setDateAccepted(Date dateAccepted)
	{
		this.dateAccepted = dateAccepted;
	}

	private Date dateCancelled;

	public Date getDateCancelled()
	{
		return dateCancelled;
	}

	public void setDateCancelled(Date dateCancelled)
	{
		this.dateCancelled = dateCancelled;
	}

	private Date dateDelivered;

	public Date getDateDelivered()
	{
		return dateDelivered;
	}

	public void setDateDelivered(Date dateDelivered)
	{
		this.dateDelivered = dateDelivered;
	}

	private Date dateRejected;

	public Date getDateRejected()
	{
		return dateRejected;
	}

	public void setDateRejected(Date dateRejected)
	{
		this.dateRejected = dateRejected;
	}

	private BusinessUnit sourceBusinessUnit;

	public BusinessUnit getSourceBusinessUnit()
	{
		return sourceBusinessUnit;
	}

	public void setSourceBusinessUnit(BusinessUnit sourceBusinessUnit)
	{
		this.sourceBusinessUnit = sourceBusinessUnit;
	}

	private StockRoom sourceStockroom;

	public StockRoom getSourceStockroom()
	{
		return sourceStockroom;
	}

	public void setSourceStockroom(StockRoom sourceStockroom)
	{
		this.sourceStockroom = sourceStockroom;
	}

	private BusinessUnit targetBusinessUnit;

	public BusinessUnit getTargetBusinessUnit()
	{
		return targetBusinessUnit;
	}

	public void setTargetBusinessUnit(BusinessUnit targetBusinessUnit)
	{
		this.targetBusinessUnit = targetBusinessUnit;
	}

	private StockRoom targetStockroom;

	public StockRoom getTargetStockroom()
	{
		return targetStockroom;
	}

	public void setTargetStockroom(StockRoom targetStockroom)
	{
		this.targetStockroom = targetStockroom;
	}
}
