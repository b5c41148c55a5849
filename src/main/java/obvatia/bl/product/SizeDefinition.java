/*
 * Holds one size record: its code and legacy code, width and length as text, three flags, and a
 * link to another size, on top of the per-language description list inherited from
 * PersistentObjectDesc. setDescription and getStrDescription work over that inherited list. The
 * setter always leaves exactly one entry without a language, and the getter prefers that entry
 * over any other.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A size (SIZEDEFINITION). */
public class SizeDefinition extends PersistentObjectDesc
{
	private String code;
	private String legacySizeCode;
	private boolean standardLength;
	private boolean unfinishedLength;
	private boolean productSizeDefined;
	private String width;
	private String length;
	/**
	 * Points to another SizeDefinition object and is null until set, so a size can chain to a
	 * second size record.
	 */
	private SizeDefinition unfinishedSizeDefinition;

	public SizeDefinition()
	{
	}

	public SizeDefinition(long id)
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

	public String getLegacySizeCode()
	{
		return legacySizeCode;
	}

	public void setLegacySizeCode(String legacySizeCode)
	{
		this.legacySizeCode = legacySizeCode;
	}

	public boolean isStandardLength()
	{
		return standardLength;
	}

	public void setStandardLength(boolean standardLength)
	{
		this.standardLength = standardLength;
	}

	public boolean isUnfinishedLength()
	{
		return unfinishedLength;
	}

	public void setUnfinishedLength(boolean unfinishedLength)
	{
		this.unfinishedLength = unfinishedLength;
	}

	public boolean isProductSizeDefined()
	{
		return productSizeDefined;
	}

	public void setProductSizeDefined(boolean productSizeDefined)
	{
		this.productSizeDefined = productSizeDefined;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getLength()
	{
		return length;
	}

	public void setLength(String length)
	{
		this.length = length;
	}

	public SizeDefinition getUnfinishedSizeDefinition()
	{
		return unfinishedSizeDefinition;
	}

	public void setUnfinishedSizeDefinition(SizeDefinition unfinishedSizeDefinition)
	{
		this.unfinishedSizeDefinition = unfinishedSizeDefinition;
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		// The inherited list may be null on a fresh object, so it is created and attached first;
		// later calls then change that same list in place.
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Every entry without a language is removed before the new one is added, so repeated calls
		// replace the entry instead of piling up duplicates.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}

	/** The description read without a language, else the first one; null when there is none. */
	public String getStrDescription()
	{
		DescriptionObject d = getDescription(null);
		// The get(0) fallback runs only when the list exists and has entries, so an empty or null
		// list gives null instead of throwing. For example, [nl "Groot"] gives "Groot", and [nl
		// "Groot", no language "Large"] gives "Large".
		if ( d == null && getAllDescriptions() != null && !getAllDescriptions().isEmpty() )
			d = getAllDescriptions().get(0);
		return d == null ? null : d.getDescription();
	}
}
