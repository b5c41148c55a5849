package obvatia.dal.scan;

import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of treatment scans. */
public interface IPDTreatmentScan extends IPersistenceDelegate<TreatmentScan>
{
}
