package obvatia.bl.scan;

import java.sql.Date;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

/** A flag as set on a unique item: the flag (its id is the flag's), from a start date, with a free text. */
public class UniqueItemFlag extends Flag implements IPOChild
{
	private static final long serialVersionUID = 1L;

	private Date startDate;
	private String freeText;
	private TreatmentType treatmentType;
	private long uniqueItemID;
	/**
	 * dbFlag starts as 'X'. Only the copying constructor sets 'I'; any other value comes through
	 * setDbFlag.
	 */
	private char dbFlag = 'X';

	public UniqueItemFlag()
	{
		super(-1);
	}

	public UniqueItemFlag(long flagID)
	{
		super(flagID);
	}

	/** The flag set from the start date, with the free text (may be null). */
	public UniqueItemFlag(Flag flag, Date startDate, String freeText)
	{
		// The id is the flag's own id, so the same flag on two items gives two objects with one
		// id, told apart by uniqueItemID. The flag must not be null.
		super(flag.getID());
		// Each Flag property is copied one by one, so a property added to Flag is not carried over
		// unless it is added here.
		setCode(flag.getCode());
		setFlagType(flag.getFlagType());
		setAllDescriptions(flag.getAllDescriptions());
		setAutoFlag(flag.isAutoFlag());
		setAutoNotSelectableFlag(flag.isAutoNotSelectableFlag());
		setProhibitDelivery(flag.isProhibitDelivery());
		setAssignFlagCancelScan(flag.isAssignFlagCancelScan());
		setTransfer(flag.getTransfer());
		// This constructor leaves treatmentType null and uniqueItemID 0.
		this.startDate = startDate;
		this.freeText = freeText;
		this.dbFlag = 'I';
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public String getFreeText()
	{
		return freeText;
	}

	public void setFreeText(String freeText)
	{
		this.freeText = freeText;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
