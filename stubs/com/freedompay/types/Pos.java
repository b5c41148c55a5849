/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class Pos
{
	private String entryMode;

	public String getEntryMode()
	{
		return entryMode;
	}

	public void setEntryMode(String entryMode)
	{
		this.entryMode = entryMode;
	}

	private String track2;

	public String getTrack2()
	{
		return track2;
	}

	public void setTrack2(String track2)
	{
		this.track2 = track2;
	}

	private String track2E;

	public String getTrack2E()
	{
		return track2E;
	}

	public void setTrack2E(String track2E)
	{
		this.track2E = track2E;
	}

	private String track2Len;

	public String getTrack2Len()
	{
		return track2Len;
	}

	public void setTrack2Len(String track2Len)
	{
		this.track2Len = track2Len;
	}

	private String trackKsn;

	public String getTrackKsn()
	{
		return trackKsn;
	}

	public void setTrackKsn(String trackKsn)
	{
		this.trackKsn = trackKsn;
	}

	private String cardPresent;

	public String getCardPresent()
	{
		return cardPresent;
	}

	public void setCardPresent(String cardPresent)
	{
		this.cardPresent = cardPresent;
	}

	private String encMode;

	public String getEncMode()
	{
		return encMode;
	}

	public void setEncMode(String encMode)
	{
		this.encMode = encMode;
	}

	private String msrType;

	public String getMsrType()
	{
		return msrType;
	}

	public void setMsrType(String msrType)
	{
		this.msrType = msrType;
	}

	private String paymentDate;

	public String getPaymentDate()
	{
		return paymentDate;
	}

	public void setPaymentDate(String paymentDate)
	{
		this.paymentDate = paymentDate;
	}
}
