/*
 * Extends DTOWearer with an emblem name, customer employee number, sex, first name, gender string,
 * flag code and a dummyForPool marker, and adds only plain accessors. The long constructor passes
 * the seven shared fields to the DTOWearer constructor and sets the seven new fields itself.
 */
package obvatia.dto.garment;

import java.sql.Date;
import obvatia.dto.DTOCode;

public class DTOWearerSmall extends DTOWearer
{
	private static final long serialVersionUID = 1L;
	private String emblemName;
	private String customerEmployeeNumber;
	/**
	 * sex as a char and myGender as a String are separate fields: setting one does not change the
	 * other, and sex holds the zero char until it is set.
	 */
	private char sex;
	private boolean dummyForPool;
	private DTOCode flag;
	private String firstName;
	private String myGender;

	/**
	 * Implicitly calls the no-argument DTOWearer constructor, so all inherited and added fields
	 * keep their defaults.
	 */
	public DTOWearerSmall()
	{
	}

	public DTOWearerSmall(long id, String remark, Date dateInactive, long wearerNumber, String fullName, String searchName, String emblemName, String customerEmployeeNumber, char sex, boolean dummyForPool, Date dateActive, DTOCode flag, String firstName, String myGender)
	{
		super(id, remark, dateInactive, wearerNumber, fullName, searchName, dateActive);
		this.emblemName = emblemName;
		this.customerEmployeeNumber = customerEmployeeNumber;
		this.sex = sex;
		this.dummyForPool = dummyForPool;
		this.flag = flag;
		this.firstName = firstName;
		this.myGender = myGender;
	}

	public String getEmblemName()
	{
		return emblemName;
	}

	public void setEmblemName(String emblemName)
	{
		this.emblemName = emblemName;
	}

	public String getCustomerEmployeeNumber()
	{
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber)
	{
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public char getSex()
	{
		return sex;
	}

	public void setSex(char sex)
	{
		this.sex = sex;
	}

	public boolean isDummyForPool()
	{
		return dummyForPool;
	}

	public void setDummyForPool(boolean dummyForPool)
	{
		this.dummyForPool = dummyForPool;
	}

	public DTOCode getFlag()
	{
		return flag;
	}

	public void setFlag(DTOCode flag)
	{
		this.flag = flag;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getMyGender()
	{
		return myGender;
	}

	public void setMyGender(String myGender)
	{
		this.myGender = myGender;
	}
}
