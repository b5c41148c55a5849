package obvatia.dal.scan;

import obvatia.bl.scan.IssueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the issue history of garments. */
public interface IPDIssueHistory extends IPersistenceDelegate<IssueHistory>
{
}
