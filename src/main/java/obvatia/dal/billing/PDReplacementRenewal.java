package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;

/**
 * Selects what a replacement or renewal works on: the customer's wearer employments, their
 * inventories and garments that meet the selection's criteria (criteria left empty select all).
 */
@Repository
public class PDReplacementRenewal implements IPDReplacementRenewal
{
	private IPDWearerInventory pdWearerInventory;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDNonUniqueItem pdNonUniqueItem;
	private AppServerCache appServerCache;

	/** A where clause with its parameters, built condition by condition. */
	private static class Where
	{
		/**
		 * sql and params grow together. Each condition must bring exactly as many values as it has
		 * question marks, in order.
		 */
		private final StringBuilder sql;
		private final List<Object> params = new ArrayList<>();

		Where(String start, Object... values)
		{
			sql = new StringBuilder(start);
			for ( Object value : values)
				params.add(value);
		}

		void add(String condition, Object... values)
		{
			// Every condition is prefixed with " and ", so the start must already hold a where
			// clause. An empty start makes a fragment for appending after another condition.
			sql.append(" and ").append(condition);
			for ( Object value : values)
				params.add(value);
		}

		/** Ids in the list (none: no condition). */
		void addIn(String column, List<Long> ids)
		{
			// Skipping the condition avoids an empty "in ()". A null or empty list means no
			// filter.
			if ( ids != null && !ids.isEmpty() )
				add(column + " in (" + PersistenceDelegate.getParams(ids.size()) + ")", ids.toArray());
		}
	}

	private static Date today()
	{
		return new Date(System.currentTimeMillis());
	}

	/** The date the given number of weeks before today. */
	private static Date weeksAgo(int weeks)
	{
		// 7L keeps the product long. Four weeks is 2,419,200,000 ms, which would overflow an int.
		// The result keeps the current time of day.
		return new Date(System.currentTimeMillis() - weeks * 7L * 24 * 3600 * 1000);
	}

	/** The inventory conditions of the selection: product, size, finishing method, changes per week, maximum inventory and the inventory itself. */
	private static void addInventoryCriteria(Where where, ReplacementRenewal rr)
	{
		if ( rr.getProduct() != null )
			where.add("WI.PRODUCT_ID = ?", rr.getProduct().getID());
		if ( rr.getSize() != null )
			where.add("WI.SIZEDEFINITION_ID = ?", rr.getSize().getID());
		if ( rr.getFinishingMethod() != null )
			where.add("WI.FINISHINGMETHOD_ID = ?", rr.getFinishingMethod().getID());
		// Zero or less leaves the criterion out.
		if ( rr.getNrChanges() > 0 )
			where.add("WI.CHANGESPERWEEK = ?", rr.getNrChanges());
		if ( rr.getMaxInventory() > 0 )
			where.add("WI.MAXINVENTORY = ?", rr.getMaxInventory());
		if ( rr.getWearerInventoryId() > 0 )
			where.add("WI.WEARERINVENTORY_ID = ?", rr.getWearerInventoryId());
	}

	/**
	 * The employments of the customer's wearers of the selection's wearer, employment number,
	 * department, wearer function and start date (wearers active on it) that have an inventory
	 * meeting the selection.
	 */
	@Override
	public List<WearerEmployment> getAllEmployments(long customerID, ReplacementRenewal rr) throws ServerArchipelException
	{
		Where where = new Where("where W.CUSTOMER_ID = ?", customerID);
		if ( rr.getWearer() != null )
			where.add("W.WEARER_ID = ?", rr.getWearer().getID());
		if ( rr.getWearerEmployment() != null )
			where.add("WE.WEAREREMPLOYMENT_ID = ?", rr.getWearerEmployment().getID());
		if ( rr.getEmploymentNr() > 0 )
			where.add("WE.SEQUENCENUMBER = ?", rr.getEmploymentNr());
		if ( rr.getFunction() != null )
			where.add("WE.WEARERFUNCTION_ID = ?", rr.getFunction().getID());
		if ( rr.getDepartment() != null )
			where.add("exists (select 1 from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = ?)",
					rr.getDepartment().getID());
		if ( rr.getStartDate() != null )
			where.add("W.DATEACTIVE <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE >= ?)", rr.getStartDate(), rr.getStartDate());
		// The inventory conditions start empty, so each one appends " and ..." after the
		// correlation inside exists. With no inventory criteria, any inventory qualifies the
		// employment.
		Where inventory = new Where("");
		addInventoryCriteria(inventory, rr);
		where.add("exists (select 1 from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" + inventory.sql + ")",
				inventory.params.toArray());
		List<WearerEmployment> employments = new ArrayList<>();
		for ( Long id : GarmentJdbc.queryList("select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID "
				+ where.sql + " order by W.WEARERNUMBER, WE.SEQUENCENUMBER", rs -> rs.getLong(1), where.params.toArray()))
			employments.add(new WearerEmployment(id));
		return employments;
	}

