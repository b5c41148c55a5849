/*
 * Persistence contract for mobile devices, adding a workstation code lookup and a record lock.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.MobileDevice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of mobile devices. */
public interface IPDMobileDevice extends IPersistenceDelegate<MobileDevice>
{
	/**
	 * Takes a stop id and the device's code and returns the code as a String.
	 */
	String getWorkstationCodeForMobileDevice(long stopID, String mobileDeviceCode) throws ServerArchipelException;

	void lockMobileDeviceRecord(MobileDevice mobileDevice) throws ServerArchipelException;
}
