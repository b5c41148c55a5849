/*
 * One line of a pack: a product in a given size and finishing method, with an amount, plus a link
 * to the pack product the line belongs to. The content and the pack are both Product objects held
 * in separate fields.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** One product, size and finishing method in a pack (PACKCONTENTS), with its amount. */
public class PackContents extends PersistentObject implements IPOChild
{
	/**
	 * Starts as 'X' in every new instance, while the other fields start at Java defaults;
	 * setDbFlag replaces it.
	 */
	private char dbFlag = 'X';
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Reads 0 until set; the class checks it against nothing.
	 */
	private int amount;

	public PackContents()
	{
	}

	public PackContents(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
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

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	private Product pack;

	/** The pack product the contents line belongs to (PACKCONTENTS.PACK_ID). */
	public Product getPack()
	{
		return pack;
	}

	public void setPack(Product pack)
	{
		this.pack = pack;
	}
}
