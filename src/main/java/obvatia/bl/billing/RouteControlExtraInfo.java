/*
 * Holds per-route-control progress data for bulk packing, truck loading, finalization and tax,
 * along with a set of review flags. It is a persistent object linked back to its main route
 * control. Every member is a plain field accessor with no validation and no derived state, so
 * callers set and read values directly. The status fields are int codes that this class never
 * interprets.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;

public class RouteControlExtraInfo extends PersistentObject
{
	/**
	 * User ids are 0 on a new instance until a setter assigns them.
	 */
	private long bulkPackedSystemUserID;
	/**
	 * Start and end are independent fields, so nothing here checks that the end follows the start
	 * or that either one is set.
	 */
	private LocalDateTime bulkPackingEnd;
	private LocalDateTime bulkPackingStart;
	/**
	 * Status codes are stored exactly as given, and a new instance holds 0 in each.
	 */
	private int bulkPackingStatus;
	private LocalDateTime finalizationCompleteTimestamp;
	private int finalizationStatus;
	/**
	 * Reference to the owning route control, null until set; the setter keeps the given object
	 * itself rather than a copy.
	 */
	private RouteControl mainRouteControl;
	private int taxStatus;
	/**
	 * Truck load timestamps are null until set and are not checked against each other or against
	 * the load status.
	 */
	private LocalDateTime truckLoadEndTimestamp;
	private LocalDateTime truckLoadStartTimestamp;
	private int truckLoadStatus;
	private long truckLoadedSystemUserID;
	/**
	 * Both batch ids stay 0 until their setters are called.
	 */
	private long vertexPostingBatchId;
	private long vertexQuoteBatchId;
	/**
	 * Review flags start false and change only through their own setters.
	 */
	private boolean accountsReceivableReview;
	private boolean contactsReview;
	private boolean invoiceAdjustmentReview;
	private boolean nextRoutePreview;
	private boolean soilCountReview;
	private boolean wearerMaintenanceReview;
	/**
	 * Distribution batch status code, 0 on a new instance.
	 */
	private int batchControlForDistributionStatus;

	/**
	 * Leaves the id at whatever PersistentObject's no-arg constructor sets and every field at its
	 * Java default.
	 */
	public RouteControlExtraInfo()
	{
	}

	/**
	 * Hands the id to PersistentObject; every other field still starts at its default.
	 */
	public RouteControlExtraInfo(long id)
	{
		super(id);
	}

	public long getBulkPackedSystemUserID()
	{
		return bulkPackedSystemUserID;
	}

	public void setBulkPackedSystemUserID(long bulkPackedSystemUserID)
	{
		this.bulkPackedSystemUserID = bulkPackedSystemUserID;
	}

	public LocalDateTime getBulkPackingEnd()
	{
		return bulkPackingEnd;
	}

	public void setBulkPackingEnd(LocalDateTime bulkPackingEnd)
	{
		this.bulkPackingEnd = bulkPackingEnd;
	}

	public LocalDateTime getBulkPackingStart()
	{
		return bulkPackingStart;
	}

	public void setBulkPackingStart(LocalDateTime bulkPackingStart)
	{
		this.bulkPackingStart = bulkPackingStart;
	}

	public int getBulkPackingStatus()
	{
		return bulkPackingStatus;
	}

	public void setBulkPackingStatus(int bulkPackingStatus)
	{
		this.bulkPackingStatus = bulkPackingStatus;
	}

	public LocalDateTime getFinalizationCompleteTimestamp()
	{
		return finalizationCompleteTimestamp;
	}

	public void setFinalizationCompleteTimestamp(LocalDateTime finalizationCompleteTimestamp)
	{
		this.finalizationCompleteTimestamp = finalizationCompleteTimestamp;
	}

	public int getFinalizationStatus()
	{
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus)
	{
		this.finalizationStatus = finalizationStatus;
	}

	public RouteControl getMainRouteControl()
	{
		return mainRouteControl;
	}

	public void setMainRouteControl(RouteControl mainRouteControl)
	{
		this.mainRouteControl = mainRouteControl;
	}

	public int getTaxStatus()
	{
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus)
	{
		this.taxStatus = taxStatus;
	}

	public LocalDateTime getTruckLoadEndTimestamp()
	{
		return truckLoadEndTimestamp;
	}

	public void setTruckLoadEndTimestamp(LocalDateTime truckLoadEndTimestamp)
	{
		this.truckLoadEndTimestamp = truckLoadEndTimestamp;
	}

	public LocalDateTime getTruckLoadStartTimestamp()
	{
		return truckLoadStartTimestamp;
	}

	public void setTruckLoadStartTimestamp(LocalDateTime truckLoadStartTimestamp)
	{
		this.truckLoadStartTimestamp = truckLoadStartTimestamp;
	}

	public int getTruckLoadStatus()
	{
		return truckLoadStatus;
	}

	public void setTruckLoadStatus(int truckLoadStatus)
	{
		this.truckLoadStatus = truckLoadStatus;
	}

	public long getTruckLoadedSystemUserID()
	{
		return truckLoadedSystemUserID;
	}

	public void setTruckLoadedSystemUserID(long truckLoadedSystemUserID)
	{
		this.truckLoadedSystemUserID = truckLoadedSystemUserID;
	}

	public long getVertexPostingBatchId()
	{
		return vertexPostingBatchId;
	}

	public void setVertexPostingBatchId(long vertexPostingBatchId)
	{
		this.vertexPostingBatchId = vertexPostingBatchId;
	}

	public long getVertexQuoteBatchId()
	{
		return vertexQuoteBatchId;
	}

	public void setVertexQuoteBatchId(long vertexQuoteBatchId)
	{
		this.vertexQuoteBatchId = vertexQuoteBatchId;
	}

	public boolean isAccountsReceivableReview()
	{
		return accountsReceivableReview;
	}

	public void setAccountsReceivableReview(boolean accountsReceivableReview)
	{
		this.accountsReceivableReview = accountsReceivableReview;
	}

	public boolean isContactsReview()
	{
		return contactsReview;
	}

	public void setContactsReview(boolean contactsReview)
	{
		this.contactsReview = contactsReview;
	}

	public boolean isInvoiceAdjustmentReview()
	{
		return invoiceAdjustmentReview;
	}

	public void setInvoiceAdjustmentReview(boolean invoiceAdjustmentReview)
	{
		this.invoiceAdjustmentReview = invoiceAdjustmentReview;
	}

	public boolean isNextRoutePreview()
	{
		return nextRoutePreview;
	}

	public void setNextRoutePreview(boolean nextRoutePreview)
	{
		this.nextRoutePreview = nextRoutePreview;
	}

	public boolean isSoilCountReview()
	{
		return soilCountReview;
	}

	public void setSoilCountReview(boolean soilCountReview)
	{
		this.soilCountReview = soilCountReview;
	}

	public boolean isWearerMaintenanceReview()
	{
		return wearerMaintenanceReview;
	}

	public void setWearerMaintenanceReview(boolean wearerMaintenanceReview)
	{
		this.wearerMaintenanceReview = wearerMaintenanceReview;
	}

	public void setBatchControlForDistributionStatus(int batchControlForDistributionStatus)
	{
		this.batchControlForDistributionStatus = batchControlForDistributionStatus;
	}
}
