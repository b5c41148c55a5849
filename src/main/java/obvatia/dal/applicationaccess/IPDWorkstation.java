package obvatia.dal.applicationaccess;

import java.util.List;
import java.util.Map;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of workstations, with the scan figures of the unattended (UHF) ones. */
public interface IPDWorkstation extends IPersistenceDelegate<Workstation>
{
	/** The unattended workstations of the plant that scan the multi-read transaction type. */
	List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException;

	/** Minutes since the last production process scan, per workstation (workstations without a scan are left out). */
	Map<Workstation, Integer> getTimeLastScanUhfMonitorProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException;

	/** Minutes since the last scan of the transaction type, per workstation (workstations without a scan are left out). */
	Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID)
			throws ServerArchipelException;

	/** The scan graph values of the production process scans, per workstation. */
	Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(
			List<Workstation> workstations, long plantID) throws ServerArchipelException;

	/** The scan graph values of the scans of the transaction type, per workstation. */
	Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(List<Workstation> workstations,
			long plantID, long transactionTypeID) throws ServerArchipelException;
}
