/*
 * Holds one item of a packing note as a note number, a customer product ID and an id code string;
 * idCode stays null until set.
 */
package obvatia.dto.la;

public class LAPackingNoteItemDTO
{
	private long noteNumber;
	private long customerProductID;
	private String idCode;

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

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}
}
