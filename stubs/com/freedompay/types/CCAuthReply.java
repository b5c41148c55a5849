/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.math.BigInteger;

public class CCAuthReply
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

	private String authorizationCode;

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}

	private String authorizedDateTime;

	public String getAuthorizedDateTime()
	{
		return authorizedDateTime;
	}

	public void setAuthorizedDateTime(String authorizedDateTime)
	{
		this.authorizedDateTime = authorizedDateTime;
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
