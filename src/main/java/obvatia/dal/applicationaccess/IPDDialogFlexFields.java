package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

import obvatia.bl.applicationaccess.DialogFlexFields;

/** Flex field values of objects, kept per dialog. */
public interface IPDDialogFlexFields extends IPersistenceDelegateBasic
{
	/** Loads the "RouteStop" flex fields of each route stop, in one go. */
	void loadFlexFieldsForRouteStops(List<RouteStop> routeStops) throws ServerArchipelException;

	/** The flex fields of each of the parents of the given type (e.g. "BusinessUnit"), by parent id. */
	Map<Long, List<DialogFlexFields>> loadAllForMultipleParents(List<Long> parentIDs, String parentType) throws ServerArchipelException;

	/** The flex fields of the parent of the given type (e.g. "Wearer"). */
	ArrayList<DialogFlexFields> loadAll(long parentID, String parentType) throws ServerArchipelException;

	/** Writes the flex fields of the parent of the given type as their db flags say. */
	void storeAll(long parentID, String parentType, List<DialogFlexFields> dialogFlexFields) throws ServerArchipelException;
}
