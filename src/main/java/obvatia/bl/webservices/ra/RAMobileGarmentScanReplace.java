package obvatia.bl.webservices.ra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.ra.TransactionDTO;

/** The garment replace and damage scans of the route assistant (types 801 and 806). */
@Service
@Scope("prototype")
public class RAMobileGarmentScanReplace extends RAMobileTransactionImport
{
	/** per wearer inventory the ID codes of its garments replaced in this upload (AUS) */
	private Map<Long, List<String>> wearerInventoriesAndIDs = new LinkedHashMap<>();

	/** Stores the replace and damage scans as route transactions to be processed; the stored ones. */
	public List<RouteTransaction> processAllGarmentReplaceTransactions(List<TransactionDTO> replaceTransactions)
	{
		return storeTransactions(replaceTransactions, "Garment Replace and Damage");
	}

	/**
	 * Collects, per wearer inventory, the ID codes of the replaced garments of the replace
	 * transactions at the stops and route controls of this upload, for the AUS invoicing.
	 */
	public void processReplaceTransForAUS(List<RouteTransaction> replaceTransactions, List<String> stopIds, List<String> routeControlIds,
			List<String> wearerInvIds)
	{
		// Entries are added without clearing the map, so a second call on the same instance adds
		// to the codes of the first.
		for (RouteTransaction rt : replaceTransactions)
		{
			// A transaction without a wearer inventory or a garment code adds nothing.
			if (rt.getWearerInventory() == null || rt.getStringValue1() == null)
				continue;
			// IDs are compared as strings because the upload lists hold strings.
			String wiID = String.valueOf(rt.getWearerInventory().getID());
			// A missing stop or route control counts as part of the upload. Only the wearer
			// inventory must be listed.
			boolean stopOfUpload = rt.getStop() == null || stopIds.contains(String.valueOf(rt.getStop().getID()));
			boolean routeOfUpload = rt.getRouteControl() == null || routeControlIds.contains(String.valueOf(rt.getRouteControl().getID()));
			if (stopOfUpload && routeOfUpload && wearerInvIds.contains(wiID))
				wearerInventoriesAndIDs.computeIfAbsent(rt.getWearerInventory().getID(), id -> new ArrayList<>()).add(rt.getStringValue1());
		}
		// The count is of wearer inventories, not of garments.
		writeMessage("Replaced garments for AUS invoicing on " + wearerInventoriesAndIDs.size() + " wearer inventories", 2);
	}

	public Map<Long, List<String>> getWearerInventoriesAndIDs()
	{
		// The map itself is returned, so the caller sees later additions.
		return wearerInventoriesAndIDs;
	}
}
