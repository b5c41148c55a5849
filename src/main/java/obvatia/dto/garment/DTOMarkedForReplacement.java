package obvatia.dto.garment;

import java.io.Serializable;

/**
 * There are no setters, so both values are fixed by the constructor. marked is an int and flagged
 * a long.
 */
public class DTOMarkedForReplacement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int marked;
	private long flagged;

	/** The garments of a wearer inventory line marked for replacement, and those flagged. */
	public DTOMarkedForReplacement(int marked, long flagged)
	{
		this.marked = marked;
		this.flagged = flagged;
	}

	public int getMarked()
	{
		return marked;
	}

	public long getFlagged()
	{
		return flagged;
	}
}
