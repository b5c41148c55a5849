/*
 * Holds the settings of one finishing method (code, price factor, wash type, credit code, colour
 * and several flags) together with the inherited language-keyed descriptions. Apart from two
 * description helpers, every member is a plain accessor. setDescription keeps a single entry with
 * no language, and getStrDescription reads that entry back, falling back to the first entry.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObjectDesc;

/** A finishing method (FINISHINGMETHOD): how a garment is finished after washing. */
public class FinishingMethod extends PersistentObjectDesc implements IPOActive
{
	private String code;
	private boolean chipped;
	private String creditFoapalCode;
	private boolean active;
	/**
	 * Stored as a whole int, so a value such as 1.5 cannot be held; it reads 0 until set.
	 */
	private int priceFactor;
	private int washType;
	/**
	 * A flag that this class never derives itself; only setProductFinishingMethodDefined changes
	 * it.
	 */
	private boolean productFinishingMethodDefined;

	public FinishingMethod()
	{
	}

	public FinishingMethod(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public int getPriceFactor()
	{
		return priceFactor;
	}

	public void setPriceFactor(int priceFactor)
	{
		this.priceFactor = priceFactor;
	}

	public int getWashType()
	{
		return washType;
	}

	public void setWashType(int washType)
	{
		this.washType = washType;
	}

	public boolean isProductFinishingMethodDefined()
	{
		return productFinishingMethodDefined;
	}

	public void setProductFinishingMethodDefined(boolean productFinishingMethodDefined)
	{
		this.productFinishingMethodDefined = productFinishingMethodDefined;
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Removes every entry without a language, so after the add exactly one such entry remains,
		// at the end of the list.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}

	/** The description read without a language, else the first one; null when there is none. */
	public String getStrDescription()
	{
		DescriptionObject d = getDescription(null);
		// The first entry is used only if getDescription(null) finds nothing; the null and isEmpty
		// checks keep get(0) from failing on a missing or empty list.
		if ( d == null && getAllDescriptions() != null && !getAllDescriptions().isEmpty() )
			d = getAllDescriptions().get(0);
		return d == null ? null : d.getDescription();
	}

	/**
	 * A plain String here, while Product and EmblemProduct hold colours as Color objects.
	 */
	private String color;

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getCreditFoapalCode()
	{
		return creditFoapalCode;
	}

	public void setCreditFoapalCode(String creditFoapalCode)
	{
		this.creditFoapalCode = creditFoapalCode;
	}

	/** Whether garments of this finishing method carry a chip. */
	public boolean isChipped()
	{
		return chipped;
	}

	public void setChipped(boolean chipped)
	{
		this.chipped = chipped;
	}
}
