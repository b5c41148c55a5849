/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.math.BigInteger;

public class CCCaptureReply
{
	private BigInteger reasonCode;

	public BigInteger getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(BigInteger reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	private String amount;

	public String getAmount()
	{
		return amount;
	}

	public void setAmount(String amount)
	{
		this.amount = amount;
	}

	private String requestDateTime;

	public String getRequestDateTime()
	{
		return requestDateTime;
	}

	public void setRequestDateTime(String requestDateTime)
	{
		this.requestDateTime = requestDateTime;
	}
}
