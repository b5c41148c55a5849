/*
 * Carries one packing note header together with its lines and items. The header and each child
 * type have their own noteNumber field, and nothing here keeps those numbers in step.
 */
package obvatia.dto.la;

import java.util.ArrayList;
import java.util.List;

public class LAPackingNoteHeaderDTO
{
	private long noteNumber;
	private long customerID;
	private long consumptionPointID;
	/**
	 * Declared as ArrayList, unlike the item list, so the setter only takes an ArrayList; both
	 * lists stay null until set.
	 */
	private ArrayList<LAPackingNoteLineDTO> packingNoteLines;
	/**
	 * The delivery date is a long, not a date type; nothing here fixes its unit.
	 */
	private long deliveryDate;
	private List<LAPackingNoteItemDTO> packingNoteItems;

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getConsumptionPointID()
	{
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID)
	{
		this.consumptionPointID = consumptionPointID;
	}

	public ArrayList<LAPackingNoteLineDTO> getPackingNoteLines()
	{
		return packingNoteLines;
	}

	public void setPackingNoteLines(ArrayList<LAPackingNoteLineDTO> packingNoteLines)
	{
		this.packingNoteLines = packingNoteLines;
	}

	public long getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public List<LAPackingNoteItemDTO> getPackingNoteItems()
	{
		return packingNoteItems;
	}

	public void setPackingNoteItems(List<LAPackingNoteItemDTO> packingNoteItems)
	{
		this.packingNoteItems = packingNoteItems;
	}
}
