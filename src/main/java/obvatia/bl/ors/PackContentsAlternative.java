/*
 * Links one pack-contents line to an alternative product and size, as a persistent object whose
 * three references are set and read through plain accessors.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A product and size that may stand in for a line of a pack's contents (PACKCONTENTSALTERNATIVE). */
public class PackContentsAlternative extends PersistentObject
{
	/**
	 * Java serialization compares this value with the one stored in a stream and rejects a
	 * mismatch, so change it only when older serialized forms should stop loading.
	 */
	private static final long serialVersionUID = 1L;

	private PackContents packContents;
	private Product product;
	private SizeDefinition sizeDefinition;

	public PackContentsAlternative()
	{
	}

	/**
	 * Sets only the id; the pack contents, product and size stay null until set.
	 */
	public PackContentsAlternative(long id)
	{
		super(id);
	}

	public PackContents getPackContents()
	{
		return packContents;
	}

	public void setPackContents(PackContents packContents)
	{
		this.packContents = packContents;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}
}
