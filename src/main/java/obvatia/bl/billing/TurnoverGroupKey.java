/*
 * Serves as a value key for hash-based maps and sets. equals matches only another TurnoverGroupKey
 * with the same product id, line type id and subtype, and hashCode mixes the same three fields, so
 * equal keys always hash alike.
 */
package obvatia.bl.billing;

/** The key of a turnover group found for a product line: product, invoice line type and subtype. */
public class TurnoverGroupKey
{
	private final long productID;
	private final long invoiceLineTypeID;
	private final long invoiceLineSubType;

	public TurnoverGroupKey(long productID, long invoiceLineTypeID, long invoiceLineSubType)
	{
		this.productID = productID;
		this.invoiceLineTypeID = invoiceLineTypeID;
		this.invoiceLineSubType = invoiceLineSubType;
	}

	@Override
	public boolean equals(Object other)
	{
		// instanceof is false for null, so equals(null) returns false without throwing a
		// NullPointerException.
		if ( !(other instanceof TurnoverGroupKey) )
			return false;
		TurnoverGroupKey key = (TurnoverGroupKey) other;
		return key.productID == productID && key.invoiceLineTypeID == invoiceLineTypeID && key.invoiceLineSubType == invoiceLineSubType;
	}

	@Override
	public int hashCode()
	{
		// Combines the three fields in base 31: for the key (1, 2, 3) the result is 1 * 961 + 2 *
		// 31 + 3 = 1026. Any int overflow simply wraps around.
		return Long.hashCode(productID) * 31 * 31 + Long.hashCode(invoiceLineTypeID) * 31 + Long.hashCode(invoiceLineSubType);
	}
}
