/*
 * A small holder for a packing note's id, note number and delivery date, with plain accessors;
 * both longs read 0 and the date reads null until set.
 */
package obvatia.bl.delivery;

import java.sql.Date;

public class PackingNoteMinInfoDTO
{
	private long packingNoteID;
	private long noteNumber;
	private Date deliveryDate;

	public long getPackingNoteID()
	{
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID)
	{
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}
}
