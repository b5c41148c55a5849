package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.garment.Flag;

/** A flag of a scanned item with the scanner's answer to it ("Y" confirmed, "N" not). */
public class ScanFlag implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Flag flag;
	private String confirmed;

	public ScanFlag()
	{
	}

	public ScanFlag(Flag flag, String confirmed)
	{
		this.flag = flag;
		this.confirmed = confirmed;
	}

	/** The value object sent with the scan: the flag by its id only, with the answer. */
	public ScanFlag createVO()
	{
		// The copy holds a new Flag with only the id, so no other field of the flag travels; a
		// null flag stays null.
		return new ScanFlag(flag != null ? new Flag(flag.getID()) : null, confirmed);
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public String getConfirmed()
	{
		return confirmed;
	}

	public void setConfirmed(String confirmed)
	{
		this.confirmed = confirmed;
	}

	public boolean isConfirmed()
	{
		// Only exactly "Y" confirms; null, "y" or any other value does not, and the literal as
		// receiver never throws on null.
		return "Y".equals(confirmed);
	}
}
