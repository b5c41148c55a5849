/*
 * Pairs a UniqueCurtain with a PackingNote and an alreadyScanned flag. The flag is a plain boolean
 * that starts false, and nothing here checks that the curtain belongs to the note.
 */
package obvatia.bl.delivery;

public class UniqueCurtainDTOForOutscan
{
	private UniqueCurtain uniqueCurtain;
	private PackingNote packingNote;
	private boolean alreadyScanned;

	public UniqueCurtain getUniqueCurtain()
	{
		return uniqueCurtain;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain)
	{
		this.uniqueCurtain = uniqueCurtain;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public boolean isAlreadyScanned()
	{
		return alreadyScanned;
	}

	public void setAlreadyScanned(boolean alreadyScanned)
	{
		this.alreadyScanned = alreadyScanned;
	}
}
