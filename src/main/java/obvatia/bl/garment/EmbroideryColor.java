/*
 * Ties a color to an emblem template line by the line's id, together with a position number and a
 * dbFlag, as a persistent child object with plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;

/** An embroidery color of a customer emblem template line (EMBROIDERYCOLOR), in sequence order. */
public class EmbroideryColor extends PersistentObject implements IPOChild
{
	private char dbFlag;
	/**
	 * Holds only the id, so the line object cannot be reached from here; it stays zero until set.
	 */
	private long emblemTemplateLineID;
	/**
	 * Nothing here keeps sequence numbers unique or free of gaps, so ordering by them is up to the
	 * caller.
	 */
	private int sequenceNumber;
	private Color color;

	public EmbroideryColor()
	{
		super(-1);
	}

	public EmbroideryColor(long id)
	{
		super(id);
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public long getEmblemTemplateLineID()
	{
		return emblemTemplateLineID;
	}

	public void setEmblemTemplateLineID(long emblemTemplateLineID)
	{
		this.emblemTemplateLineID = emblemTemplateLineID;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
