package obvatia.dal.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of user groups. */
public interface IPDUserGroup extends IPersistenceDelegate<UserGroup>
{
	/** The user groups a contract can be restricted to. */
	ArrayList<UserGroup> getUserGroupsForContract() throws ServerArchipelException;
}
