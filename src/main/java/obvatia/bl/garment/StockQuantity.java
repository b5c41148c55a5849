/*
 * Holds the three stock counts of one quantity row: non-unique, unique, and unique with
 * modifications, all longs starting at 0. StockRoomService adds to columns of the same names per
 * grade and location, but this class holds neither key.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class StockQuantity extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long qtyNonUnique;
	private long qtyUnique;

	public long getQtyNonUnique()
	{
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique)
	{
		this.qtyNonUnique = qtyNonUnique;
	}

	public long getQtyUnique()
	{
		return qtyUnique;
	}

	public void setQtyUnique(long qtyUnique)
	{
		this.qtyUnique = qtyUnique;
	}

	private long qtyUniqueWithModifications;

	public long getQtyUniqueWithModifications()
	{
		return qtyUniqueWithModifications;
	}

	public void setQtyUniqueWithModifications(long qtyUniqueWithModifications)
	{
		this.qtyUniqueWithModifications = qtyUniqueWithModifications;
	}
}
