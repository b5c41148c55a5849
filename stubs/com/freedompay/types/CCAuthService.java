/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class CCAuthService
{
	private String run;

	public String getRun()
	{
		return run;
	}

	public void setRun(String run)
	{
		this.run = run;
	}

	private String transType;

	public String getTransType()
	{
		return transType;
	}

	public void setTransType(String transType)
	{
		this.transType = transType;
	}

	private String recurring;

	public String getRecurring()
	{
		return recurring;
	}

	public void setRecurring(String recurring)
	{
		this.recurring = recurring;
	}

	private String commerceIndicator;

	public String getCommerceIndicator()
	{
		return commerceIndicator;
	}

	public void setCommerceIndicator(String commerceIndicator)
	{
		this.commerceIndicator = commerceIndicator;
	}
}
