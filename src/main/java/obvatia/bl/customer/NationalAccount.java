/*
 * Holds a national account record: a code and name plus links to a country, business unit,
 * contract type, competitor and managing employee, along with a beneficiary type, a
 * corporate-managed date window, an active flag, a one-character flag and a list of dialog flex
 * fields. The no-argument and id constructors run fillDefaultValues, while the three-argument
 * constructor sets only id, name and code. Custom serialization writes the two transient dates as
 * longs after the default fields, and readObject reads them back in that same order.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOActive;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.IFlexFieldsAwarePO;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;

public class NationalAccount
	extends PersistentObject implements IPOChild, IPOActive, IFlexFieldsAwarePO
{
	public static final String CODE = "nacode";
	public static final String NAME = "name";
	public static final String ACTIVE = "active";
	public static final String COUNTRY = "country";
	public NationalAccount()
	{
		// Chains to the id constructor with -1, so fillDefaultValues still runs.
		this(-1);
	}

	public NationalAccount(long id)
	{
		super(id);
		fillDefaultValues();
	}

	/**
	 * Skips fillDefaultValues, so every other field keeps its Java default: active is false,
	 * beneficiaryType is 0 and both dates are null, while dbFlag still gets 'X' from its
	 * initializer.
	 */
	public NationalAccount(long nationalAccountId, String nationalAccount, String code)
	{
		super(nationalAccountId);
		this.name = nationalAccount;
		this.code = code;
	}

	/**
	 * Resets every field except managedBy and dbFlag. Both dates get the same ABS maximum date, so
	 * a fresh account has start equal to end.
	 */
	public void fillDefaultValues()
	{
		code = "";
		name = "";
		country = null;
		businessUnit = null;
		contractType = null;
		subContract = false;
		competitor = null;
		beneficiaryType = NationalAccount.TYPE_NOT_APPLICABLE;
		corpManagedStartDate = ABSDateUtils.getABSMaxDate();
		corpManagedEndDate = ABSDateUtils.getABSMaxDate();
		this.active = true;
		allDialogFlexFields = null;
	}

	private String code;
	private String name;
	private Country country;
	private BusinessUnit businessUnit;
	private ContractType contractType;
	private boolean subContract;
	private Competitor competitor;
	private int beneficiaryType;
	/**
	 * Transient, so default serialization skips these dates and writeObject/readObject carry them
	 * instead.
	 */
	private transient Date corpManagedStartDate;
	private transient Date corpManagedEndDate;
	private boolean active;
	private Employee managedBy;
	/**
	 * The initializer runs before any constructor body, so every constructor starts with 'X'.
	 */
	private char dbFlag = 'X';

	private ArrayList<DialogFlexFields> allDialogFlexFields;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Nothing separates the code from "NAME=", so code "A1" and name "East" give "
	 * NationalAccount=A1NAME=East".
	 */
	public String toString()
	{
		return new StringBuilder(" NationalAccount=")
					.append(getCode())
					.append("NAME=")
					.append(getName())
					.toString();
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}

	public Country getCountry()
	{
		return country;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setContractType(ContractType contractType)
	{
		this.contractType = contractType;
	}

	public ContractType getContractType()
	{
		return contractType;
	}

	public void setSubContract(boolean subContract)
	{
		this.subContract = subContract;
	}

	public boolean isSubContract()
	{
		return subContract;
	}

	public void setCompetitor(Competitor competitor)
	{
		this.competitor = competitor;
	}

	public Competitor getCompetitor()
	{
		return competitor;
	}

	/**
	 * Stores any int without checking it against the TYPE_ constants.
	 */
	public void setBeneficiaryType(int beneficiaryType)
	{
		this.beneficiaryType = beneficiaryType;
	}

	public int getBeneficiaryType()
	{
		return beneficiaryType;
	}

	public void setCorpManagedStartDate(Date startDate)
	{
		this.corpManagedStartDate = startDate;
	}

	public Date getCorpManagedStartDate()
	{
		return corpManagedStartDate;
	}

	public void setCorpManagedEndDate(Date endDate)
	{
		this.corpManagedEndDate = endDate;
	}

	public Date getCorpManagedEndDate()
	{
		return corpManagedEndDate;
	}

	/**
	 * Writes start then end, and readObject must read the two longs in exactly this order.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();

		// the transient dates are written as long values
		s.writeLong(ABSDateUtils.fromDateToLong(corpManagedStartDate));
		s.writeLong(ABSDateUtils.fromDateToLong(corpManagedEndDate));
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();

		// the transient dates are read back from long values
		corpManagedStartDate = ABSDateUtils.fromLongToDate(s.readLong());
		corpManagedEndDate = ABSDateUtils.fromLongToDate(s.readLong());
	}

	public void setActive(boolean newActive)
	{
		this.active = newActive;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setManagedBy(Employee managedBy)
	{
		this.managedBy = managedBy;
	}

	public Employee getManagedBy()
	{
		return managedBy;
	}

	/**
	 * Values used for beneficiaryType. fillDefaultValues sets TYPE_NOT_APPLICABLE.
	 */
	public final static int TYPE_NOT_APPLICABLE = 0;
	public final static int TYPE_BEHALF_OF = 1;
	public final static int TYPE_PROVIDED_TO = 2;

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/**
	 * Returns the field reference itself, which is null after fillDefaultValues until a list is
	 * set.
	 */
	public ArrayList<DialogFlexFields> getAllDialogFlexFields()
	{
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields)
	{
		this.allDialogFlexFields = allDialogFlexFields;
	}

}
