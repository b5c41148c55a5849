package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A group of system users, with the rights and business units they share.
 */
public class UserGroup extends PersistentObject
{
	private String groupName;

	public UserGroup()
	{
		super();
	}

	/**
	 * For a group whose id is known; the name stays null until set.
	 */
	public UserGroup(long id)
	{
		super(id);
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
}
