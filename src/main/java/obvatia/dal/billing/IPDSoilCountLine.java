/*
 * Persistence contract for SoilCountLine. It adds to the generic operations a bulk store per soil
 * header, several loadAll overloads by header or count ID, a single-cell update, and a single-line
 * read.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.SoilCountLine;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSoilCountLine extends IPersistenceDelegate<SoilCountLine>
{

	/**
	 * The list of lines is a raw List, so the compiler does not check its element type.
	 */
	void storeAll(long soilHeaderID, List allSoilLines) throws ServerArchipelException;

	ArrayList<SoilCountLine> loadAll(long soilHeaderID) throws ServerArchipelException;

	/**
	 * This overload differs from the ten-argument one by a long rather than an int customerID and
	 * by a trailing internalCalcAndBatchJob flag; the number of arguments alone picks between
	 * them.
	 */
	ArrayList<SoilCountLine> loadAll(long soilCountID, boolean loadCircInv, long customerID, long distributionPointID, Date countDate, boolean hasInternalCalc, boolean fromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromSoilCountEntryPerConsPoint, boolean internalCalcAndBatchJob) throws ServerArchipelException;

	ArrayList<SoilCountLine> loadAll(long soilCountID, long distributionPointID, boolean onlyCounted) throws ServerArchipelException;

	ArrayList<SoilCountLine> loadAll(long soilCountID, boolean loadCircInv, int customerID, long distributionPointID, Date countDate, boolean hasInternalCalc, boolean fromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromSoilCountEntryPerConsPoint) throws ServerArchipelException;

	SoilCountLine updateSoilCountLine(long sclID, int column, int quantity) throws ServerArchipelException;

	SoilCountLine getLineForContactManager(long id) throws ServerArchipelException;
}
