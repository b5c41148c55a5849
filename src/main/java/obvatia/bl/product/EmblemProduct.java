/*
 * Holds the emblem look of one product as a plain bean: an int type, plus references to a font and
 * to text and border colours. Unset references read as null and the type reads as 0.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** The emblem settings of an emblem product (EMBLEMPRODUCT), keyed by the product id. */
public class EmblemProduct extends PersistentObject
{
	private int emblemType;
	private EmblemFont font;
	/**
	 * Text and border colours are separate Color references, and nothing here stops them pointing
	 * at the same object.
	 */
	private Color textColor;
	private Color borderColor;

	public EmblemProduct()
	{
	}

	public EmblemProduct(long id)
	{
		super(id);
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public EmblemFont getFont()
	{
		return font;
	}

	public void setFont(EmblemFont font)
	{
		this.font = font;
	}

	public Color getTextColor()
	{
		return textColor;
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}
}
