/*
 * Persistence contract for SoilCount: the generic IPersistenceDelegate operations, size ratio
 * reads, and a get-or-create by bag tag and distribution point.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.SoilCount;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSoilCount extends IPersistenceDelegate<SoilCount>
{

	/**
	 * The result is a raw ArrayList, so its element type is not declared.
	 */
	ArrayList getSizeRatioLines(SoilCount soilCount, long productID) throws ServerArchipelException;

	SoilCount getSoilLinesSizeRatio(SoilCount soilCount, long customerID) throws ServerArchipelException;

	SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException;
}
