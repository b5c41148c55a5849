/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.math.BigInteger;

public class TokenCreateReply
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
