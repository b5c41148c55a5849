package obvatia.exceptions;

/**
 * Error types sent as the message of an exception, so that a client can tell them apart.
 */
public enum ExceptionTypeEnum
{
	/**
	 * The type string is what a client compares. Changing it makes the clients no longer recognise
	 * the error.
	 */
	ROUTE_CONTROL_SETTLED("ROUTE_CONTROL_SETTLED");

	private final String type;

	ExceptionTypeEnum(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
