package obvatia.bl.rest;

/** The answer of the REST gateway: OK when the work was started, ERROR otherwise. */
public class RouteDocumentGeneratorResponseDTO
{
	/**
	 * Null until set; any string is accepted, not only OK or ERROR.
	 */
	private String errorCode;

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
}
