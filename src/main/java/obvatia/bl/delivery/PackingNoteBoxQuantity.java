/*
 * Records the delivered quantity of one packing note line in one box as a persisted object,
 * linking a PackingNoteBox and a PackingNoteLine by reference.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteBoxQuantity extends PersistentObject
{
	private PackingNoteBox packingNoteBox;
	private PackingNoteLine packingNoteLine;
	/**
	 * An int, 0 until set; nothing here checks it against the line or box, so negative values are
	 * stored as given.
	 */
	private int deliveredQuantity;

	public PackingNoteBoxQuantity()
	{
	}

	public PackingNoteBoxQuantity(long id)
	{
		super(id);
	}

	public PackingNoteBox getPackingNoteBox()
	{
		return packingNoteBox;
	}

	public void setPackingNoteBox(PackingNoteBox packingNoteBox)
	{
		this.packingNoteBox = packingNoteBox;
	}

	public PackingNoteLine getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
	}

	public int getDeliveredQuantity()
	{
		return deliveredQuantity;
	}

	public void setDeliveredQuantity(int deliveredQuantity)
	{
		this.deliveredQuantity = deliveredQuantity;
	}
}
