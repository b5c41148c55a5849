package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of label printers. */
public interface IPDLabelPrinter extends IPersistenceDelegate<LabelPrinter>
{
	/** The printer configured for the label layout on the workstation (none: null). */
	LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException;
}
