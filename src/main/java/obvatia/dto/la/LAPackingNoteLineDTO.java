/*
 * Holds one line of a packing note: the note number, the customer product, its packing sequence
 * and the expected quantity, all plain numbers that start at 0.
 */
package obvatia.dto.la;

public class LAPackingNoteLineDTO
{
	private long noteNumber;
	private long customerProductID;
	private int packingSequence;
	private int expectedQty;

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public long getCustomerProductID()
	{
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID)
	{
		this.customerProductID = customerProductID;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}

	public int getExpectedQty()
	{
		return expectedQty;
	}

	/**
	 * No check is made, so a zero or negative quantity is stored as given.
	 */
	public void setExpectedQty(int expectedQty)
	{
		this.expectedQty = expectedQty;
	}
}
