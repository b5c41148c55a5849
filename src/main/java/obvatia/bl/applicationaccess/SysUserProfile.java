package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.customer.Language;

/** A user of the system: login name and full name. */
public class SysUserProfile extends PersistentObject
{
	/**
	 * Fixed, so serialized profiles stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullName;
	private Employee employee;
	private Language language;
	private UserGroup userGroup;

	public SysUserProfile()
	{
	}

	/**
	 * For a user whose id is known; name, group, employee and language stay null until set.
	 */
	public SysUserProfile(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	/** The user group the user belongs to. */
	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	/** the employee the user is, or null */
	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	/** the language the user works in */
	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	/** The id of the user's own record. */
	public long getObjectID()
	{
		// Delegates to getID(), so the two always give the same value.
		return getID();
	}
}
