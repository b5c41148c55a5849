/*
 * Collects three conditions that can each block a settlement; each is false until its setter
 * records it, and nothing here combines them into one answer.
 */
package obvatia.dto.billing;

public class DTOBlockSettlement
{
	private boolean hasInvoiceAdjustmentsNotApproved;
	private boolean hasOpenTransactionsForContract;
	private boolean hasRoutesAlreadySettled;

	public DTOBlockSettlement()
	{
	}

	public void setHasInvoiceAdjustmentsNotApproved(boolean hasInvoiceAdjustmentsNotApproved)
	{
		this.hasInvoiceAdjustmentsNotApproved = hasInvoiceAdjustmentsNotApproved;
	}

	public void setHasOpenTransactionsForContract(boolean hasOpenTransactionsForContract)
	{
		this.hasOpenTransactionsForContract = hasOpenTransactionsForContract;
	}

	public void setHasRoutesAlreadySettled(boolean hasRoutesAlreadySettled)
	{
		this.hasRoutesAlreadySettled = hasRoutesAlreadySettled;
	}
}
