/*
 * Holds a general price list's header data and, optionally, its price lines. The header covers
 * code, description, price type, usage, currency, index code, user group, contract price list,
 * switches, and who authorised the list and when. The price line classes in this package point
 * back to it through their generalPriceList field. Two setPriceLines overloads exist: one stores
 * an ArrayList as given, and the other accepts any List.
 */
package obvatia.bl.customer;

import java.util.List;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.ContractPriceList;

/**
 * A general price list: prices of one price type that customers' price lists refer to.
 */
public class GeneralPriceList extends PersistentObject implements IPOActive
{
	private String code;
	private String description;
	private int priceType;
	private int usage;
	private Currency currency;
	private String priceIndexCode;
	private UserGroup userGroup;
	private ContractPriceList contractPriceList;
	private boolean active;
	private boolean autoPriceUpdate;
	private boolean defaultPriceList;
	/**
	 * A raw list, so the types of its elements are not checked; it is null until set.
	 */
	private ArrayList priceLines;
	/**
	 * Records, together with authorisedUser, who authorised the list and when; the two are set
	 * separately and nothing here keeps them in step.
	 */
	private Timestamp authorisedTimestamp;
	private SysUserProfile authorisedUser;

	public GeneralPriceList()
	{
		super();
	}

	public GeneralPriceList(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}

	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public String getPriceIndexCode()
	{
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode)
	{
		this.priceIndexCode = priceIndexCode;
	}

	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	public ContractPriceList getContractPriceList()
	{
		return contractPriceList;
	}

	public void setContractPriceList(ContractPriceList contractPriceList)
	{
		this.contractPriceList = contractPriceList;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAutoPriceUpdate()
	{
		return autoPriceUpdate;
	}

	public void setAutoPriceUpdate(boolean autoPriceUpdate)
	{
		this.autoPriceUpdate = autoPriceUpdate;
	}

	public boolean isDefaultPriceList()
	{
		return defaultPriceList;
	}

	public void setDefaultPriceList(boolean defaultPriceList)
	{
		this.defaultPriceList = defaultPriceList;
	}

	public ArrayList getPriceLines()
	{
		return priceLines;
	}

	public void setPriceLines(ArrayList priceLines)
	{
		this.priceLines = priceLines;
	}

	public Timestamp getAuthorisedTimestamp()
	{
		return authorisedTimestamp;
	}

	public void setAuthorisedTimestamp(Timestamp authorisedTimestamp)
	{
		this.authorisedTimestamp = authorisedTimestamp;
	}

	public SysUserProfile getAuthorisedUser()
	{
		return authorisedUser;
	}

	public void setAuthorisedUser(SysUserProfile authorisedUser)
	{
		this.authorisedUser = authorisedUser;
	}

	/** Takes the price lines of any list (an ArrayList is kept as it is). */
	public void setPriceLines(List<?> priceLines)
	{
		// Null stays null, and an ArrayList is stored as the same object, so later changes through
		// the caller's list show here. Any other list, for example a LinkedList of 3 lines, is
		// copied into a new ArrayList of 3, and later changes to the original do not reach it. A
		// call whose argument has the static type ArrayList goes to the other overload instead.
		this.priceLines = priceLines == null || priceLines instanceof ArrayList ? (ArrayList) priceLines : new ArrayList<>(priceLines);
	}
}
