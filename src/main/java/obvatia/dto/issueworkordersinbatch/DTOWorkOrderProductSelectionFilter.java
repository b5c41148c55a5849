/*
 * Holds filter values that a caller sets before a product selection reads them. The two boolean
 * filters start false, the reference filter starts as an empty string, and every long ID filter
 * starts at -1. Reading a filter never changes it, so one instance can be read any number of
 * times.
 */
package obvatia.dto.issueworkordersinbatch;

/**
 * The work order filters of a product selection (only products linked to an ongoing work order); setters chain.
 */
public class DTOWorkOrderProductSelectionFilter
{
	private boolean filterForWorkOrderProcessedByCurrentBU;
	private boolean filterForPersonalizedGarments;
	/**
	 * Starts as an empty string rather than null, so a caller can call methods on it before any
	 * setter runs.
	 */
	private String filterForWorkOrderReference = "";
	/**
	 * -1 is the value each ID filter from here down keeps until its setter runs; the setters do
	 * not check for real IDs.
	 */
	private long filterForWorkOrderProcessingStockroom = -1;
	private long filterForCustomer = -1;
	private long filterForDeliveryPoint = -1;
	private long filterForDepartment = -1;
	private long filterForWearer = -1;

	public boolean isFilterForWorkOrderProcessedByCurrentBU()
	{
		return filterForWorkOrderProcessedByCurrentBU;
	}

	/**
	 * Returns this same instance. For example, new
	 * DTOWorkOrderProductSelectionFilter().setFilterForCustomer(12).setFilterForWearer(34) leaves
	 * both values on one object, and the other filters keep their defaults.
	 */
	public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderProcessedByCurrentBU(boolean filterForWorkOrderProcessedByCurrentBU)
	{
		this.filterForWorkOrderProcessedByCurrentBU = filterForWorkOrderProcessedByCurrentBU;
		return this;
	}

	public boolean isFilterForPersonalizedGarments()
	{
		return filterForPersonalizedGarments;
	}

	public DTOWorkOrderProductSelectionFilter setFilterForPersonalizedGarments(boolean filterForPersonalizedGarments)
	{
		this.filterForPersonalizedGarments = filterForPersonalizedGarments;
		return this;
	}

	public String getFilterForWorkOrderReference()
	{
		return filterForWorkOrderReference;
	}

	/**
	 * Stores the argument as given, so passing null replaces the empty-string default with null.
	 */
	public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderReference(String filterForWorkOrderReference)
	{
		this.filterForWorkOrderReference = filterForWorkOrderReference;
		return this;
	}

	public long getFilterForWorkOrderProcessingStockroom()
	{
		return filterForWorkOrderProcessingStockroom;
	}

	/**
	 * Any long is accepted; setting -1 again puts this filter back to its starting value.
	 */
	public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderProcessingStockroom(long filterForWorkOrderProcessingStockroom)
	{
		this.filterForWorkOrderProcessingStockroom = filterForWorkOrderProcessingStockroom;
		return this;
	}

	public long getFilterForCustomer()
	{
		return filterForCustomer;
	}

	public DTOWorkOrderProductSelectionFilter setFilterForCustomer(long filterForCustomer)
	{
		this.filterForCustomer = filterForCustomer;
		return this;
	}

	public long getFilterForDeliveryPoint()
	{
		return filterForDeliveryPoint;
	}

	public DTOWorkOrderProductSelectionFilter setFilterForDeliveryPoint(long filterForDeliveryPoint)
	{
		this.filterForDeliveryPoint = filterForDeliveryPoint;
		return this;
	}

	public long getFilterForDepartment()
	{
		return filterForDepartment;
	}

	public DTOWorkOrderProductSelectionFilter setFilterForDepartment(long filterForDepartment)
	{
		this.filterForDepartment = filterForDepartment;
		return this;
	}

	public long getFilterForWearer()
	{
		return filterForWearer;
	}

	public DTOWorkOrderProductSelectionFilter setFilterForWearer(long filterForWearer)
	{
		this.filterForWearer = filterForWearer;
		return this;
	}
}
