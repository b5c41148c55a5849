package obvatia.exceptions;

/**
 * The garments asked for cost more than the wearer's remaining garment budget.
 */
public class WearerGarmentsBudgetException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	private final int costs;
	private final int availableBudget;

	public WearerGarmentsBudgetException(String message, int costs, int availableBudget)
	{
		// The figures become the original message. For example, costs 120 and budget 80 give
		// "Needed 120, available 80".
		super(message, "Needed " + costs + ", available " + availableBudget);
		this.costs = costs;
		this.availableBudget = availableBudget;
	}

	public int getCosts()
	{
		return costs;
	}

	public int getAvailableBudget()
	{
		return availableBudget;
	}
}
