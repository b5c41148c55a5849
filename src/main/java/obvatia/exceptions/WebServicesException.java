package obvatia.exceptions;

/**
 * An error of the mobile web services, identified by the error code answered to the device.
 */
public class WebServicesException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public WebServicesException(String errorCode)
	{
		// The error code doubles as the message, so getMessage() equals getErrorCode().
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
