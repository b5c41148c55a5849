package obvatia.rest.exceptions.gateway;

import obvatia.exceptions.ServerArchipelException;

/** A refused request of the REST gateway: its error code (RSCnnn) and the HTTP status to answer with. */
public class RestWebServicesException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final int httpStatus;

	public RestWebServicesException(String errorCode, int httpStatus)
	{
		// The RSC code is also the message, so logs show the code itself.
		super(errorCode);
		this.errorCode = errorCode;
		// Kept as the plain int, e.g. 412 for PRECONDITION_FAILED.
		this.httpStatus = httpStatus;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public int getHttpStatus()
	{
		return httpStatus;
	}
}
