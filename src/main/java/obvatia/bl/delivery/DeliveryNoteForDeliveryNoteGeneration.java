/*
 * Bundles the header values and the flags for creating one delivery note. Every setter returns
 * this, so calls can be chained. DeliveryNoteGenerator both reads and rewrites one instance during
 * a run: it sets the delivery date per route control and restores it at the end, and it may set
 * the origin and the route id, which are not restored.
 */
package obvatia.bl.delivery;

import java.sql.Date;

import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;

/** Header values of one delivery note to be created (see PackingNoteCreator.create); a route ID of -1 means any route. */
public class DeliveryNoteForDeliveryNoteGeneration
{
	private long employeeID;
	private Date deliveryDate;
	private Date productionDate;
	private int noOfColli;
	/**
	 * In the work order path the generator always replaces this with a status looked up in the
	 * cache.
	 */
	private Status status;
	private TransportArticle ta;
	/**
	 * dipID, dipDescr and delPointID default to 0 and null; the work order path fills them only
	 * while dipID is not positive, so an id set by the caller wins.
	 */
	private long dipID;
	private String dipDescr;
	private String pnRemark;
	/**
	 * custNo and customerID are separate values; nothing here derives one from the other.
	 */
	private long custNo;
	private long customerID;
	private long delPointID;
	private PlantDepartment plantDepartment;
	/**
	 * Starts at -1, so an object never given a route reads as any route;
	 * DeliveryNoteGenerator.generate overwrites it only when it receives a positive route id.
	 */
	private long routeId = -1L;
	/**
	 * 0 until set; the work order path takes it from the product of the first work order line,
	 * when that line has one.
	 */
	private long firstProductID;
	/**
	 * An int code, 0 until set; values of 0 or below count as unset, and the generator then puts 2
	 * in batch runs or the work order's origin.
	 */
	private int packingNoteOrigin;
	private boolean excludeInvoicedRouteControls;
	private boolean skipRouteControlCreation;
	private boolean invoiceGenerationProcessing;
	private boolean createForWO;
	/**
	 * Created with the object, so getBuDto returns null only after setBuDto(null); each new
	 * instance gets its own DTO with both business unit ids at 0.
	 */
	private DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();

	public long getEmployeeID()
	{
		return employeeID;
	}

	/**
	 * Setters return this so calls chain, e.g. new
	 * DeliveryNoteForDeliveryNoteGeneration().setCustomerID(7).setDelPointID(12).
	 */
	public DeliveryNoteForDeliveryNoteGeneration setEmployeeID(long employeeID)
	{
		this.employeeID = employeeID;
		return this;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
		return this;
	}

	public Date getProductionDate()
	{
		return productionDate;
	}

	public DeliveryNoteForDeliveryNoteGeneration setProductionDate(Date productionDate)
	{
		this.productionDate = productionDate;
		return this;
	}

	public int getNoOfColli()
	{
		return noOfColli;
	}

	public DeliveryNoteForDeliveryNoteGeneration setNoOfColli(int noOfColli)
	{
		this.noOfColli = noOfColli;
		return this;
	}

	public Status getStatus()
	{
		return status;
	}

	public DeliveryNoteForDeliveryNoteGeneration setStatus(Status status)
	{
		this.status = status;
		return this;
	}

	public TransportArticle getTa()
	{
		return ta;
	}

	public DeliveryNoteForDeliveryNoteGeneration setTa(TransportArticle ta)
	{
		this.ta = ta;
		return this;
	}

	public long getDipID()
	{
		return dipID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDipID(long dipID)
	{
		this.dipID = dipID;
		return this;
	}

	public String getDipDescr()
	{
		return dipDescr;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDipDescr(String dipDescr)
	{
		this.dipDescr = dipDescr;
		return this;
	}

	public String getPnRemark()
	{
		return pnRemark;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPnRemark(String pnRemark)
	{
		this.pnRemark = pnRemark;
		return this;
	}

	public long getCustNo()
	{
		return custNo;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCustNo(long custNo)
	{
		this.custNo = custNo;
		return this;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCustomerID(long customerID)
	{
		this.customerID = customerID;
		return this;
	}

	public long getDelPointID()
	{
		return delPointID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDelPointID(long delPointID)
	{
		this.delPointID = delPointID;
		return this;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
		return this;
	}

	public long getRouteId()
	{
		return routeId;
	}

	public DeliveryNoteForDeliveryNoteGeneration setRouteId(long routeId)
	{
		this.routeId = routeId;
		return this;
	}

	public long getFirstProductID()
	{
		return firstProductID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setFirstProductID(long firstProductID)
	{
		this.firstProductID = firstProductID;
		return this;
	}

	public int getPackingNoteOrigin()
	{
		return packingNoteOrigin;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPackingNoteOrigin(int packingNoteOrigin)
	{
		this.packingNoteOrigin = packingNoteOrigin;
		return this;
	}

	public boolean isExcludeInvoicedRouteControls()
	{
		return excludeInvoicedRouteControls;
	}

	public DeliveryNoteForDeliveryNoteGeneration setExcludeInvoicedRouteControls(boolean excludeInvoicedRouteControls)
	{
		this.excludeInvoicedRouteControls = excludeInvoicedRouteControls;
		return this;
	}

	public boolean isSkipRouteControlCreation()
	{
		return skipRouteControlCreation;
	}

	public DeliveryNoteForDeliveryNoteGeneration setSkipRouteControlCreation(boolean skipRouteControlCreation)
	{
		this.skipRouteControlCreation = skipRouteControlCreation;
		return this;
	}

	public boolean isInvoiceGenerationProcessing()
	{
		return invoiceGenerationProcessing;
	}

	public DeliveryNoteForDeliveryNoteGeneration setInvoiceGenerationProcessing(boolean invoiceGenerationProcessing)
	{
		this.invoiceGenerationProcessing = invoiceGenerationProcessing;
		return this;
	}

	public boolean isCreateForWO()
	{
		return createForWO;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCreateForWO(boolean createForWO)
	{
		this.createForWO = createForWO;
		return this;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto()
	{
		return buDto;
	}

	public DeliveryNoteForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto)
	{
		this.buDto = buDto;
		return this;
	}
}
