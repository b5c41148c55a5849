/*
 * Describes one contract product as the customer has it. It holds the contract product's billing
 * method and dates, the product, size and fm by id, code and description, the customer's own dates
 * with the user and timestamp kept with them, and the compliance result. Instances are persistent
 * objects, built with or without an id. The result is stored, not computed: a caller sets
 * compliant, fills nonCompliantAttributes and adds one DTOProductAttributeCompliancyStatus per
 * compared attribute to the attributes list.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

/** A contract product as the customer has it, and whether the customer's product complies with the contract. */
public class DTOProductCompliancyStatus extends PersistentObject
{
	private long contractProductID;
	/**
	 * An int code whose values this class neither checks nor names.
	 */
	private int contractProductBillingMethod;
	private Date contractProductStartDate;
	private Date contractProductEndDate;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeID;
	private String sizeCode;
	private String sizeDescription;
	private long fmID;
	private String fmCode;
	private String fmDescription;
	/**
	 * The customer's own dates, separate from the contract product's dates above; nothing here
	 * keeps one range inside the other.
	 */
	private Date plpcStartDate;
	private Date plpcEndDate;
	private long plpcSystemUser;
	private Timestamp plpcTimestamp;
	/**
	 * False until set. No code here derives it from attributes or nonCompliantAttributes, so the
	 * caller keeps the three in agreement.
	 */
	private boolean compliant;
	/**
	 * Starts as an empty string rather than null, so it can be shown or appended to at once; only
	 * a setter call can make it null.
	 */
	private String nonCompliantAttributes = "";
	/**
	 * Starts as an empty mutable list. getAttributes returns this same list, so callers add rows
	 * to it directly, while setAttributes replaces it with whatever list is passed, null included.
	 */
	private List<DTOProductAttributeCompliancyStatus> attributes = new ArrayList<>();

	public DTOProductCompliancyStatus()
	{
	}

	/**
	 * Hands the id to PersistentObject; the no-argument constructor leaves the id to that class's
	 * own default.
	 */
	public DTOProductCompliancyStatus(long id)
	{
		super(id);
	}

	public long getContractProductID()
	{
		return contractProductID;
	}

	public void setContractProductID(long contractProductID)
	{
		this.contractProductID = contractProductID;
	}

	public int getContractProductBillingMethod()
	{
		return contractProductBillingMethod;
	}

	public void setContractProductBillingMethod(int contractProductBillingMethod)
	{
		this.contractProductBillingMethod = contractProductBillingMethod;
	}

	public Date getContractProductStartDate()
	{
		return contractProductStartDate;
	}

	public void setContractProductStartDate(Date contractProductStartDate)
	{
		this.contractProductStartDate = contractProductStartDate;
	}

	public Date getContractProductEndDate()
	{
		return contractProductEndDate;
	}

	public void setContractProductEndDate(Date contractProductEndDate)
	{
		this.contractProductEndDate = contractProductEndDate;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public long getFmID()
	{
		return fmID;
	}

	public void setFmID(long fmID)
	{
		this.fmID = fmID;
	}

	public String getFmCode()
	{
		return fmCode;
	}

	public void setFmCode(String fmCode)
	{
		this.fmCode = fmCode;
	}

	public String getFmDescription()
	{
		return fmDescription;
	}

	public void setFmDescription(String fmDescription)
	{
		this.fmDescription = fmDescription;
	}

	public Date getPlpcStartDate()
	{
		return plpcStartDate;
	}

	public void setPlpcStartDate(Date plpcStartDate)
	{
		this.plpcStartDate = plpcStartDate;
	}

	public Date getPlpcEndDate()
	{
		return plpcEndDate;
	}

	public void setPlpcEndDate(Date plpcEndDate)
	{
		this.plpcEndDate = plpcEndDate;
	}

	public long getPlpcSystemUser()
	{
		return plpcSystemUser;
	}

	public void setPlpcSystemUser(long plpcSystemUser)
	{
		this.plpcSystemUser = plpcSystemUser;
	}

	public Timestamp getPlpcTimestamp()
	{
		return plpcTimestamp;
	}

	public void setPlpcTimestamp(Timestamp plpcTimestamp)
	{
		this.plpcTimestamp = plpcTimestamp;
	}

	public boolean isCompliant()
	{
		return compliant;
	}

	public void setCompliant(boolean compliant)
	{
		this.compliant = compliant;
	}

	public String getNonCompliantAttributes()
	{
		return nonCompliantAttributes;
	}

	public void setNonCompliantAttributes(String nonCompliantAttributes)
	{
		this.nonCompliantAttributes = nonCompliantAttributes;
	}

	public List<DTOProductAttributeCompliancyStatus> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(List<DTOProductAttributeCompliancyStatus> attributes)
	{
		this.attributes = attributes;
	}
}
