package obvatia.dal.scan;

import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the characteristics of treatment scans. */
public interface IPDTreatmentScanCharacteristic extends IPersistenceDelegate<TreatmentScanCharacteristic>
{
}
