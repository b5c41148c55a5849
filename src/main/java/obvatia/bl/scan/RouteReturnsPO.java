/*
 * Holds the state of handling one scanned return on a route. It records the garment or ragged item
 * found, flags on how it was scanned, the route transaction and stop ids, and the lists and
 * current step used when the item must be chosen by selection or smart barcode. The constructor
 * that takes an item sorts it into the matching field by its runtime type; the other fields are
 * filled through setters.
 */
package obvatia.bl.scan;

import obvatia.util.SmartBarcodeUtils;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;
import java.io.Serializable;
import java.util.List;

public class RouteReturnsPO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A customer id for smart barcode handling; 0 until set.
	 */
	private long customerIdForSmartBarcode;
	/**
	 * An int flag with no fixed set of values in this class; 0 until set.
	 */
	private int flag;
	private UniqueItemNonPool uniqueItemNonPool;
	private boolean garmentNotScannedOnRoute;
	private boolean scannedInRA;
	private long routeTransactionId;
	private List<DTOCodeDouble> selectionList;
	private RaggedItem raggedItem;
	private List<DTOSmartBarcodeInfoRouteReturns> smartBarcodeSelectionList;

	public RouteReturnsPO()
	{
	}

	/** The hint for a scanned item: a garment of a wearer (unique item non-pool) or a ragged item. */
	public RouteReturnsPO(IUniqueItem item)
	{
		// UniqueItemNonPool is tested first, so an object of both types lands only in
		// uniqueItemNonPool; an item of neither type, or null, leaves both fields null.
		if ( item instanceof UniqueItemNonPool )
			this.uniqueItemNonPool = (UniqueItemNonPool) item;
		else if ( item instanceof RaggedItem )
			this.raggedItem = (RaggedItem) item;
	}
	/**
	 * Declared between the constructors and the accessors; a stop id that is 0 until set.
	 */
	private long stopIdForAddingItemToRoute;

	public long getCustomerIdForSmartBarcode()
	{
		return customerIdForSmartBarcode;
	}

	public void setCustomerIdForSmartBarcode(long customerIdForSmartBarcode)
	{
		this.customerIdForSmartBarcode = customerIdForSmartBarcode;
	}

	public int getFlag()
	{
		return flag;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}

	public UniqueItemNonPool getUniqueItemNonPool()
	{
		return uniqueItemNonPool;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool)
	{
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public boolean isGarmentNotScannedOnRoute()
	{
		return garmentNotScannedOnRoute;
	}

	public void setGarmentNotScannedOnRoute(boolean garmentNotScannedOnRoute)
	{
		this.garmentNotScannedOnRoute = garmentNotScannedOnRoute;
	}

	public boolean isScannedInRA()
	{
		return scannedInRA;
	}

	public void setScannedInRA(boolean scannedInRA)
	{
		this.scannedInRA = scannedInRA;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	public List<DTOCodeDouble> getSelectionList()
	{
		return selectionList;
	}

	public void setSelectionList(List<DTOCodeDouble> selectionList)
	{
		this.selectionList = selectionList;
	}

	public void setSmartBarcodeSelectionList(List<DTOSmartBarcodeInfoRouteReturns> smartBarcodeSelectionList)
	{
		this.smartBarcodeSelectionList = smartBarcodeSelectionList;
	}

	public RaggedItem getRaggedItem()
	{
		return raggedItem;
	}

	public void setRaggedItem(RaggedItem raggedItem)
	{
		this.raggedItem = raggedItem;
	}

	public long getStopIdForAddingItemToRoute()
	{
		return stopIdForAddingItemToRoute;
	}

	public void setStopIdForAddingItemToRoute(long stopIdForAddingItemToRoute)
	{
		this.stopIdForAddingItemToRoute = stopIdForAddingItemToRoute;
	}

	public long getRouteTransactionId()
	{
		return routeTransactionId;
	}

	/**
	 * The current smart barcode selection step; null until set.
	 */
	private SmartBarcodeUtils.SelectionSteps currentSelectionStep;

	public SmartBarcodeUtils.SelectionSteps getCurrentSelectionStep()
	{
		return currentSelectionStep;
	}

	public void setCurrentSelectionStep(SmartBarcodeUtils.SelectionSteps currentSelectionStep)
	{
		this.currentSelectionStep = currentSelectionStep;
	}
}
