/*
 * Records one web service call as three strings: a code, the return code and the message, all
 * stored as given and never parsed. Because the return code stays a String, any comparison of it
 * is textual.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A call of an outside web service, with its return code and message.
 */
public class WebServiceLog extends PersistentObject
{
	private String code;
	private String returnCode;
	private String message;

	public WebServiceLog()
	{
		super();
	}

	public WebServiceLog(long id)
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

	public String getReturnCode()
	{
		return returnCode;
	}

	public void setReturnCode(String returnCode)
	{
		this.returnCode = returnCode;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
