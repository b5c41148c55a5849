/*
 * Holds the item's id and primary and secondary ids with the ids and codes of its product, size
 * and quality grade, two day counts, a wash total, two flags and two dates. It can be created
 * empty and filled through setters, or built in one step through the all-fields constructor.
 * Either way, every getter returns the stored value as is.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/** A unique item in a stock room location as the stock correction lists it. */
public class DTOUniqueItemInfoForCorrection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * primaryID and secondaryID are kept as separate strings, with no format or uniqueness check
	 * here.
	 */
	private String primaryID;
	/**
	 * lastOnStockDate is a java.sql.Date that maps to an SQL DATE, while lastScanDate below is a
	 * java.sql.Timestamp that also keeps the time of day.
	 */
	private Date lastOnStockDate;
	private int daysInStockPrevious;
	private int daysInCircPrevIssue;
	private int washesTotal;
	/**
	 * scannedCorrection and oos are independent flags, and this class sets neither from the other
	 * or from any count.
	 */
	private boolean scannedCorrection;
	private String secondaryID;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeDefinitionID;
	private String sizeCode;
	/**
	 * Product, size definition and quality grade each come as an id and a code, and nothing here
	 * checks that each pair agrees.
	 */
	private long qualityGradeID;
	private String qualityGradeCode;
	private Timestamp lastScanDate;
	private boolean oos;

	/**
	 * Leaves ids and counts at 0, flags false and strings and dates null, for callers that fill
	 * the object through setters.
	 */
	public DTOUniqueItemInfoForCorrection()
	{
	}

	/**
	 * Takes all seventeen fields by position, in declaration order. Several neighbouring
	 * parameters share a type, such as the three ints daysInStockPrevious, daysInCircPrevIssue and
	 * washesTotal, so passing them in the wrong order still compiles and silently swaps the
	 * values. For example, passing 12, 40, 7 in those slots sets daysInStockPrevious to 12,
	 * daysInCircPrevIssue to 40 and washesTotal to 7.
	 */
	public DTOUniqueItemInfoForCorrection(long id, String primaryID, Date lastOnStockDate, int daysInStockPrevious, int daysInCircPrevIssue, int washesTotal, boolean scannedCorrection, String secondaryID, long productID,
			String productCode, String productDescription, long sizeDefinitionID, String sizeCode, long qualityGradeID, String qualityGradeCode, Timestamp lastScanDate, boolean oos)
	{
		this.id = id;
		this.primaryID = primaryID;
		this.lastOnStockDate = lastOnStockDate;
		this.daysInStockPrevious = daysInStockPrevious;
		this.daysInCircPrevIssue = daysInCircPrevIssue;
		this.washesTotal = washesTotal;
		this.scannedCorrection = scannedCorrection;
		this.secondaryID = secondaryID;
		this.productID = productID;
		this.productCode = productCode;
		this.productDescription = productDescription;
		this.sizeDefinitionID = sizeDefinitionID;
		this.sizeCode = sizeCode;
		this.qualityGradeID = qualityGradeID;
		this.qualityGradeCode = qualityGradeCode;
		this.lastScanDate = lastScanDate;
		this.oos = oos;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public Date getLastOnStockDate()
	{
		return lastOnStockDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate)
	{
		this.lastOnStockDate = lastOnStockDate;
	}

	public int getDaysInStockPrevious()
	{
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious)
	{
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public int getDaysInCircPrevIssue()
	{
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue)
	{
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getWashesTotal()
	{
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal)
	{
		this.washesTotal = washesTotal;
	}

	public boolean isScannedCorrection()
	{
		return scannedCorrection;
	}

	public void setScannedCorrection(boolean scannedCorrection)
	{
		this.scannedCorrection = scannedCorrection;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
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

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public long getQualityGradeID()
	{
		return qualityGradeID;
	}

	public void setQualityGradeID(long qualityGradeID)
	{
		this.qualityGradeID = qualityGradeID;
	}

	public String getQualityGradeCode()
	{
		return qualityGradeCode;
	}

	public void setQualityGradeCode(String qualityGradeCode)
	{
		this.qualityGradeCode = qualityGradeCode;
	}

	public Timestamp getLastScanDate()
	{
		return lastScanDate;
	}

	public void setLastScanDate(Timestamp lastScanDate)
	{
		this.lastScanDate = lastScanDate;
	}

	public boolean isOos()
	{
		return oos;
	}

	public void setOos(boolean oos)
	{
		this.oos = oos;
	}
}
