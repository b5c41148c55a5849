/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.math.BigInteger;

public class ReplyMessage
{
	private String decision;

	public String getDecision()
	{
		return decision;
	}

	public void setDecision(String decision)
	{
		this.decision = decision;
	}

	private BigInteger reasonCode;

	public BigInteger getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(BigInteger reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	private String requestID;

	public String getRequestID()
	{
		return requestID;
	}

	public void setRequestID(String requestID)
	{
		this.requestID = requestID;
	}

	private ArrayOfInvalidField invalidFields;

	public ArrayOfInvalidField getInvalidFields()
	{
		return invalidFields;
	}

	public void setInvalidFields(ArrayOfInvalidField invalidFields)
	{
		this.invalidFields = invalidFields;
	}

	private ArrayOfMissingField missingFields;

	public ArrayOfMissingField getMissingFields()
	{
		return missingFields;
	}

	public void setMissingFields(ArrayOfMissingField missingFields)
	{
		this.missingFields = missingFields;
	}

	private CCAuthReply ccAuthReply;

	public CCAuthReply getCcAuthReply()
	{
		return ccAuthReply;
	}

	public void setCcAuthReply(CCAuthReply ccAuthReply)
	{
		this.ccAuthReply = ccAuthReply;
	}

	private TokenCreateReply tokenCreateReply;

	public TokenCreateReply getTokenCreateReply()
	{
		return tokenCreateReply;
	}

	public void setTokenCreateReply(TokenCreateReply tokenCreateReply)
	{
		this.tokenCreateReply = tokenCreateReply;
	}

	private TokenInformation tokenInformation;

	public TokenInformation getTokenInformation()
	{
		return tokenInformation;
	}

	public void setTokenInformation(TokenInformation tokenInformation)
	{
		this.tokenInformation = tokenInformation;
	}
}
