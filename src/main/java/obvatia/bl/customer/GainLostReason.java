package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * A reason a product or customer was gained or lost.
 */
public class GainLostReason extends PersistentObjectDesc
{
	private String code;
	/**
	 * Gain and lost share this single flag: false means lost, so a new reason counts as a lost
	 * reason until set.
	 */
	private boolean gainReason;

	public GainLostReason()
	{
		super();
	}

	public GainLostReason(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isGainReason()
	{
		return gainReason;
	}

	public void setGainReason(boolean gainReason)
	{
		this.gainReason = gainReason;
	}

	/**
	 * A reason is either a gain or a lost reason.
	 */
	public boolean isLostReason()
	{
		return !gainReason;
	}

	/**
	 * Writes the same flag as setGainReason, so of the two calls the later one wins.
	 */
	public void setLostReason(boolean lostReason)
	{
		this.gainReason = !lostReason;
	}
}
