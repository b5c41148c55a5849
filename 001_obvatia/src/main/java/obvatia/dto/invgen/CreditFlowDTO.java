package obvatia.dto.invgen;

/** What a credit flow run is asked for: a negative manual invoice takes its own flow. */
public class CreditFlowDTO
{
	private boolean negativeManualInvoiceFlow;

	public boolean isNegativeManualInvoiceFlow()
	{
		return negativeManualInvoiceFlow;
	}

	public void setNegativeManualInvoiceFlow(boolean negativeManualInvoiceFlow)
	{
		this.negativeManualInvoiceFlow = negativeManualInvoiceFlow;
	}
}
