/*
 * Holds the tax area id of one address, a confidence value, and who set the area manually and
 * when. Address.getTaxAreaID reads the id through this object, and Address.setTaxAreaID creates
 * one with the address's id on first use. The manual-setting fields are plain stored values, 0 and
 * null until set. The markedToSetManually flag is kept apart from them, so marking an area does
 * not fill in the user id or the timestamp.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * The tax area (tax web service jurisdiction) of an address; its id is the address id.
 */
public class AddressTaxArea extends PersistentObject
{
	private String taxAreaID;
	private int confidenceIndicator;
	private long manuallySetSystemUserID;
	private Timestamp manuallySetTimestamp;

	public AddressTaxArea()
	{
		super();
	}

	public AddressTaxArea(long id)
	{
		super(id);
	}

	public String getTaxAreaID()
	{
		return taxAreaID;
	}

	public void setTaxAreaID(String taxAreaID)
	{
		this.taxAreaID = taxAreaID;
	}

	public int getConfidenceIndicator()
	{
		return confidenceIndicator;
	}

	public void setConfidenceIndicator(int confidenceIndicator)
	{
		this.confidenceIndicator = confidenceIndicator;
	}

	public long getManuallySetSystemUserID()
	{
		return manuallySetSystemUserID;
	}

	public void setManuallySetSystemUserID(long manuallySetSystemUserID)
	{
		this.manuallySetSystemUserID = manuallySetSystemUserID;
	}

	public Timestamp getManuallySetTimestamp()
	{
		return manuallySetTimestamp;
	}

	public void setManuallySetTimestamp(Timestamp manuallySetTimestamp)
	{
		this.manuallySetTimestamp = manuallySetTimestamp;
	}

	private boolean markedToSetManually;

	public void markToSetManually(boolean markedToSetManually)
	{
		this.markedToSetManually = markedToSetManually;
	}

	public boolean isMarkedToSetManually()
	{
		return markedToSetManually;
	}
}
