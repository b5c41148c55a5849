/*
 * Describes a product group by code, with links to its activity, billing group and soil-receiving
 * plant department. Its descriptions live in the list inherited from PersistentObjectDesc.
 * setDescription and getStrDescription treat the entry whose language is null as the group's
 * language-free description: the setter replaces that entry, and the getter prefers it. The
 * three-argument constructor sets the id and code and adds one description through addDescription.
 */
package obvatia.bl.product;

import obvatia.bl.plant.PlantDepartment;
import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.bm6.ProductGroupBM6;

/** A product group (PRODUCTGROUP). */
public class ProductGroup extends PersistentObjectDesc
{
	private String code;
	private int priceCheck;
	private Activity activity;
	private String legacyProductGroupCode;
	private ProductGroupBM6 productGroupBM6;

	public ProductGroup()
	{
	}

	public ProductGroup(long id)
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

	public int getPriceCheck()
	{
		return priceCheck;
	}

	public void setPriceCheck(int priceCheck)
	{
		this.priceCheck = priceCheck;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public String getLegacyProductGroupCode()
	{
		return legacyProductGroupCode;
	}

	public void setLegacyProductGroupCode(String legacyProductGroupCode)
	{
		this.legacyProductGroupCode = legacyProductGroupCode;
	}

	public ProductGroupBM6 getProductGroupBM6()
	{
		return productGroupBM6;
	}

	public void setProductGroupBM6(ProductGroupBM6 productGroupBM6)
	{
		this.productGroupBM6 = productGroupBM6;
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		// A missing list is created and set on the object before anything is added to it.
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Entries with a null language are dropped first, so repeated calls keep at most one of
		// them. For example, setting "A" then "B" leaves only "B", while entries with a language
		// stay.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}

	/** The description read without a language, else the first one; null when there is none. */
	public String getStrDescription()
	{
		// If there is no language-free entry, the first entry of any language is used. A null or
		// empty list gives null.
		DescriptionObject d = getDescription(null);
		if ( d == null && getAllDescriptions() != null && !getAllDescriptions().isEmpty() )
			d = getAllDescriptions().get(0);
		return d == null ? null : d.getDescription();
	}

	private PlantDepartment soilReceivingPlantDepartment;

	public PlantDepartment getSoilReceivingPlantDepartment()
	{
		return soilReceivingPlantDepartment;
	}

	public void setSoilReceivingPlantDepartment(PlantDepartment soilReceivingPlantDepartment)
	{
		this.soilReceivingPlantDepartment = soilReceivingPlantDepartment;
	}

	/** A product group with its id, code and one description. */
	public ProductGroup(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		// The description is added to any already present rather than replacing them.
		addDescription(description);
	}

	private boolean fixedStockroom;

	/** Whether the products of the group keep a fixed stockroom. */
	public boolean isFixedStockroom()
	{
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom)
	{
		this.fixedStockroom = fixedStockroom;
	}
}
