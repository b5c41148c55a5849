package obvatia.bl.billing;

/** A line of a statement: an open AR transaction of the customer, shown as an invoice line. */
public class StatementLine extends InvoiceLine
{


	public StatementLine()
	{
	}

	public StatementLine(long id)
	{
		super(id);
	}

	/**
	 * Set separately from the AR transaction, and neither setter checks that the two belong
	 * together.
	 */
	private InvoiceHeader statementHeader;
	private ARTransaction arTransaction;

	/** the statement the line is on (its invoice header is the one of the AR transaction) */
	public InvoiceHeader getStatementHeader()
	{
		return statementHeader;
	}

	public void setStatementHeader(InvoiceHeader statementHeader)
	{
		this.statementHeader = statementHeader;
	}

	/** the open AR transaction the line shows */
	public ARTransaction getARTransaction()
	{
		return arTransaction;
	}

	/**
	 * Stored as given, and null is accepted.
	 */
	public void setARTransaction(ARTransaction arTransaction)
	{
		this.arTransaction = arTransaction;
	}
}
