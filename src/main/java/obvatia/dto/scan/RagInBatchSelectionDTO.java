/*
 * Collects the selection criteria for picking items into a rag batch: customer and stock-related
 * ids, a location, a flag and flag type, a rag reason, pool, stock and stay filters, switches for
 * including assigned and returned items, and min/max ranges over customer, department, wearer and
 * employee numbers, over product, size and quality-grade codes, and over several dates. The class
 * applies none of these itself. Every setter accepts any value, including a min above its max.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.RagReason;

public class RagInBatchSelectionDTO implements Serializable
{
	/**
	 * Fixed so that serialized instances are checked against this value rather than against a
	 * computed one.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * An int code with no validation; it is 0 until set.
	 */
	private int flagType;

	/**
	 * These ids are 0 until set, and the class gives 0 no special meaning.
	 */
	private long customerRelatedID;
	private long customerStockRelatedID;
	/**
	 * Null until set; it is stored and returned as the same object.
	 */
	private Flag flag;
	private long locationID;
	/** -1: the bound of the range is not set */
	private long maxCustomerNo = -1;
	/**
	 * Date bounds have no sentinel like the -1 of the long bounds; they start null.
	 */
	private Date maxDate;
	/**
	 * Starts at -1 like maxCustomerNo, so an unset bound stays distinguishable from a real 0.
	 */
	private long maxDepartmentNo = -1;
	private Date maxFlagDate;
	private Date maxLastScannedDate;
	/**
	 * String code bounds also start null, and the DTO defines no ordering for comparing them.
	 */
	private String maxProductCode;
	private String maxQualityGradeCode;
	private String maxSizeCode;
	/**
	 * Both wearer bounds start at -1, meaning not set.
	 */
	private long maxWearerEmpNo = -1;
	private long maxWearerNo = -1;
	/**
	 * Lower bound counterpart of maxCustomerNo, also -1 when not set. For example, min 100 with
	 * max -1 leaves only the lower bound set.
	 */
	private long minCustomerNo = -1;
	private Date minDate;
	private long minDepartmentNo = -1;
	private Date minFlagDate;
	private Date minLastScannedDate;
	private String minProductCode;
	private String minQualityGradeCode;
	private String minSizeCode;
	private long minWearerEmpNo = -1;
	private long minWearerNo = -1;
	/**
	 * Null until set.
	 */
	private RagReason ragReason;
	/**
	 * Both include switches start false until set true.
	 */
	private boolean includeAssigned;
	private boolean includeReturned;
	/**
	 * The pool and stock types are int codes, 0 until set, and are not checked here.
	 */
	private int poolType;
	/**
	 * The list reference is stored and returned as is, so changes the caller makes after setting
	 * it show through; it is null until set.
	 */
	private List<Stay> includedStayList;
	private int stockType;

	public long getCustomerRelatedID()
	{
		return customerRelatedID;
	}

	public void setCustomerRelatedID(long customerRelatedID)
	{
		this.customerRelatedID = customerRelatedID;
	}

	public long getCustomerStockRelatedID()
	{
		return customerStockRelatedID;
	}

	public void setCustomerStockRelatedID(long customerStockRelatedID)
	{
		this.customerStockRelatedID = customerStockRelatedID;
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public long getLocationID()
	{
		return locationID;
	}

	public void setLocationID(long locationID)
	{
		this.locationID = locationID;
	}

	public long getMaxCustomerNo()
	{
		return maxCustomerNo;
	}

	/**
	 * Passing -1 marks the bound as not set again.
	 */
	public void setMaxCustomerNo(long maxCustomerNo)
	{
		this.maxCustomerNo = maxCustomerNo;
	}

	public Date getMaxDate()
	{
		return maxDate;
	}

	public void setMaxDate(Date maxDate)
	{
		this.maxDate = maxDate;
	}

	public long getMaxDepartmentNo()
	{
		return maxDepartmentNo;
	}

	public void setMaxDepartmentNo(long maxDepartmentNo)
	{
		this.maxDepartmentNo = maxDepartmentNo;
	}

	public Date getMaxFlagDate()
	{
		return maxFlagDate;
	}

	public void setMaxFlagDate(Date maxFlagDate)
	{
		this.maxFlagDate = maxFlagDate;
	}

	public Date getMaxLastScannedDate()
	{
		return maxLastScannedDate;
	}

	public void setMaxLastScannedDate(Date maxLastScannedDate)
	{
		this.maxLastScannedDate = maxLastScannedDate;
	}

	public String getMaxProductCode()
	{
		return maxProductCode;
	}

	public void setMaxProductCode(String maxProductCode)
	{
		this.maxProductCode = maxProductCode;
	}

	public String getMaxQualityGradeCode()
	{
		return maxQualityGradeCode;
	}

	public void setMaxQualityGradeCode(String maxQualityGradeCode)
	{
		this.maxQualityGradeCode = maxQualityGradeCode;
	}

	public String getMaxSizeCode()
	{
		return maxSizeCode;
	}

	public void setMaxSizeCode(String maxSizeCode)
	{
		this.maxSizeCode = maxSizeCode;
	}

	public long getMaxWearerEmpNo()
	{
		return maxWearerEmpNo;
	}

	public void setMaxWearerEmpNo(long maxWearerEmpNo)
	{
		this.maxWearerEmpNo = maxWearerEmpNo;
	}

	public long getMaxWearerNo()
	{
		return maxWearerNo;
	}

	public void setMaxWearerNo(long maxWearerNo)
	{
		this.maxWearerNo = maxWearerNo;
	}

	public long getMinCustomerNo()
	{
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo)
	{
		this.minCustomerNo = minCustomerNo;
	}

	public Date getMinDate()
	{
		return minDate;
	}

	public void setMinDate(Date minDate)
	{
		this.minDate = minDate;
	}

	public long getMinDepartmentNo()
	{
		return minDepartmentNo;
	}

	public void setMinDepartmentNo(long minDepartmentNo)
	{
		this.minDepartmentNo = minDepartmentNo;
	}

	public Date getMinFlagDate()
	{
		return minFlagDate;
	}

	public void setMinFlagDate(Date minFlagDate)
	{
		this.minFlagDate = minFlagDate;
	}

	public Date getMinLastScannedDate()
	{
		return minLastScannedDate;
	}

	public void setMinLastScannedDate(Date minLastScannedDate)
	{
		this.minLastScannedDate = minLastScannedDate;
	}

	public String getMinProductCode()
	{
		return minProductCode;
	}

	public void setMinProductCode(String minProductCode)
	{
		this.minProductCode = minProductCode;
	}

	public String getMinQualityGradeCode()
	{
		return minQualityGradeCode;
	}

	public void setMinQualityGradeCode(String minQualityGradeCode)
	{
		this.minQualityGradeCode = minQualityGradeCode;
	}

	public String getMinSizeCode()
	{
		return minSizeCode;
	}

	public void setMinSizeCode(String minSizeCode)
	{
		this.minSizeCode = minSizeCode;
	}

	public long getMinWearerEmpNo()
	{
		return minWearerEmpNo;
	}

	public void setMinWearerEmpNo(long minWearerEmpNo)
	{
		this.minWearerEmpNo = minWearerEmpNo;
	}

	public long getMinWearerNo()
	{
		return minWearerNo;
	}

	public void setMinWearerNo(long minWearerNo)
	{
		this.minWearerNo = minWearerNo;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public void setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
	}

	public boolean isIncludeAssigned()
	{
		return includeAssigned;
	}

	public void setIncludeAssigned(boolean includeAssigned)
	{
		this.includeAssigned = includeAssigned;
	}

	public boolean isIncludeReturned()
	{
		return includeReturned;
	}

	public void setIncludeReturned(boolean includeReturned)
	{
		this.includeReturned = includeReturned;
	}

	public int getFlagType()
	{
		return flagType;
	}

	public void setFlagType(int flagType)
	{
		this.flagType = flagType;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Stay> getIncludedStayList()
	{
		return includedStayList;
	}

	public void setIncludedStayList(List<Stay> includedStayList)
	{
		this.includedStayList = includedStayList;
	}

	public int getPoolType()
	{
		return poolType;
	}

	public void setPoolType(int poolType)
	{
		this.poolType = poolType;
	}

	public int getStockType()
	{
		return stockType;
	}

	public void setStockType(int stockType)
	{
		this.stockType = stockType;
	}
}
