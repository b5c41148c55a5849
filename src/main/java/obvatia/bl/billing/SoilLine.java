/*
 * Base of soil count and soil ticket lines: for a product, size definition and finishing method,
 * it holds the quantities typed and counted for abused, clean return, heavy soil, conversions and
 * more, plus the database flag that IPOChild requires. All values are plain fields behind
 * accessors, with no arithmetic between them.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SoilLine extends PersistentObject implements IPOChild
{
	/**
	 * abused, cleanReturn and heavySoil sit beside countAbused, countCleanReturn and
	 * countHeavySoil as separate ints; setting one never changes its count twin.
	 */
	private int abused;
	private int cleanReturn;
	private int countAbused;
	private int countCleanReturn;
	private int countConverted;
	private int countHeavySoil;
	private int countKeyPad;
	private int countLightFrame;
	/**
	 * Zero until set, and not the sum of the count fields.
	 */
	private int counted;
	/**
	 * Starts as 'X' on each new line and changes only through setDbFlag; code that reads it
	 * through the IPOChild interface decides what each letter means.
	 */
	private char dbFlag = 'X';
	private int delayedEvenExchange;
	/**
	 * Product, size definition and finishing method are separate references, each null until set
	 * and never checked against one another.
	 */
	private FinishingMethod finishingMethod;
	private int heavySoil;
	private Product product;
	private int rejectedTyped;
	private int shortageTyped;
	private SizeDefinition sizeDefinition;
	/**
	 * Boolean flag, false until set; it alters no quantity here.
	 */
	private boolean unrelatedLoan;

	public SoilLine()
	{
	}

	/**
	 * Passes the id to PersistentObject; dbFlag still starts at 'X' either way.
	 */
	public SoilLine(long id)
	{
		super(id);
	}

	public int getAbused()
	{
		return abused;
	}

	public void setAbused(int abused)
	{
		this.abused = abused;
	}

	public int getCleanReturn()
	{
		return cleanReturn;
	}

	public void setCleanReturn(int cleanReturn)
	{
		this.cleanReturn = cleanReturn;
	}

	public int getCountAbused()
	{
		return countAbused;
	}

	public void setCountAbused(int countAbused)
	{
		this.countAbused = countAbused;
	}

	public int getCountCleanReturn()
	{
		return countCleanReturn;
	}

	public void setCountCleanReturn(int countCleanReturn)
	{
		this.countCleanReturn = countCleanReturn;
	}

	public int getCountConverted()
	{
		return countConverted;
	}

	public void setCountConverted(int countConverted)
	{
		this.countConverted = countConverted;
	}

	public int getCountHeavySoil()
	{
		return countHeavySoil;
	}

	public void setCountHeavySoil(int countHeavySoil)
	{
		this.countHeavySoil = countHeavySoil;
	}

	public int getCountKeyPad()
	{
		return countKeyPad;
	}

	public void setCountKeyPad(int countKeyPad)
	{
		this.countKeyPad = countKeyPad;
	}

	public int getCountLightFrame()
	{
		return countLightFrame;
	}

	public void setCountLightFrame(int countLightFrame)
	{
		this.countLightFrame = countLightFrame;
	}

	public int getCounted()
	{
		return counted;
	}

	public void setCounted(int counted)
	{
		this.counted = counted;
	}

	/**
	 * Overrides the IPOChild accessor and returns the flag field as stored.
	 */
	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	/**
	 * Stores any char without checking it against a set of allowed values.
	 */
	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getHeavySoil()
	{
		return heavySoil;
	}

	public void setHeavySoil(int heavySoil)
	{
		this.heavySoil = heavySoil;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getRejectedTyped()
	{
		return rejectedTyped;
	}

	public void setRejectedTyped(int rejectedTyped)
	{
		this.rejectedTyped = rejectedTyped;
	}

	public int getShortageTyped()
	{
		return shortageTyped;
	}

	public void setShortageTyped(int shortageTyped)
	{
		this.shortageTyped = shortageTyped;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isUnrelatedLoan()
	{
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(boolean unrelatedLoan)
	{
		this.unrelatedLoan = unrelatedLoan;
	}
}
