/*
 * A persistent queue entry that holds the label printer as an object but the layout and unique
 * item only as ids, plus copies, creation time and a printed flag; accessors store and return
 * values unchanged.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** A label waiting to be printed: the printer, the layout and the unique item it is for. */
public class PrintQueue extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private LabelPrinter labelPrinter;
	private long labelLayoutID;
	private long uniqueItemID;
	private String idCode;
	/**
	 * Starts at 1 copy; the setter stores any value, including 0 or negatives, without a check.
	 */
	private int numberOfCopies = 1;
	private Timestamp creationDate;
	/**
	 * False for a new entry until setPrinted(true) is called.
	 */
	private boolean printed;

	public PrintQueue()
	{
		// New entries start with id -1.
		super(-1);
	}

	public PrintQueue(long id)
	{
		super(id);
	}

	public LabelPrinter getLabelPrinter()
	{
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter)
	{
		this.labelPrinter = labelPrinter;
	}

	public long getLabelLayoutID()
	{
		return labelLayoutID;
	}

	public void setLabelLayoutID(long labelLayoutID)
	{
		this.labelLayoutID = labelLayoutID;
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public int getNumberOfCopies()
	{
		return numberOfCopies;
	}

	public void setNumberOfCopies(int numberOfCopies)
	{
		this.numberOfCopies = numberOfCopies;
	}

	public Timestamp getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate)
	{
		this.creationDate = creationDate;
	}

	public boolean isPrinted()
	{
		return printed;
	}

	public void setPrinted(boolean printed)
	{
		this.printed = printed;
	}
}
