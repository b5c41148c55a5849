package obvatia.exceptions;

/**
 * The settlement data changed meanwhile: the page must be refreshed before settling.
 */
public class SettlementNeedRefreshPageException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public SettlementNeedRefreshPageException(String message)
	{
		// Carries no original message; getOriginalMessage answers null.
		super(message);
	}
}
