/*
 * Describes a category for goods billed by weight. It links to a turnover group and a registration
 * unit, and keeps an int charge unit, an extra-input flag and a legacy code beside its own code
 * and inherited descriptions. The three-argument constructor fills only the id, code and one
 * description, so every link and flag must be set afterwards.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TurnoverGroup;

/** A weighing category (WEIGHINGCATEGORY) for goods billed by weight. */
public class WeighingCategory extends PersistentObjectDesc
{
	private String code;
	private TurnoverGroup turnoverGroup;
	private RegistrationUnit registrationUnit;
	/**
	 * A plain int that defaults to 0 until setChargeUnit is called.
	 */
	private int chargeUnit;
	/**
	 * False unless set, so a category built by either short constructor never asks for extra
	 * input.
	 */
	private boolean extraInput;
	private String legacyWeighingCategoryCode;

	public WeighingCategory()
	{
	}

	public WeighingCategory(long id)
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

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public RegistrationUnit getRegistrationUnit()
	{
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit)
	{
		this.registrationUnit = registrationUnit;
	}

	public int getChargeUnit()
	{
		return chargeUnit;
	}

	public void setChargeUnit(int chargeUnit)
	{
		this.chargeUnit = chargeUnit;
	}

	public boolean isExtraInput()
	{
		return extraInput;
	}

	public void setExtraInput(boolean extraInput)
	{
		this.extraInput = extraInput;
	}

	public String getLegacyWeighingCategoryCode()
	{
		return legacyWeighingCategoryCode;
	}

	public void setLegacyWeighingCategoryCode(String legacyWeighingCategoryCode)
	{
		this.legacyWeighingCategoryCode = legacyWeighingCategoryCode;
	}

	/** A weighing category with its id, code and one description. */
	public WeighingCategory(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		// The description goes into the inherited list through addDescription, and turnoverGroup,
		// registrationUnit and chargeUnit keep their defaults of null and 0.
		addDescription(description);
	}
}
