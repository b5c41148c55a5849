package obvatia.dal.billing;

/** The open amount of a document as the AR transactions give it. */
public interface IOpenAmountARTransaction
{
	/**
	 * A subselect of the open amount of the invoice whose id the column holds: its debit AR
	 * transactions' amounts less what was applied to them.
	 */
	default String getSQLForOpenAmountForInvoice(String invoiceHeaderIDColumn)
	{
		// The column name is put into the SQL text as it is, so it must be a column expression. A
		// NULL applied amount counts as 0, and no debits give 0.
		return "select coalesce(sum(OAT.AMOUNT - coalesce(OAT.TOTALAPPLIEDAMOUNT, 0)), 0) from ARTRANSACTION OAT where OAT.INVOICEHEADER_ID = "
				+ invoiceHeaderIDColumn + " and OAT.DEBITCREDIT = 'D'";
	}
}
