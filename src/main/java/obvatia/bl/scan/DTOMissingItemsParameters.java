/*
 * Carries min and max bounds for chain code, customer number, department number, fin code, product
 * code, size code, wearer number and stay code, plus a status code and a notScannedAfter date,
 * between layers. Every field is a plain getter and setter pair, so the bounds pass on exactly as
 * set and nothing here keeps a min at or below its max.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

public class DTOMissingItemsParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * String bounds such as this one start as null, while the long bounds start at 0, so an unset
	 * string bound reads as null and an unset numeric bound reads as 0.
	 */
	private String maxChainCode;
	/**
	 * Numeric maxima default to 0, so a caller that sets only the minimum leaves a range such as
	 * min 10, max 0, which this class accepts as given.
	 */
	private long maxCustomerNo;
	private long maxDepartmentNo;
	private String maxFinCode;
	private String maxProductCode;
	private String maxSizeCode;
	private long maxWearerNo;
	private String minChainCode;
	private long minCustomerNo;
	private long minDepartmentNo;
	private String minFinCode;
	private String minProductCode;
	private String minSizeCode;
	private long minWearerNo;
	/**
	 * A java.sql.Date that stays null until setNotScannedAfter is called.
	 */
	private Date notScannedAfter;
	/**
	 * Stay bounds are Strings, while FinalInspectionScannedItem keeps its stay number as an int.
	 */
	private String minStayCode;
	/**
	 * A single status code rather than a min and max pair, unlike the other filters.
	 */
	private String statusCode;
	/**
	 * Declared apart from minStayCode but paired with it through getMaxStayCode and
	 * setMaxStayCode.
	 */
	private String maxStayCode;

	public String getMaxChainCode()
	{
		return maxChainCode;
	}

	public void setMaxChainCode(String maxChainCode)
	{
		this.maxChainCode = maxChainCode;
	}

	public long getMaxCustomerNo()
	{
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo)
	{
		this.maxCustomerNo = maxCustomerNo;
	}

	public long getMaxDepartmentNo()
	{
		return maxDepartmentNo;
	}

	public void setMaxDepartmentNo(long maxDepartmentNo)
	{
		this.maxDepartmentNo = maxDepartmentNo;
	}

	public String getMaxFinCode()
	{
		return maxFinCode;
	}

	public void setMaxFinCode(String maxFinCode)
	{
		this.maxFinCode = maxFinCode;
	}

	public String getMaxProductCode()
	{
		return maxProductCode;
	}

	public void setMaxProductCode(String maxProductCode)
	{
		this.maxProductCode = maxProductCode;
	}

	public String getMaxSizeCode()
	{
		return maxSizeCode;
	}

	public void setMaxSizeCode(String maxSizeCode)
	{
		this.maxSizeCode = maxSizeCode;
	}

	public long getMaxWearerNo()
	{
		return maxWearerNo;
	}

	public void setMaxWearerNo(long maxWearerNo)
	{
		this.maxWearerNo = maxWearerNo;
	}

	public String getMinChainCode()
	{
		return minChainCode;
	}

	public void setMinChainCode(String minChainCode)
	{
		this.minChainCode = minChainCode;
	}

	public long getMinCustomerNo()
	{
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo)
	{
		this.minCustomerNo = minCustomerNo;
	}

	public long getMinDepartmentNo()
	{
		return minDepartmentNo;
	}

	public void setMinDepartmentNo(long minDepartmentNo)
	{
		this.minDepartmentNo = minDepartmentNo;
	}

	public String getMinFinCode()
	{
		return minFinCode;
	}

	public void setMinFinCode(String minFinCode)
	{
		this.minFinCode = minFinCode;
	}

	public String getMinProductCode()
	{
		return minProductCode;
	}

	public void setMinProductCode(String minProductCode)
	{
		this.minProductCode = minProductCode;
	}

	public String getMinSizeCode()
	{
		return minSizeCode;
	}

	public void setMinSizeCode(String minSizeCode)
	{
		this.minSizeCode = minSizeCode;
	}

	public long getMinWearerNo()
	{
		return minWearerNo;
	}

	public void setMinWearerNo(long minWearerNo)
	{
		this.minWearerNo = minWearerNo;
	}

	public Date getNotScannedAfter()
	{
		return notScannedAfter;
	}

	public void setNotScannedAfter(Date notScannedAfter)
	{
		this.notScannedAfter = notScannedAfter;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getMinStayCode()
	{
		return minStayCode;
	}

	public void setMinStayCode(String minStayCode)
	{
		this.minStayCode = minStayCode;
	}

	public String getMaxStayCode()
	{
		return maxStayCode;
	}

	public void setMaxStayCode(String maxStayCode)
	{
		this.maxStayCode = maxStayCode;
	}
}
