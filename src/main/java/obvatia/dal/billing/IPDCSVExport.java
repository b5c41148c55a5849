/*
 * Declares one call that returns a CSV export session number as a long.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

public interface IPDCSVExport
{

	long getCsvExportSessionNo() throws ServerArchipelException;
}
