/*
 * Persistence contract for soil ticket lines as IPDPOChild children. It also reads and writes
 * SoilReasonability figures keyed by process business unit, customer, product, size, finishing
 * method and day number. It further covers soil-count reads and writes per route control,
 * SoilTicketLineDTO lists per Stop, and bulk creates or stores of lines per soil ticket.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.dto.billing.DTOSoilCount;
import obvatia.dto.ra.SoilTicketLineDTO;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of soil ticket lines and the soil reasonability figures. */
public interface IPDSoilTicketLine extends IPDPOChild<SoilTicketLine>
{
	void updateSoilReasonability(PersistentObject po) throws ServerArchipelException;

	SoilReasonability getSoilReasonability(long processBusinessUnitID, long customerID, long productID, long sizeID, long finishingMethodID, int dayNumber) throws ServerArchipelException;

	/**
	 * Same six keys as the overload above, plus a checkNull flag.
	 */
	SoilReasonability getSoilReasonability(long processBusinessUnitID, long customerID, long productID, long sizeID, long finishingMethodID, int dayNumber, boolean checkNull) throws ServerArchipelException;

	/**
	 * Takes a plain PersistentObject rather than a SoilReasonability; the create flag chooses
	 * between the two actions the method name gives.
	 */
	void createOrStoreSoilReasonability(PersistentObject po, boolean create) throws ServerArchipelException;

	ArrayList changeFinishingMethod(long customerID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID) throws ServerArchipelException;

	List<SoilTicketLineDTO> getSoilTicketListForRA(Stop stop) throws ServerArchipelException;

	List<DTOSoilCount> getSoilCountsForRouteControl(long routeControlID, boolean showCog, boolean showUsage) throws ServerArchipelException;

	void updateSoilCountsValues(List<DTOSoilCount> soilCounts) throws ServerArchipelException;

	int retrieveCurentSoilCountStatus(RouteControl routeControl) throws ServerArchipelException;

	/**
	 * This is one of three bulk variants: it and createAllLines take the soil ticket ID, while
	 * storeAllLines takes only the lines.
	 */
	void createOrStoreAllLines(long soilTicketID, List<SoilTicketLine> soilTicketLines) throws ServerArchipelException;

	void createAllLines(long soilTicketID, List<SoilTicketLine> soilTicketLines) throws ServerArchipelException;

	void storeAllLines(List<SoilTicketLine> soilTicketLines) throws ServerArchipelException;
}
