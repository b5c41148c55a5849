package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of system users. */
public interface IPDSysUserProfile extends IPersistenceDelegate<SysUserProfile>
{
	/** The system user with the user name (none: null). */
	SysUserProfile findSysUser(String username) throws ServerArchipelException;

	/** The system user with the user name, with its profile (none: null). */
	SysUserProfile getSysUserProfileByUsername(String username) throws ServerArchipelException;

	/** Whether the current user may only read the dialog. */
	boolean isReadOnlyAccesToDialog(String dialogName) throws ServerArchipelException;
}
