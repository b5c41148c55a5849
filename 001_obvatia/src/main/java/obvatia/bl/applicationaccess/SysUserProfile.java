package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A user of the system: login name and full name. */
public class SysUserProfile extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullName;

	public SysUserProfile()
	{
	}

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

	private UserGroup userGroup;

	/** The user group the user belongs to. */
	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}
}
