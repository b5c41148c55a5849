package obvatia.bl.invgen.line.rent;

import java.util.HashMap;

/** What the rent lines of one customer's invoice share: the delivered amounts per delivery scheme. */
public class InvoiceLineRentInvoiceEntities
{
	/** delivered quantity per delivery scheme key */
	private HashMap<String, Integer> delAmountsPerScheme = new HashMap<>();

	/**
	 * Returns the map itself, not a copy, so a change made through it is seen by every rent line
	 * that shares it.
	 */
	public HashMap<String, Integer> getDelAmountsPerScheme()
	{
		return delAmountsPerScheme;
	}

	public void setDelAmountsPerScheme(HashMap<String, Integer> delAmountsPerScheme)
	{
		this.delAmountsPerScheme = delAmountsPerScheme;
	}
}
