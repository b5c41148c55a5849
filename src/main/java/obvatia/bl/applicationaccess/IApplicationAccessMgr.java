package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/** What the clients reach of the application's own administration: its log. */
public interface IApplicationAccessMgr
{
	/** Writes a priority message to the process log, under the source (the function that wrote it). */
	void createClientLogPriorityMessage(String message, String source) throws ServerArchipelException;
}
