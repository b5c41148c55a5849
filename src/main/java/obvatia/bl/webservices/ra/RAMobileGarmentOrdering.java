/*
 * Builds the garment part of the route assistant download from wearer tables through
 * GarmentJdbc.queryList. Customer IDs are written into each statement as a number list by ids, and
 * dates are bound as parameters. The customer filter drops customers with more active wearers than
 * maxWearersPDA. The active export then attaches inventory lines to wearers by wearer employment
 * ID, and the inactive export reuses the same wearer select with another date condition.
 * getRAVersion() chooses which pdUniqueItem call supplies the garment IDs.
 */
package obvatia.bl.webservices.ra;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.RouteControl;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** The garment part of the route assistant download: the customers' wearers, their inventories and the garment IDs. */
@Service
@Scope("prototype")
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS
{
	/** the route assistant version from which the garment IDs come per wearer inventory */
	private static final double GARMENT_IDS_PER_INVENTORY_VERSION = 800;

	/** The customers whose number of wearers active on the date is within the maximum the device may hold (all of them without a maximum). */
	public List<Long> getCustomerListWithMaxPermittedNumberOfWearers(List<Long> customerIDs, Date date) throws ServerArchipelException
	{
		// A maximum of zero or less means no limit, so the input list itself is returned
		// unchanged, even when it is null.
		if (customerIDs == null || customerIDs.isEmpty() || maxWearersPDA <= 0)
			return customerIDs;
		// A wearer with no DATEACTIVE counts as active because nvl substitutes the date itself.
		// With a maximum of 50, a customer with 51 active wearers is listed here and dropped,
		// while one with exactly 50 is kept.
		List<Long> tooMany = GarmentJdbc.queryList("select W.CUSTOMER_ID from WEARER W where W.CUSTOMER_ID in (" + ids(customerIDs) + ")"
				+ " and nvl(W.DATEACTIVE, ?) <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?) group by W.CUSTOMER_ID having count(*) > ?",
				rs -> rs.getLong(1), date, date, date, maxWearersPDA);
		// Keeps the caller's order; duplicate IDs in the input stay duplicated.
		return customerIDs.stream().filter(id -> !tooMany.contains(id)).collect(Collectors.toList());
	}

	/** The wearers of the customers active on the date, each with its employment and the inventory lines active on the date. */
	public List<WearerDTO> exportWearersAndWearerInvForRA(List<Long> customerIDs, Date date, long routeControlID, double raVersion) throws ServerArchipelException
	{
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		Map<Long, WearerDTO> wearers = new LinkedHashMap<>();
		// Keyed by wearer employment, not wearer, because the select joins WEAREREMPLOYMENT. A
		// wearer with two employments therefore yields two entries.
		for (WearerDTO wearer : selectWearers(customerIDs, " and nvl(W.DATEACTIVE, ?) <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?)", date, date, date))
			wearers.put(wearer.getWearerEmploymentID(), wearer);
		// Inventory lines are filtered by their own dates, independently of the wearer's dates.
		List<WearerInventoryDTO> inventories = GarmentJdbc.queryList("select WI.WEARERINVENTORY_ID, WE.WEARER_ID, WI.WEAREREMPLOYMENT_ID, WI.PRODUCT_ID,"
				+ " WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, WI.EMBLEMTEMPLATE_ID, WI.CHANGESPERWEEK, WI.MAXINVENTORY, WI.CIRCINVENTORY, WI.DATEACTIVE,"
				+ " WI.DATEINACTIVE from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID in (" + ids(customerIDs) + ") and nvl(WI.DATEACTIVE, ?) <= ?"
				+ " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?) order by WI.WEARERINVENTORY_ID", RAMobileGarmentOrdering::readInventory, date, date, date);
		for (WearerInventoryDTO inventory : inventories)
		{
			WearerDTO wearer = wearers.get(inventory.getWearerEmploymentID());
			// Lines whose employment has no active wearer in the map are dropped, so only active
			// wearers carry inventory.
			if (wearer != null)
				wearer.getWearerInventoriesList().add(inventory);
		}
		return new ArrayList<>(wearers.values());
	}

	/** The wearers of the customers no longer active on the date. */
	public List<WearerDTO> exportInactiveWearersForRA(List<Long> customerIDs, Date date) throws ServerArchipelException
	{
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		// Wearers without a DATEINACTIVE are never returned here, and these entries carry no
		// inventory lines.
		return selectWearers(customerIDs, " and W.DATEINACTIVE is not null and W.DATEINACTIVE <= ?", date);
	}

	/** The garment IDs of the route controls: per wearer inventory (within the device's wearer maximum) for newer apps, else all. */
	public List<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(List<RouteControl> routeControls, Date minRouteDate) throws ServerArchipelException
	{
		if (routeControls == null || routeControls.isEmpty())
			return new ArrayList<>();
		// Compares the version from getRAVersion(), not a parameter. A version of 799.9 still
		// receives every garment ID, with no wearer maximum applied.
		return getRAVersion() >= GARMENT_IDS_PER_INVENTORY_VERSION
				? pdUniqueItem.getAllGarmentIDsPerWearerInvetoryForRA(routeControls, minRouteDate, maxWearersPDA)
				: pdUniqueItem.getAllGartmentIDsForRA(routeControls);
	}

	/**
	 * The dateCondition text is appended to the statement, so its ? placeholders must match the
	 * dates in number and order.
	 */
	private static List<WearerDTO> selectWearers(List<Long> customerIDs, String dateCondition, Object... dates) throws ServerArchipelException
	{
		return GarmentJdbc.queryList("select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.FIRSTNAME, W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER,"
				+ " W.DATEACTIVE, W.DATEINACTIVE, WE.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID, WE.WEARERFUNCTION_ID, WE.LOCKER_ID"
				+ " from WEARER W, WEAREREMPLOYMENT WE where WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID in (" + ids(customerIDs) + ")" + dateCondition
				+ " order by W.CUSTOMER_ID, W.WEARERNUMBER", rs -> {
					WearerDTO dto = new WearerDTO();
					dto.setId(rs.getLong(1));
					dto.setCustomerID(rs.getLong(2));
					dto.setWearerNumber(rs.getLong(3));
					dto.setFullName(rs.getString(4));
					dto.setFirstName(rs.getString(5));
					dto.setEmblemName(rs.getString(6));
					dto.setCustomerEmployeeNumber(rs.getString(7));
					dto.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(8)));
					dto.setDateInactive(ABSDateUtils.fromDateToLong(rs.getDate(9)));
					// JDBC getLong returns 0 for SQL NULL, so a missing distribution point,
					// function or locker arrives as 0.
					dto.setWearerEmploymentID(rs.getLong(10));
					dto.setDistributionPointID(rs.getLong(11));
					dto.setWearerFunctionID(rs.getLong(12));
					dto.setLockerID(rs.getLong(13));
					return dto;
				}, dates);
	}

	private static WearerInventoryDTO readInventory(ResultSet rs) throws SQLException
	{
		WearerInventoryDTO dto = new WearerInventoryDTO();
		dto.setId(rs.getLong(1));
		dto.setWearerID(rs.getLong(2));
		dto.setWearerEmploymentID(rs.getLong(3));
		dto.setProductID(rs.getLong(4));
		dto.setSizeDefinitionID(rs.getLong(5));
		dto.setFinishingMethodID(rs.getLong(6));
		// A line without an emblem template arrives as 0.
		dto.setEmblemTemplateID(rs.getLong(7));
		dto.setChangesPerWeek(rs.getInt(8));
		dto.setMaxInventory(rs.getInt(9));
		dto.setCircInventory(rs.getInt(10));
		dto.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(11)));
		dto.setDateInactive(ABSDateUtils.fromDateToLong(rs.getDate(12)));
		return dto;
	}

	private static String ids(List<Long> ids)
	{
		// Null entries are skipped, so only numbers reach the statement text.
		return ids.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(","));
	}
}
