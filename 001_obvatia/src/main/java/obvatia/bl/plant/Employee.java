package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;

/** An employee (EMPLOYEE). */
public class Employee extends PersistentObject
{
	private long employeeNumber;
	private String name;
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
}
