/*
 * Reads mat carry units and mat items for a set of route controls. Every query builds its in-list
 * with one placeholder per id through params, and binds the list elements in order. Unit details
 * add, for each unit, a further lookup of its contents, and derive the usage from whether that
 * lookup returns anything.
 */
package obvatia.dal.delivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.exceptions.ServerArchipelException;

/** The containers that are mat carry units (MATCARRYUNIT), as loaded on route controls (ROUTECONTROLCONTAINER). */
@Repository
public class PDMatCarryUnit implements IPDMatCarryUnit
{
	/**
	 * Asked once per loaded unit for that container's contents.
	 */
	private IPDMatCarryUnitContents pdMatCarryUnitContents;

	/** The active mat carry units loaded on the route controls (status 1), with their contents; usage 1 with contents, 2 empty. */
	@Override
	public List<MatCarryUnitDTO> getMatCarryUnitListDetails(List<Long> routeControlIDList) throws ServerArchipelException
	{
		// An empty id list would produce "in ()", which is invalid SQL, so the method returns an
		// empty list without querying.
		if (routeControlIDList == null || routeControlIDList.isEmpty())
			return new ArrayList<>();
		// A container whose DATEINACTIVE is today still counts as active because the comparison is
		// >=. Units come out ordered by route control, then by primary id.
		List<MatCarryUnitDTO> units = GarmentJdbc.queryList("select C.CONTAINER_ID, C.CONTAINERTYPE_ID, C.PRIMARYID, C.SECONDARYID, RCC.ROUTECONTROL_ID"
				+ " from MATCARRYUNIT M, CONTAINER C, ROUTECONTROLCONTAINER RCC where C.CONTAINER_ID = M.CONTAINER_ID and RCC.CONTAINER_ID = C.CONTAINER_ID"
				+ " and RCC.ROUTECONTROL_ID in (" + params(routeControlIDList.size()) + ") and (C.DATEINACTIVE is null or C.DATEINACTIVE >= current_date)"
				+ " order by RCC.ROUTECONTROL_ID, C.PRIMARYID", rs -> {
					MatCarryUnitDTO unit = new MatCarryUnitDTO();
					unit.setContainerID(rs.getLong(1));
					unit.setContainerTypeID(rs.getLong(2));
					unit.setIdCode(rs.getString(3));
					unit.setSecondaryIdCode(rs.getString(4));
					unit.setRouteID(rs.getLong(5));
					unit.setStatus(1);
					return unit;
				}, routeControlIDList.toArray());
		for (MatCarryUnitDTO unit : units)
		{
			unit.setMatCarryUnitContentList(pdMatCarryUnitContents.getMatCarryUnitContentForContainer(unit.getContainerID()));
			// Example: a unit with three content entries gets usage 1, and one with none gets
			// usage 2.
			unit.setUsage(unit.getMatCarryUnitContentList().isEmpty() ? 2 : 1);
		}
		return units;
	}

	/** The unique items lying at a consumption point of a customer visited by the route controls. */
	@Override
	public List<Long> getAllMatsThatAreAtCustomer(List<Long> routeControlIDList) throws ServerArchipelException
	{
		// Returns an immutable empty list here, unlike the new ArrayList at the other guard, so
		// callers must not add to it.
		if (routeControlIDList == null || routeControlIDList.isEmpty())
			return Collections.emptyList();
		// distinct keeps an item that is reachable through several stops of the same customer from
		// appearing more than once.
		return GarmentJdbc.queryList("select distinct UI.UNIQUEITEM_ID from UNIQUEITEM UI, DISTRIBUTIONPOINT DP, STOP S"
				+ " where DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID and S.CUSTOMER_LINK_ID = DP.CUSTOMER_ID"
				+ " and S.ROUTECONTROL_ID in (" + params(routeControlIDList.size()) + ") order by UI.UNIQUEITEM_ID", rs -> rs.getLong(1),
				routeControlIDList.toArray());
	}

	@Override
	public boolean existsMatCarryUnitForContainerID(long containerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select count(*) from MATCARRYUNIT where CONTAINER_ID = ?", containerID) > 0;
	}

	private static String params(int count)
	{
		// params(3) gives "?, ?, ?". A count of 0 gives an empty string, which is why the callers
		// guard against empty lists.
		return String.join(", ", Collections.nCopies(count, "?"));
	}
}