	/** The employment's inventories meeting the selection, loaded. */
	@Override
	public List<WearerInventory> getAllInventories(long wearerEmploymentID, ReplacementRenewal rr) throws ServerArchipelException
	{
		Where where = new Where("where WI.WEAREREMPLOYMENT_ID = ?", wearerEmploymentID);
		addInventoryCriteria(where, rr);
		return loadInventories(GarmentJdbc.queryList("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI " + where.sql + " order by WI.WEARERINVENTORY_ID",
				rs -> rs.getLong(1), where.params.toArray()));
	}

	private List<WearerInventory> loadInventories(List<Long> ids) throws ServerArchipelException
	{
		List<WearerInventory> inventories = new ArrayList<>();
		for ( Long id : ids)
		{
			WearerInventory wi = new WearerInventory(id);
			pdWearerInventory.load(wi);
			inventories.add(wi);
		}
		return inventories;
	}

	/**
	 * The unique garments of the inventory, not on a replacement work order that is still open
	 * (one of status statusCancel counts as none), of the selection's items, issued before its date
	 * and with at least its number of washes and weeks since the last issue.
	 */
	@Override
	public List<UniqueItemNonPool> getAllUniqueGarments(WearerInventory wearerInventory, ReplacementRenewal rr, boolean hasSmartBarcodeModule,
			Status statusCancel) throws ServerArchipelException
	{
		Where where = new Where("where UINP.WEARERINVENTORY_ID = ?", wearerInventory.getID());
		where.add("(UINP.REPLACEMENTWORKORDERLINE_ID is null or exists (select 1 from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "where WOL.WORKORDERLINE_ID = UINP.REPLACEMENTWORKORDERLINE_ID and WO.STATUS_ID = ?))", statusCancel != null ? statusCancel.getID() : -1);
		where.addIn("UINP.UNIQUEITEM_ID", rr.getUniqueIDs());
		if ( rr.getIssuedBefore() != null )
			where.add("UINP.LASTISSUEDATE < ?", rr.getIssuedBefore());
		if ( rr.getNrWeeks() > 0 )
			where.add("UINP.LASTISSUEDATE <= ?", weeksAgo(rr.getNrWeeks()));
		if ( rr.getNrWashes() > 0 )
			where.add("nvl(UINP.WASHESTHISISSUE, 0) >= ?", rr.getNrWashes());
		List<UniqueItemNonPool> items = new ArrayList<>();
		for ( Long id : GarmentJdbc.queryList("select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP " + where.sql + " order by UINP.UNIQUEITEM_ID",
				rs -> rs.getLong(1), where.params.toArray()))
		{
			UniqueItemNonPool item = new UniqueItemNonPool(id);
			pdUniqueItemNonPool.load(item);
			items.add(item);
		}
		return items;
	}

	/** The non-unique garments of the inventory not on a replacement work order, of the selection's items and issue dates. */
	@Override
	public List<NonUniqueItem> getAllNonUniqueGarments(long wearerInventoryID, ReplacementRenewal rr) throws ServerArchipelException
	{
		// Unlike unique garments, any replacement line excludes the garment, whatever its work
		// order status. There is no washes criterion.
		Where where = new Where("where NUI.WEARERINVENTORY_ID = ? and NUI.REPLACEMENTWORKORDERLINE_ID is null", wearerInventoryID);
		where.addIn("NUI.NONUNIQUEITEM_ID", rr.getNonUniqueIDs());
		if ( rr.getIssuedBefore() != null )
			where.add("NUI.ISSUEDATE < ?", rr.getIssuedBefore());
		if ( rr.getNrWeeks() > 0 )
			where.add("NUI.ISSUEDATE <= ?", weeksAgo(rr.getNrWeeks()));
		List<NonUniqueItem> items = new ArrayList<>();
		for ( Long id : GarmentJdbc.queryList("select NUI.NONUNIQUEITEM_ID from NONUNIQUEITEM NUI " + where.sql + " order by NUI.SEQUENCENUMBER, NUI.NONUNIQUEITEM_ID",
				rs -> rs.getLong(1), where.params.toArray()))
		{
			NonUniqueItem item = new NonUniqueItem(id);
			pdNonUniqueItem.load(item);
			items.add(item);
		}
		return items;
	}

	/** The employment's active inventory of the destination product, size and finishing method (the source's where none is given); null when none. */
	@Override
	public WearerInventory getDestinationInventory(long wearerEmploymentID, ReplacementRenewal rr) throws ServerArchipelException
	{
		// Active means no inactive date, or one not before today.
		Where where = new Where("where WI.WEAREREMPLOYMENT_ID = ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)", wearerEmploymentID, today());
		if ( rr.getDestProduct() != null || rr.getProduct() != null )
			where.add("WI.PRODUCT_ID = ?", (rr.getDestProduct() != null ? rr.getDestProduct() : rr.getProduct()).getID());
		if ( rr.getDestSize() != null || rr.getSize() != null )
			where.add("WI.SIZEDEFINITION_ID = ?", (rr.getDestSize() != null ? rr.getDestSize() : rr.getSize()).getID());
		if ( rr.getDestFinishingMethod() != null || rr.getFinishingMethod() != null )
			where.add("WI.FINISHINGMETHOD_ID = ?", (rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod() : rr.getFinishingMethod()).getID());
		List<Long> ids = GarmentJdbc.queryList("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI " + where.sql + " order by WI.WEARERINVENTORY_ID desc",
				rs -> rs.getLong(1), where.params.toArray());
		// With several matches, only the highest id is loaded and returned.
		return ids.isEmpty() ? null : loadInventories(ids.subList(0, 1)).get(0);
	}

	/** Whether a work order (not completed nor cancelled) of the employment has an open line for the product, size and finishing method. */
	@Override
	public boolean existsWorkOrdersInProgress(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		java.util.Locale locale = ServerSessionMgr.getCurrentSession().getLocale();
		// Pass -1 as finishingMethodID to match lines without one. Orders with status WO/30 or
		// WO/40 are excluded, and an order without status counts as in progress. A line is open
		// while ordered exceeds filled plus cancelled, with NULLs as 0: ordered 5, filled 3,
		// cancelled 2 is not open.
		return GarmentJdbc.queryLong("select 1 from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "where WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and nvl(WOL.FINISHINGMETHOD_ID, -1) = ? "
				+ "and nvl(WO.STATUS_ID, -1) not in (?, ?) and nvl(WOL.QUANTITYORDERED, 0) > nvl(WOL.QUANTITYFILLED, 0) + nvl(WOL.QUANTITYCANCELLED, 0)",
				wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, appServerCache.getStatusID("WO", "30", locale),
				appServerCache.getStatusID("WO", "40", locale)) > 0;
	}

	/**
	 * The modification with the number on the inventory when its modification group belongs to
	 * the product, marked to be inserted (it goes to the list that replaces the destination's).
	 */
	@Override
	public WearerInventoryModification getModification(long wearerInventoryID, long productID, short modificationNumber) throws ServerArchipelException
	{
		List<WearerInventoryModification> list = GarmentJdbc.queryList("select WIM.MODIFICATION_ID, M.CODE from WEARERINVENTORYMODIFICATION WIM "
				+ "join MODIFICATION M on M.MODIFICATION_ID = WIM.MODIFICATION_ID "
				+ "join PRODUCTMODIFICATIONGROUP PMG on PMG.MODIFICATIONGROUP_ID = M.MODIFICATIONGROUP_ID and PMG.PRODUCT_ID = ? "
				+ "where WIM.WEARERINVENTORY_ID = ? and WIM.SEQUENCENUMBER = ?", rs -> {
					WearerInventoryModification wim = new WearerInventoryModification(rs.getLong(1));
					wim.setCode(rs.getString(2));
					return wim;
				}, productID, wearerInventoryID, modificationNumber);
		// With several modifications of the number, the first one returned is taken.
		if ( list.isEmpty() )
			return null;
		WearerInventoryModification wim = list.get(0);
		// The sequence number is not selected, so the requested number is set here.
		wim.setSequenceNumber(modificationNumber);
		wim.setDbFlag('I');
		return wim;
	}
}
