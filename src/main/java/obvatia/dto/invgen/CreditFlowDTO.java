package obvatia.dto.invgen;

/** What a credit flow run is asked for: a negative manual invoice takes its own flow. */
public class CreditFlowDTO
{
	/**
	 * False by default, so a run is not treated as the negative manual invoice flow unless this is
	 * set.
	 */
	private boolean negativeManualInvoiceFlow;

	public boolean isNegativeManualInvoiceFlow()
	{
		return negativeManualInvoiceFlow;
	}

	public void setNegativeManualInvoiceFlow(boolean negativeManualInvoiceFlow)
	{
		this.negativeManualInvoiceFlow = negativeManualInvoiceFlow;
	}

	/** the invoices to credit */
	private java.util.List<Long> invoiceHeaderIDs = new java.util.ArrayList<>();
	/** whether what the invoices charged is to be charged again (their cut-off restored) */
	private boolean restoreCutOff;
	/** the reason of the credit */
	private obvatia.bl.garment.ReasonCode creditReasonCode;
	/** comments for the credit invoices: the invoice comment and the internal remark; null for none */
	private java.util.List<String> comments;

	public java.util.List<Long> getInvoiceHeaderIDs()
	{
		return invoiceHeaderIDs;
	}

	/**
	 * Replaces the initial empty list with the caller's list, not a copy. Passing null makes the
	 * getter return null.
	 */
	public void setInvoiceHeaderIDs(java.util.List<Long> invoiceHeaderIDs)
	{
		this.invoiceHeaderIDs = invoiceHeaderIDs;
	}

	/**
	 * False by default, so the cut-off is not restored unless this is asked for.
	 */
	public boolean isRestoreCutOff()
	{
		return restoreCutOff;
	}

	public void setRestoreCutOff(boolean restoreCutOff)
	{
		this.restoreCutOff = restoreCutOff;
	}

	public obvatia.bl.garment.ReasonCode getCreditReasonCode()
	{
		return creditReasonCode;
	}

	public void setCreditReasonCode(obvatia.bl.garment.ReasonCode creditReasonCode)
	{
		this.creditReasonCode = creditReasonCode;
	}

	public java.util.List<String> getComments()
	{
		return comments;
	}

	/**
	 * The order is fixed: the invoice comment first, then the internal remark. Pass null when
	 * there are no comments.
	 */
	public void setComments(java.util.List<String> comments)
	{
		this.comments = comments;
	}
}
