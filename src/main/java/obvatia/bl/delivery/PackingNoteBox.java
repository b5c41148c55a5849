/*
 * Ties a numbered box to its packing note as a persisted object; PackingNoteBoxQuantity refers to
 * such a box to record delivered quantities per note line.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteBox extends PersistentObject
{
	private PackingNote packingNote;
	private int boxNumber;

	public PackingNoteBox()
	{
	}

	public PackingNoteBox(long id)
	{
		super(id);
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public int getBoxNumber()
	{
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber)
	{
		this.boxNumber = boxNumber;
	}
}
