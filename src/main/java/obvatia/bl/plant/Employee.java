/*
 * Holds an employee record. Number, name and mobile device each have a getter and a setter, while
 * each field declared after them has only a setter in this class. Every setter stores its value as
 * given, with no checks.
 */
package obvatia.bl.plant;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;

/** An employee (EMPLOYEE). */
public class Employee extends PersistentObject
{
	/**
	 * A primitive long, so it reads 0 rather than null until it is set.
	 */
	private long employeeNumber;
	private String name;
	/**
	 * A MobileDevice from the garment package, null until set.
	 */
	private MobileDevice mobileDevice;

	public Employee()
	{
	}

	public Employee(long id)
	{
		super(id);
	}

	public long getEmployeeNumber()
	{
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber)
	{
		this.employeeNumber = employeeNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MobileDevice getMobileDevice()
	{
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice)
	{
		this.mobileDevice = mobileDevice;
	}

	/**
	 * A primitive int that stays 0 until setWorkspot runs.
	 */
	private int workspot;

	public void setWorkspot(int workspot)
	{
		this.workspot = workspot;
	}

	private String searchName;

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	private String remark;

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	/**
	 * False by default.
	 */
	private boolean reliefDriver;

	public void setReliefDriver(boolean reliefDriver)
	{
		this.reliefDriver = reliefDriver;
	}

	/**
	 * Kept as the String given, like the phone, mobile and fax numbers; no format is checked here.
	 */
	private String poApprovalPincode;

	public void setPoApprovalPincode(String poApprovalPincode)
	{
		this.poApprovalPincode = poApprovalPincode;
	}

	private Plant plant;

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	private String phoneNo;

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	private int pDANumber;

	public void setPDANumber(int pDANumber)
	{
		this.pDANumber = pDANumber;
	}

	private String mobileNo;

	public void setMobileNo(String mobileNo)
	{
		this.mobileNo = mobileNo;
	}

	private String faxNo;

	public void setFaxNo(String faxNo)
	{
		this.faxNo = faxNo;
	}

	private EmployeeFunction employeeFunction;

	public void setEmployeeFunction(EmployeeFunction employeeFunction)
	{
		this.employeeFunction = employeeFunction;
	}

	private String email;

	public void setEmail(String email)
	{
		this.email = email;
	}

	/**
	 * A java.sql.Date, the JDBC date type; like dateActive it stays null until set, so a new
	 * employee has neither date.
	 */
	private Date dateInactive;

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	private Date dateActive;

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}
}
