/*
 * Holds one product's Micross sorting-line settings as plain fields: three double weights and five
 * int line or program numbers, all 0 until set. Values come in one at a time through the setters,
 * or all at once through fillValues. fillValues also makes the object's id the product id, so the
 * settings are keyed by the product rather than by an id of their own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** Micross sorting line settings of a product (PRODUCTDETAILMICROSS), keyed by the product id. */
public class ProductDetailMicross extends PersistentObject
{
	/**
	 * The three weights are the only doubles; the other five settings are whole numbers.
	 */
	private double amberWeight;
	private double redWeight;
	private double overWeight;
	private int cleanLine;
	private int dryProgram;
	private int overFlowLine;
	private int overFlowLine2;
	private int storageLine;

	public ProductDetailMicross()
	{
	}

	public ProductDetailMicross(long id)
	{
		super(id);
	}

	public double getAmberWeight()
	{
		return amberWeight;
	}

	public void setAmberWeight(double amberWeight)
	{
		this.amberWeight = amberWeight;
	}

	public double getRedWeight()
	{
		return redWeight;
	}

	public void setRedWeight(double redWeight)
	{
		this.redWeight = redWeight;
	}

	public double getOverWeight()
	{
		return overWeight;
	}

	public void setOverWeight(double overWeight)
	{
		this.overWeight = overWeight;
	}

	public int getCleanLine()
	{
		return cleanLine;
	}

	public void setCleanLine(int cleanLine)
	{
		this.cleanLine = cleanLine;
	}

	public int getDryProgram()
	{
		return dryProgram;
	}

	public void setDryProgram(int dryProgram)
	{
		this.dryProgram = dryProgram;
	}

	public int getOverFlowLine()
	{
		return overFlowLine;
	}

	public void setOverFlowLine(int overFlowLine)
	{
		this.overFlowLine = overFlowLine;
	}

	public int getOverFlowLine2()
	{
		return overFlowLine2;
	}

	public void setOverFlowLine2(int overFlowLine2)
	{
		this.overFlowLine2 = overFlowLine2;
	}

	public int getStorageLine()
	{
		return storageLine;
	}

	public void setStorageLine(int storageLine)
	{
		this.storageLine = storageLine;
	}

	/** Sets the Micross values of the product read from PRODUCTDETAILMICROSS. */
	public void fillValues(long productID, int storageLine, int overFlowLine, int overFlowLine2, int cleanLine,
			double amberWeight, double redWeight, double overWeight, int dryProgram)
	{
		// The object's id becomes the product id, so one instance can be refilled for another
		// product.
		setID(productID);
		// The parameter order (storage, overflow, overflow 2, clean, three weights, dry program)
		// differs from the field order. Callers must follow it, since swapped int arguments still
		// compile.
		this.storageLine = storageLine;
		this.overFlowLine = overFlowLine;
		this.overFlowLine2 = overFlowLine2;
		this.cleanLine = cleanLine;
		this.amberWeight = amberWeight;
		this.redWeight = redWeight;
		this.overWeight = overWeight;
		this.dryProgram = dryProgram;
	}
}
