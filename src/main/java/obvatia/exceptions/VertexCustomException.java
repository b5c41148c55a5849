package obvatia.exceptions;

/**
 * The Vertex tax request could not be built or was refused.
 */
public class VertexCustomException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * With only a message, getOriginalMessage answers null.
	 */
	public VertexCustomException(String message)
	{
		super(message);
	}

	public VertexCustomException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
