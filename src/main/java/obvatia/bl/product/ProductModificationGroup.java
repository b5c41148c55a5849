/*
 * Extends ModificationGroup with the id of its product and a short sequence number. Both are plain
 * fields left at 0 until set, and nothing here keeps them consistent.
 */
package obvatia.bl.product;

/** A modification group linked to a product (PRODUCTMODIFICATIONGROUP), in sequence order. */
public class ProductModificationGroup extends ModificationGroup
{
	private long productID;
	private short sequenceNumber;

	public ProductModificationGroup()
	{
	}

	public ProductModificationGroup(long id)
	{
		super(id);
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
