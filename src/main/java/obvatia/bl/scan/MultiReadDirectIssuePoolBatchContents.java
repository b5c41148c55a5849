/*
 * A serializable holder of an ID code, a validated flag and an error message, each written by its
 * own setter without any checks.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class MultiReadDirectIssuePoolBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String errorMessage;
	private String iDCode;
	private boolean validatedOK;

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setIDCode(String iDCode)
	{
		this.iDCode = iDCode;
	}

	public void setValidatedOK(boolean validatedOK)
	{
		this.validatedOK = validatedOK;
	}

}
