/*
 * Carries the parameters of one packing note generation run: delivery, production and pack
 * deadline values, the plant code and route controls, a packing department code range, flags that
 * steer skipping, splitting and pre-packing notes, and the processing business unit with logging
 * context. It has no logic; whoever fills it decides how its fields are read. The dates exist
 * twice, as long values and as SQL types, and nothing here keeps the two forms in step.
 */
package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

public class DTOGeneratePackingNote
{
	/**
	 * The l-prefixed fields are long forms of the values below; setting one never updates its Date
	 * or Time twin, so a caller must set both forms or read only the one it filled.
	 */
	private long ldeliveryDate;
	private long lproductionDate;
	private long lpackDeadlineDate;
	/**
	 * Despite the name this is a java.sql.Time, a time of day rather than a date, and its
	 * accessors sit at the end of the class.
	 */
	private Time packDeadlineDate;
	private Date deliveryDate;
	private Date productionDate;
	private String plantCode;
	/**
	 * The setter keeps the caller's list itself, so changes made to that list afterwards are seen
	 * here.
	 */
	private ArrayList<RouteControl> routeControls;
	/**
	 * Lower and upper department codes of a range, held as strings; the bounds are neither
	 * compared nor checked here.
	 */
	private String minPackingDepartmentCode;
	private String maxPackingDepartmentCode;
	private boolean skipDepartments;
	/**
	 * An int with no named values here, 0 until set.
	 */
	private int ssRestrictGeneratePN;
	private boolean fromExchangeCart;
	private boolean splitByReference;
	private boolean generatePrePackingNotes;
	private boolean filterForInternalBU;
	/**
	 * The serviced plant is a bare id, while the processing business unit below is held as an
	 * object.
	 */
	private long servicedPlantID;
	private BusinessUnit processingBusinessUnit;
	private String dialogCode;
	/**
	 * processingFileName and webServiceLogID give context for the run; they stay at their
	 * defaults, null and 0, unless set.
	 */
	private String processingFileName;
	private long webServiceLogID;

	public long getLdeliveryDate()
	{
		return ldeliveryDate;
	}

	public void setLdeliveryDate(long ldeliveryDate)
	{
		this.ldeliveryDate = ldeliveryDate;
	}

	public long getLproductionDate()
	{
		return lproductionDate;
	}

	public void setLproductionDate(long lproductionDate)
	{
		this.lproductionDate = lproductionDate;
	}

	public long getLpackDeadlineDate()
	{
		return lpackDeadlineDate;
	}

	public void setLpackDeadlineDate(long lpackDeadlineDate)
	{
		this.lpackDeadlineDate = lpackDeadlineDate;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Date getProductionDate()
	{
		return productionDate;
	}

	public void setProductionDate(Date productionDate)
	{
		this.productionDate = productionDate;
	}

	public String getPlantCode()
	{
		return plantCode;
	}

	public void setPlantCode(String plantCode)
	{
		this.plantCode = plantCode;
	}

	public ArrayList<RouteControl> getRouteControls()
	{
		return routeControls;
	}

	public void setRouteControls(ArrayList<RouteControl> routeControls)
	{
		this.routeControls = routeControls;
	}

	public String getMinPackingDepartmentCode()
	{
		return minPackingDepartmentCode;
	}

	public void setMinPackingDepartmentCode(String minPackingDepartmentCode)
	{
		this.minPackingDepartmentCode = minPackingDepartmentCode;
	}

	public String getMaxPackingDepartmentCode()
	{
		return maxPackingDepartmentCode;
	}

	public void setMaxPackingDepartmentCode(String maxPackingDepartmentCode)
	{
		this.maxPackingDepartmentCode = maxPackingDepartmentCode;
	}

	public boolean isSkipDepartments()
	{
		return skipDepartments;
	}

	public void setSkipDepartments(boolean skipDepartments)
	{
		this.skipDepartments = skipDepartments;
	}

	public int getSsRestrictGeneratePN()
	{
		return ssRestrictGeneratePN;
	}

	public void setSsRestrictGeneratePN(int ssRestrictGeneratePN)
	{
		this.ssRestrictGeneratePN = ssRestrictGeneratePN;
	}

	public boolean isFromExchangeCart()
	{
		return fromExchangeCart;
	}

	public void setFromExchangeCart(boolean fromExchangeCart)
	{
		this.fromExchangeCart = fromExchangeCart;
	}

	public boolean isSplitByReference()
	{
		return splitByReference;
	}

	public void setSplitByReference(boolean splitByReference)
	{
		this.splitByReference = splitByReference;
	}

	public boolean isGeneratePrePackingNotes()
	{
		return generatePrePackingNotes;
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes)
	{
		this.generatePrePackingNotes = generatePrePackingNotes;
	}

	public boolean isFilterForInternalBU()
	{
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU)
	{
		this.filterForInternalBU = filterForInternalBU;
	}

	public long getServicedPlantID()
	{
		return servicedPlantID;
	}

	public void setServicedPlantID(long servicedPlantID)
	{
		this.servicedPlantID = servicedPlantID;
	}

	public BusinessUnit getProcessingBusinessUnit()
	{
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit)
	{
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public String getDialogCode()
	{
		return dialogCode;
	}

	public void setDialogCode(String dialogCode)
	{
		this.dialogCode = dialogCode;
	}

	public String getProcessingFileName()
	{
		return processingFileName;
	}

	public void setProcessingFileName(String processingFileName)
	{
		this.processingFileName = processingFileName;
	}

	public long getWebServiceLogID()
	{
		return webServiceLogID;
	}

	public void setWebServiceLogID(long webServiceLogID)
	{
		this.webServiceLogID = webServiceLogID;
	}

	public Time getPackDeadlineDate()
	{
		return packDeadlineDate;
	}

	public void setPackDeadlineDate(Time packDeadlineDate)
	{
		this.packDeadlineDate = packDeadlineDate;
	}
}
