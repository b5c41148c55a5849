/*
 * Flattens one standard delivery line, together with its contract product and the product, size,
 * fm, distribution point, delivery scheme and season labels it uses, and ends in one stored
 * compliance flag. Two parallel field sets, contractProduct* and sdl*, each carry an ID, start
 * date, end date, system user and timestamp. Everything is filled through setters; nothing here
 * compares the fields or computes compliant.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/** A standard delivery line of a contract product at a customer, and whether its delivery scheme complies with the contract. */
public class DTODeliveryCompliancyStatus extends PersistentObject
{
	/**
	 * contractProductID and sdlID are separate keys; the id given to PersistentObject is a third
	 * value that this class does not relate to either.
	 */
	private long contractProductID;
	private int billingMethod;
	/**
	 * The contract product's dates are independent of sdlStartDate and sdlEndDate; no check ties
	 * one period to the other, and all are null until set.
	 */
	private Date contractProductStartDate;
	private Date contractProductEndDate;
	/**
	 * A long ID that reads 0 until set, paired with a Timestamp whose getter returns the stored
	 * object, so changing that object changes this record.
	 */
	private long contractProductSystemUser;
	private Timestamp contractProductTimestamp;
	/**
	 * Spelled Id, not ID, unlike the other ID fields; the accessors follow that spelling, so
	 * mapping by property name must use productListPerCustomerId.
	 */
	private long productListPerCustomerId;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeID;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * fmID, fmCode and fmDescription follow the same ID, code and description pattern as product
	 * and size.
	 */
	private long fmID;
	private String fmCode;
	private String fmDescription;
	private long distributionPointID;
	private String distributionPointDesc;
	private long deliverySchemeID;
	private String deliverySchemeCode;
	private String deliverySchemeDesc;
	/**
	 * An int stored as given; compliant is not derived from it in this class.
	 */
	private int deliverySchemeFrequency;
	private long seasonID;
	private String seasonCode;
	/**
	 * Season and season type are carried separately, each with its own ID and code, plus a
	 * description for the type.
	 */
	private long seasonTypeID;
	private String seasonTypeCode;
	private String seasonTypeDesc;
	/**
	 * The sdl fields repeat the contract product's ID, dates, system user and timestamp pattern
	 * for the delivery line itself.
	 */
	private long sdlID;
	private Date sdlStartDate;
	private Date sdlEndDate;
	private long sdlSystemUser;
	private Timestamp sdlTimestamp;
	/**
	 * Defaults to false, so a row never passed through setCompliant reads as not compliant.
	 */
	private boolean compliant;

	/**
	 * For callers that fill everything through setters; it passes no id and relies on
	 * PersistentObject's no-argument constructor.
	 */
	public DTODeliveryCompliancyStatus()
	{
	}

	public DTODeliveryCompliancyStatus(long id)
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

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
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

	public long getContractProductSystemUser()
	{
		return contractProductSystemUser;
	}

	public void setContractProductSystemUser(long contractProductSystemUser)
	{
		this.contractProductSystemUser = contractProductSystemUser;
	}

	public Timestamp getContractProductTimestamp()
	{
		return contractProductTimestamp;
	}

	public void setContractProductTimestamp(Timestamp contractProductTimestamp)
	{
		this.contractProductTimestamp = contractProductTimestamp;
	}

	public long getProductListPerCustomerId()
	{
		return productListPerCustomerId;
	}

	public void setProductListPerCustomerId(long productListPerCustomerId)
	{
		this.productListPerCustomerId = productListPerCustomerId;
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

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public String getDistributionPointDesc()
	{
		return distributionPointDesc;
	}

	public void setDistributionPointDesc(String distributionPointDesc)
	{
		this.distributionPointDesc = distributionPointDesc;
	}

	public long getDeliverySchemeID()
	{
		return deliverySchemeID;
	}

	public void setDeliverySchemeID(long deliverySchemeID)
	{
		this.deliverySchemeID = deliverySchemeID;
	}

	public String getDeliverySchemeCode()
	{
		return deliverySchemeCode;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode)
	{
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public String getDeliverySchemeDesc()
	{
		return deliverySchemeDesc;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc)
	{
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public int getDeliverySchemeFrequency()
	{
		return deliverySchemeFrequency;
	}

	public void setDeliverySchemeFrequency(int deliverySchemeFrequency)
	{
		this.deliverySchemeFrequency = deliverySchemeFrequency;
	}

	public long getSeasonID()
	{
		return seasonID;
	}

	public void setSeasonID(long seasonID)
	{
		this.seasonID = seasonID;
	}

	public String getSeasonCode()
	{
		return seasonCode;
	}

	public void setSeasonCode(String seasonCode)
	{
		this.seasonCode = seasonCode;
	}

	public long getSeasonTypeID()
	{
		return seasonTypeID;
	}

	public void setSeasonTypeID(long seasonTypeID)
	{
		this.seasonTypeID = seasonTypeID;
	}

	public String getSeasonTypeCode()
	{
		return seasonTypeCode;
	}

	public void setSeasonTypeCode(String seasonTypeCode)
	{
		this.seasonTypeCode = seasonTypeCode;
	}

	public String getSeasonTypeDesc()
	{
		return seasonTypeDesc;
	}

	public void setSeasonTypeDesc(String seasonTypeDesc)
	{
		this.seasonTypeDesc = seasonTypeDesc;
	}

	public long getSdlID()
	{
		return sdlID;
	}

	public void setSdlID(long sdlID)
	{
		this.sdlID = sdlID;
	}

	public Date getSdlStartDate()
	{
		return sdlStartDate;
	}

	public void setSdlStartDate(Date sdlStartDate)
	{
		this.sdlStartDate = sdlStartDate;
	}

	public Date getSdlEndDate()
	{
		return sdlEndDate;
	}

	public void setSdlEndDate(Date sdlEndDate)
	{
		this.sdlEndDate = sdlEndDate;
	}

	public long getSdlSystemUser()
	{
		return sdlSystemUser;
	}

	public void setSdlSystemUser(long sdlSystemUser)
	{
		this.sdlSystemUser = sdlSystemUser;
	}

	public Timestamp getSdlTimestamp()
	{
		return sdlTimestamp;
	}

	public void setSdlTimestamp(Timestamp sdlTimestamp)
	{
		this.sdlTimestamp = sdlTimestamp;
	}

	public boolean isCompliant()
	{
		return compliant;
	}

	public void setCompliant(boolean compliant)
	{
		this.compliant = compliant;
	}
}
