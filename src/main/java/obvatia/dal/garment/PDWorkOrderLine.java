/*
 * Reads and writes work order lines in WORKORDERLINE through JDBC, along with their modification
 * rows in WORKORDERLINEMODIFICATION. The create, store and loadInfo methods work on a statement
 * the caller supplies: bind fills it and read fills the line, both in the single column order of
 * COLUMNS. The other queries add a join or where clause to SELECT and run through GarmentJdbc.
 * Lookups match lines by work order, product, size, finishing method or grade, or list them for
 * web approval and invoicing, and they load parent work orders through pdWorkOrder. Bulk updates
 * run their own SQL and set SYSTEMUSER_ID and TIMESTAMP themselves, as bind does when a line is
 * stored.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the lines of work orders (WORKORDERLINE), children of the work order; their
 * modifications in WORKORDERLINEMODIFICATION. Work order origin 6 is a sales note, 7 a credit note.
 */
@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine
{
	/**
	 * Loads the full parent work order for getMinimumInfoForReplacementPerWol and withWorkOrders;
	 * the lines that read builds carry only the work order id.
	 */
	private IPDWorkOrder pdWorkOrder;

	/**
	 * The 27 columns here, in this order, decide the placeholder order in bind and the result
	 * order in read, so a column added or moved must change all three together.
	 */
	private static final String COLUMNS = "WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REASONCODE_ID, OLDWEARERINVENTORY_ID, "
			+ "QUALITYGRADE_ID, PURCHASEORDERLINE_ID, DEFAULTSUPPLIER_ID, EMBLEMTEMPLATE_ID, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYFILLED, QUANTITYPHASEIN, "
			+ "QUANTITYSUBSTITUTE, EXPECTEDDATE, COMPLETIONDATE, STARTRENTDATE, INTERNALSHIPPINGDATE, PREWASH, REPLACEOPTION, CODEUNIQUELY, INSTRUCTIONS, "
			+ "WEARERGARMENTBUDGETVALUE, MAXINVENTORYINCREASE, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Adds the WOL. alias to each column by replacing every ", " separator, with the first column
	 * prefixed by hand. Result column 1 is WORKORDERLINE_ID and the 27 columns follow. The
	 * trailing space lets callers append a join or where clause directly.
	 */
	private static final String SELECT = "select WOL.WORKORDERLINE_ID, WOL." + COLUMNS.replace(", ", ", WOL.") + " from WORKORDERLINE WOL ";
	/** Open: more ordered than filled and cancelled. */
	private static final String OPEN = "nvl(WOL.QUANTITYORDERED, 0) > nvl(WOL.QUANTITYFILLED, 0) + nvl(WOL.QUANTITYCANCELLED, 0)";

	/**
	 * Builds the insert, update and delete SQL from COLUMNS and hands it to the superclass, then
	 * sets the inherited single-row queries and table names.
	 */
	public PDWorkOrderLine()
	{
		// The insert lists WORKORDERLINE_ID last, so its 28 placeholders (27 columns plus the id)
		// line up with the update's 27 set clauses plus the id in its where clause, and bind fills
		// both the same way.
		super("insert into WORKORDERLINE (" + COLUMNS + ", WORKORDERLINE_ID) values (" + getParams(28) + ")",
				"update WORKORDERLINE set " + COLUMNS.replace(",", " = ?,") + " = ? where WORKORDERLINE_ID = ?",
				"delete from WORKORDERLINE where WORKORDERLINE_ID = ?");
		// Takes one parameter, the line id, which loadInfo binds at position 1.
		LOAD = SELECT + "where WOL.WORKORDERLINE_ID = ?";
		// Locks the row and returns the user and time that bind writes on every save.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINE where WORKORDERLINE_ID = ? for update";
		TABLENAME = "WORKORDERLINE";
		TABLENAME_ID = "WORKORDERLINE_ID";
	}

	/**
	 * Returns -1 when the line has no work order, and setID then binds WORKORDER_ID as SQL NULL.
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		WorkOrder wo = ((WorkOrderLine) po).getWorkOrder();
		return wo != null ? wo.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLine po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws Exception
	{
		// The id must be assigned before bind, because bind writes po.getID() into the last
		// placeholder; it is also set on the object, so the caller gets the new id.
		po.setID(getTableNextID(Transaction.getConnection(), "WORKORDERLINE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLine po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// An update that touches no row, for example because the line was deleted, is reported as
		// a NO_DATA_FOUND SQLException and is not ignored.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Writes the line's modifications after it is created. */
	@Override
	protected void actionsAfterCreatePO(WorkOrderLine po) throws ServerArchipelException
	{
		// Runs once the line has its id, because each inserted row uses po.getID(). Entries
		// without a modification, or whose modification id is not positive, are skipped, and a
		// null list writes nothing.
		if ( po.getAllWorkOrderLineModification() == null )
			return;
		for ( WorkOrderLineModification m : po.getAllWorkOrderLineModification())
			if ( m.getModification() != null && m.getModification().getID() > 0 )
				GarmentJdbc.update("insert into WORKORDERLINEMODIFICATION (WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER) values (?, ?, ?)", po.getID(),
						m.getModification().getID(), m.getSequenceNumber());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The line's modification rows go first, so that none still point at the removed line id.
		GarmentJdbc.update("delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?", id);
	}

	/**
	 * Placeholders: parent id at 1, the nine references at 2 to 10, then quantities, dates and
	 * flags, the user at 26, the current time at 27 and the line id at 28. The timestamp is the
	 * clock at bind time, not the one on the object. codeUniquely is stored as 'Y' or 'N'.
	 */
	private static void bind(PreparedStatement stmt, long parentID, WorkOrderLine l, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, parentID);
		setID(stmt, i++, l.getProduct());
		setID(stmt, i++, l.getSizeDefinition());
		setID(stmt, i++, l.getFinishingMethod());
		setID(stmt, i++, l.getReasonCode());
		setID(stmt, i++, l.getOldWearerInventory());
		setID(stmt, i++, l.getRequestedGrade());
		setID(stmt, i++, l.getPurchaseOrderLine());
		setID(stmt, i++, l.getDefaultSupplier());
		setID(stmt, i++, l.getEmblemTemplate());
		stmt.setInt(i++, l.getQuantityOrdered());
		stmt.setInt(i++, l.getQuantityCancelled());
		stmt.setInt(i++, l.getQuantityFilled());
		stmt.setInt(i++, l.getQuantityPhaseIn());
		stmt.setInt(i++, l.getQuantitySubstitute());
		stmt.setDate(i++, l.getExpectedDate());
		stmt.setDate(i++, l.getCompletionDate());
		stmt.setDate(i++, l.getStartRentDate());
		stmt.setDate(i++, l.getInternalShippingDate());
		stmt.setInt(i++, l.getPrewash());
		stmt.setInt(i++, l.getReplaceOption());
		stmt.setString(i++, l.isCodeUniquely() ? "Y" : "N");
		stmt.setString(i++, l.getInstructions());
		stmt.setInt(i++, l.getWearerGarmentBudgetValue());
		stmt.setInt(i++, l.getMaxInventoryIncrease());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, l.getID());
	}

	/**
	 * A null reference becomes -1, so it is stored as SQL NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		setID(stmt, idx, po != null ? po.getID() : -1);
	}

	/**
	 * Any id of 0 or less becomes NULL. For example, -1 from a missing parent and 0 from a new
	 * object are never written as references.
	 */
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * getLong returns 0 for NULL, so wasNull is checked and a missing reference comes back as -1,
	 * which read turns into null.
	 */
	private static long id(ResultSet rs, int idx) throws SQLException
	{
		long id = rs.getLong(idx);
		return rs.wasNull() ? -1 : id;
	}

	/** Reads the columns of SELECT into the line. */
	private static WorkOrderLine read(ResultSet rs, WorkOrderLine l) throws SQLException
	{
		int i = 1;
		long id;
		// Relies on the column order of SELECT. Each reference is rebuilt as an object that holds
		// only its id; its other fields are not loaded.
		l.setID(rs.getLong(i++));
		l.setWorkOrder((id = id(rs, i++)) > 0 ? new WorkOrder(id) : null);
		l.setProduct((id = id(rs, i++)) > 0 ? new Product(id) : null);
		l.setSizeDefinition((id = id(rs, i++)) > 0 ? new SizeDefinition(id) : null);
		l.setFinishingMethod((id = id(rs, i++)) > 0 ? new FinishingMethod(id) : null);
		l.setReasonCode((id = id(rs, i++)) > 0 ? new ReasonCode(id) : null);
		l.setOldWearerInventory((id = id(rs, i++)) > 0 ? new WearerInventory(id) : null);
		l.setRequestedGrade((id = id(rs, i++)) > 0 ? new QualityGrade(id) : null);
		l.setPurchaseOrderLine((id = id(rs, i++)) > 0 ? new PurchaseOrderLine(id) : null);
		l.setDefaultSupplier((id = id(rs, i++)) > 0 ? new Supplier(id) : null);
		l.setEmblemTemplate((id = id(rs, i++)) > 0 ? new EmblemTemplate(id) : null);
		// getInt returns 0 for a NULL quantity, so the quantity sums below never see null.
		l.setQuantityOrdered(rs.getInt(i++));
		l.setQuantityCancelled(rs.getInt(i++));
		l.setQuantityFilled(rs.getInt(i++));
		l.setQuantityPhaseIn(rs.getInt(i++));
		l.setQuantitySubstitute(rs.getInt(i++));
		l.setExpectedDate(rs.getDate(i++));
		l.setCompletionDate(rs.getDate(i++));
		l.setStartRentDate(rs.getDate(i++));
		l.setInternalShippingDate(rs.getDate(i++));
		l.setPrewash(rs.getInt(i++));
		l.setReplaceOption(rs.getInt(i++));
		// Anything other than 'Y', NULL included, reads as false.
		l.setCodeUniquely("Y".equals(rs.getString(i++)));
		l.setInstructions(rs.getString(i++));
		l.setWearerGarmentBudgetValue(rs.getInt(i++));
		l.setMaxInventoryIncrease(rs.getInt(i++));
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i));
		// The remaining quantity is ordered minus filled minus cancelled, never below zero. For
		// example, 10 ordered, 7 filled and 5 cancelled gives -2, which becomes 0.
		l.setQuantityTODO(Math.max(0, l.getQuantityOrdered() - l.getQuantityFilled() - l.getQuantityCancelled()));
		l.setDbFlag('X');
		return l;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLine l) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement is owned by the caller and stays open; only the result set is closed,
			// in the finally block, even when the row is missing or read fails.
			stmt.setLong(1, l.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, l);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<WorkOrderLine> loadAll(long workOrderID) throws ServerArchipelException
	{
		// Lines come back in line id order.
		return find("where WOL.WORKORDER_ID = ? order by WOL.WORKORDERLINE_ID", workOrderID);
	}

	/**
	 * The clause must start with join or where, because SELECT ends at the table alias. The
	 * parameters bind in the order of their placeholders.
	 */
	private ArrayList<WorkOrderLine> find(String where, Object... params) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + where, rs -> read(rs, new WorkOrderLine()), params));
	}

	/**
	 * Loads every match and returns the first in the clause's order, or null when nothing matches.
	 */
	private WorkOrderLine first(String where, Object... params) throws ServerArchipelException
	{
		List<WorkOrderLine> lines = find(where, params);
		return lines.isEmpty() ? null : lines.get(0);
	}

	private long statusID(String code) throws ServerArchipelException
	{
		// Turns a work order status code into its id for the session's locale, through the
		// application server cache.
		return appServerCache.getStatusID("WO", code, getSession().getLocale());
	}

	private static Timestamp now()
	{
		// The time the direct updates below write into TIMESTAMP, matching what bind stores.
		return new Timestamp(System.currentTimeMillis());
	}

	// ---------------------------------------------------------------- single lines

	/** The line with its work order and reason code loaded; null when there is no such line. */
	@Override
	public WorkOrderLine getMinimumInfoForReplacementPerWol(long workOrderLineID) throws ServerArchipelException
	{
		// The work order and the reason code are loaded in full; the line's other references keep
		// only their ids.
		WorkOrderLine line = first("where WOL.WORKORDERLINE_ID = ?", workOrderLineID);
		if ( line == null )
			return null;
		if ( line.getWorkOrder() != null )
			pdWorkOrder.loadInfo(line.getWorkOrder());
		if ( line.getReasonCode() != null )
			genericLoadInfo(line.getReasonCode());
		return line;
	}

	@Override
	public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID)
			throws ServerArchipelException
	{
		// Through nvl, passing -1 for the finishing method or the reason code matches lines where
		// that column is NULL. The first match by line id wins.
		return first("where WOL.WORKORDER_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and nvl(WOL.FINISHINGMETHOD_ID, -1) = ? "
				+ "and nvl(WOL.REASONCODE_ID, -1) = ? order by WOL.WORKORDERLINE_ID", workOrderID, productID, sizeDefinitionID, finishingMethodID, reasonCodeID);
	}

	/** The open line of the work order for the product and size, of a work order of the workstation's plant department (or of none). */
	@Override
	public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID, long productID, long sizeDefinitionID, long workstationID)
			throws ServerArchipelException
	{
		// A work order with no plant department always qualifies. Otherwise it is excluded only
		// when the workstation has a different, non-null department. For example, work order
		// department 5 with workstation department 7 is excluded, while workstation department 5,
		// NULL or an unknown workstation id passes.
		return first("join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WOL.WORKORDER_ID = ? and WOL.PRODUCT_LINK_ID = ? "
				+ "and WOL.SIZEDEFINITION_LINK_ID = ? and " + OPEN + " and (WO.PLANTDEPARTMENT_ID is null or not exists (select 1 from WORKSTATION WS "
				+ "where WS.WORKSTATION_ID = ? and WS.PLANTDEPARTMENT_ID is not null and WS.PLANTDEPARTMENT_ID <> WO.PLANTDEPARTMENT_ID)) order by WOL.WORKORDERLINE_ID",
				workOrderID, productID, sizeDefinitionID, workstationID);
	}

	/**
	 * The push order's line for the product, size, finishing method and grade gets the quantity
	 * ordered and filled added; without one a line is created (reason code -1: the work order's).
	 */
	@Override
	public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder workOrder, int quantity, long productID, long sizeDefinitionID, long finishingMethodID,
			long qualityGradeID, boolean uniqueItem, int reasonCode) throws ServerArchipelException
	{
		// A grade of 0 or less becomes -1 so that it matches lines with a NULL grade. The
		// finishing method is compared as given, so -1 means none. The reason code plays no part
		// in the match.
		WorkOrderLine line = first("where WOL.WORKORDER_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and nvl(WOL.FINISHINGMETHOD_ID, -1) = ? "
				+ "and nvl(WOL.QUALITYGRADE_ID, -1) = ? order by WOL.WORKORDERLINE_ID", workOrder.getID(), productID, sizeDefinitionID, finishingMethodID,
				qualityGradeID > 0 ? qualityGradeID : -1);
		if ( line != null )
		{
			// Replaces the work order that read left with only an id by the caller's object before
			// the line is stored and returned.
			line.setWorkOrder(workOrder);
			// Ordered and filled both grow by the same amount, so the open quantity stays the
			// same. For example, 5 ordered and 3 filled plus 2 gives 7 and 5, and 2 stay open.
			line.setQuantityOrdered(line.getQuantityOrdered() + quantity);
			line.setQuantityFilled(line.getQuantityFilled() + quantity);
			storeInfo(line);
			return line;
		}
		line = new WorkOrderLine();
		line.setWorkOrder(workOrder);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		line.setFinishingMethod(finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null);
		line.setRequestedGrade(qualityGradeID > 0 ? new QualityGrade(qualityGradeID) : null);
		// A positive reason code argument wins; otherwise the work order's reason code, possibly
		// null, is used.
		line.setReasonCode(reasonCode > 0 ? new ReasonCode(reasonCode) : workOrder.getReasonCode());
		line.setCodeUniquely(uniqueItem);
		line.setQuantityOrdered(quantity);
		line.setQuantityFilled(quantity);
		line.setExpectedDate(workOrder.getNeededDate());
		// create assigns the new id; the line has no modifications, so no modification rows are
		// written.
		create(line);
		return line;
	}

	// ---------------------------------------------------------------- values of the parent

	@Override
	public int getParentOrigin(long workOrderLineID) throws ServerArchipelException
	{
		// Returns 0 when the work order has no origin.
		return (int) GarmentJdbc.queryLong("select nvl(WO.ORIGIN, 0) from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "where WOL.WORKORDERLINE_ID = ?", workOrderLineID);
	}

	@Override
	public long getParentWOID(long workOrderLineID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select WORKORDER_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	@Override
	public long getParentWONumber(long workOrderLineID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select WO.WORKORDERNUMBER from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "where WOL.WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** Whether the reason code (the line's when none is given) is a driver sales reason or the line's work order sells to wearers. */
	@Override
	public boolean isSales(long reasonCodeID, long workOrderLineID) throws ServerArchipelException
	{
		// A positive reasonCodeID replaces the line's own reason code, so it is bound twice for
		// the case expression. The outer join keeps lines without a reason code, which still count
		// when the work order has SALESWEARERS set to 'Y'.
		return GarmentJdbc.queryLong("select 1 from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "left outer join REASONCODE RC on RC.REASONCODE_ID = case when ? > 0 then ? else WOL.REASONCODE_ID end "
				+ "where WOL.WORKORDERLINE_ID = ? and (RC.DRIVERSALES = 'Y' or WO.SALESWEARERS = 'Y')", reasonCodeID, reasonCodeID, workOrderLineID) > 0;
	}

	/**
	 * The prewash of a new line: the customer's prewash for garments when the customer's product
	 * list line (else the product) allows prewash; 0 otherwise.
	 */
	@Override
	public int calculateWOLPrewash(long workOrderOrigin, Date expectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// A customer product list row counts only when its ALLOWPREWASH is positive; otherwise the
		// product's own flag decides.
		long allowed = GarmentJdbc.queryLong("select nvl(PLPC.ALLOWPREWASH, 0) from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? "
				+ "and PLPC.SIZEDEFINITION_ID = ? and nvl(PLPC.FINISHINGMETHOD_ID, -1) = ? and nvl(PLPC.ALLOWPREWASH, 0) > 0", customerID, productID, sizeDefinitionID,
				finishingMethodID);
		if ( allowed <= 0 )
			allowed = GarmentJdbc.queryLong("select nvl(ALLOWPREWASH, 0) from PRODUCT where PRODUCT_ID = ?", productID);
		if ( allowed <= 0 )
			return 0;
		// For example, with no list row, a product flag of 1 and a customer value of 3, the result
		// is 3. A negative customer value gives 0.
		return (int) Math.max(0, GarmentJdbc.queryLong("select nvl(PREWASHFORGARMENTS, 0) from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	@Override
	public ArrayList<WorkOrderLineModification> loadAllModifications(long workOrderLineID) throws ServerArchipelException
	{
		// The outer join keeps modification rows with no MODIFICATION row, which come back with a
		// null code. Rows are in sequence order.
		return new ArrayList<>(GarmentJdbc.queryList("select WOLM.MODIFICATION_ID, WOLM.SEQUENCENUMBER, M.CODE from WORKORDERLINEMODIFICATION WOLM "
				+ "left outer join MODIFICATION M on M.MODIFICATION_ID = WOLM.MODIFICATION_ID where WOLM.WORKORDERLINE_ID = ? order by WOLM.SEQUENCENUMBER", rs -> {
					// The modification id, sequence and code go onto a
					// WearerInventoryModification, which is then wrapped with the same sequence
					// and code.
					WearerInventoryModification wim = new WearerInventoryModification(rs.getLong(1));
					wim.setSequenceNumber(rs.getShort(2));
					wim.setCode(rs.getString(3));
					WorkOrderLineModification m = new WorkOrderLineModification(wim, rs.getShort(2));
					m.setCode(rs.getString(3));
					return m;
				}, workOrderLineID));
	}

	// ---------------------------------------------------------------- purchase orders and reports

	@Override
	public boolean existsWOsForPurchaseOrderHeaders(List<Long> purchaseOrderHeaderIDs) throws ServerArchipelException
	{
		// Null or empty input returns false without a query, since an empty in () list is not
		// valid SQL.
		if ( purchaseOrderHeaderIDs == null || purchaseOrderHeaderIDs.isEmpty() )
			return false;
		return GarmentJdbc.queryLong("select 1 from WORKORDERLINE WOL join PURCHASEORDERLINE POL on POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID "
				+ "where POL.PURCHASEORDERHEADER_ID in (" + getParams(purchaseOrderHeaderIDs.size()) + ")", purchaseOrderHeaderIDs.toArray()) > 0;
	}

	@Override
	public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long purchaseOrderID) throws ServerArchipelException
	{
		// purchaseOrderID is compared with PURCHASEORDERHEADER_ID, and each work order appears
		// once however many lines link to it.
		return GarmentJdbc.queryList("select distinct WOL.WORKORDER_ID from WORKORDERLINE WOL join PURCHASEORDERLINE POL "
				+ "on POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID where POL.PURCHASEORDERHEADER_ID = ? order by WOL.WORKORDER_ID", rs -> rs.getLong(1),
				purchaseOrderID);
	}

	/** Of the selected work orders (ids or work orders), the ids of those processed in the stock room with a filled line, for the delivery note report. */
	@Override
	public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList workOrders) throws ServerArchipelException
	{
		// Elements may be PersistentObject instances or Numbers; any other type fails with a
		// ClassCastException.
		ArrayList<Long> ids = new ArrayList<>();
		if ( workOrders == null || workOrders.isEmpty() )
			return ids;
		List<Object> params = new ArrayList<>();
		// The stock room is the first parameter, followed by one id per element, in the same order
		// as the placeholders.
		params.add(stockRoomID);
		for ( Object wo : workOrders)
			params.add(wo instanceof PersistentObject ? ((PersistentObject) wo).getID() : ((Number) wo).longValue());
		ids.addAll(GarmentJdbc.queryList("select WO.WORKORDER_ID from WORKORDER WO where WO.PROCESSINGSTOCKROOM_ID = ? and WO.WORKORDER_ID in ("
				+ getParams(workOrders.size()) + ") and exists (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "and nvl(WOL.QUANTITYFILLED, 0) > 0) order by WO.WORKORDERNUMBER", rs -> rs.getLong(1), params.toArray()));
		return ids;
	}

	// ---------------------------------------------------------------- updates

	/**
	 * Open lines (nothing filled yet) of the customer's open work orders for the distribution point
	 * with the product, size (any size when sizeStarID is given) and old finishing method get the
	 * new one; [Integer changed, Integer not changed because partly filled].
	 */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointID, long customerID, long productID, long sizeDefinitionID, long oldFinishingMethodID,
			long newFinishingMethodID, long sizeStarID) throws ServerArchipelException
	{
		// The distribution point is the work order's own when present, otherwise the wearer
		// employment's. The size test passes any size when sizeDefinitionID equals sizeStarID.
		// Work orders with status codes 30 and 40 are left out, and only open lines count.
		String where = "from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
				+ "where WO.CUSTOMER_LINK_ID = ? and nvl(WO.DISTRIBUTIONPOINT_ID, WE.DISTRIBUTIONPOINT_ID) = ? and WOL.PRODUCT_LINK_ID = ? "
				+ "and (WOL.SIZEDEFINITION_LINK_ID = ? or ? = ?) and WOL.FINISHINGMETHOD_ID = ? and nvl(WO.STATUS_ID, -1) not in (?, ?) and " + OPEN;
		Object[] params = { customerID, distributionPointID, productID, sizeDefinitionID, sizeDefinitionID, sizeStarID, oldFinishingMethodID, statusID("30"),
				statusID("40") };
		List<long[]> lines = GarmentJdbc.queryList("select WOL.WORKORDERLINE_ID, nvl(WOL.QUANTITYFILLED, 0) " + where, rs -> new long[] { rs.getLong(1), rs.getLong(2) },
				params);
		int changed = 0;
		int notChanged = 0;
		for ( long[] line : lines)
		{
			// Open lines with something already filled are counted and left alone. For example,
			// three matching lines, one with 2 filled, give [2, 1].
			if ( line[1] > 0 )
				notChanged++;
			else
				changed += GarmentJdbc.update("update WORKORDERLINE set FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINE_ID = ?",
						newFinishingMethodID, getSysUserID(), now(), line[0]);
		}
		// Autoboxing makes both counts Integer objects in the raw list.
		return new ArrayList<>(Arrays.asList(changed, notChanged));
	}

	@Override
	public void updateExpectedDateForAll(long workOrderID, Date expectedDate) throws ServerArchipelException
	{
		// Updates every line of the work order, whatever its quantities or status.
		GarmentJdbc.update("update WORKORDERLINE set EXPECTEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", expectedDate, getSysUserID(), now(),
				workOrderID);
	}

	/** Adds the quantity issued to the filled quantity of the line. */
	@Override
	public void updateQuantity(long workOrderLineID, int quantity) throws ServerArchipelException
	{
		// The sum is computed in the database from the stored value, with NULL counted as 0; a
		// negative quantity lowers it.
		GarmentJdbc.update("update WORKORDERLINE set QUANTITYFILLED = nvl(QUANTITYFILLED, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINE_ID = ?", quantity, getSysUserID(),
				now(), workOrderLineID);
	}

	/** The line approved or rejected on the web takes the reason code of its work order. */
	@Override
	public void updateReasonCodeForWebX(WorkOrderLineRouteCheckInDTO line) throws ServerArchipelException
	{
		// The exists test leaves the line untouched when its work order has no reason code, so an
		// existing line reason code is never cleared to null.
		GarmentJdbc.update("update WORKORDERLINE WOL set REASONCODE_ID = (select WO.REASONCODE_ID from WORKORDER WO where WO.WORKORDER_ID = WOL.WORKORDER_ID), "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WOL.WORKORDERLINE_ID = ? and exists (select 1 from WORKORDER WO where WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "and WO.REASONCODE_ID is not null)", getSysUserID(), now(), line.getID());
	}

	// ---------------------------------------------------------------- lists

	/** The lines of the web orders (entered by a web user) on the route that wait for approval. */
	@Override
	public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria sc, String routeCode, long plantID)
			throws ServerArchipelException
	{
		// Only the line id, work order number and replacement flag are set on each DTO; the lines
		// must be on web orders with status code 05 or 3.
		return GarmentJdbc.queryList("select WOL.WORKORDERLINE_ID, WO.WORKORDERNUMBER, WO.REPLACEMENT from WORKORDERLINE WOL join WORKORDER WO "
				+ "on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.ROUTE_ID = ? and WO.WEBUSERNAME is not null and WO.STATUS_ID in (?, ?) "
				+ "order by WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID", rs -> {
					WorkOrderLineRouteCheckInDTO dto = new WorkOrderLineRouteCheckInDTO();
					dto.setID(rs.getLong(1));
					dto.setWorkOrderNumber(rs.getLong(2));
					dto.setReplacement("Y".equals(rs.getString(3)));
					return dto;
				}, routeID, statusID("05"), statusID("3"));
	}

	/**
	 * The customer's sales note lines (origin 6) of the business unit, filled and not invoiced yet,
	 * on the delivery notes (all when null) and entered from the start date (any when null).
	 */
	@Override
	public ArrayList<WorkOrderLine> getLinesToInvoiceForSalesOrder(BusinessUnit businessUnit, Customer customer, List<Long> deliveryNoteIDs,
			boolean emblemsOnSalesNote, Date startDate) throws ServerArchipelException
	{
		// The parameter order must follow the placeholders: customer, business unit, the status of
		// code 40, then any delivery note ids, then the start date.
		List<Object> params = new ArrayList<>(Arrays.asList(customer.getID(), businessUnit.getID()));
		String where = "join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.CUSTOMER_LINK_ID = ? and WO.BUSINESSUNIT_ID = ? and WO.ORIGIN = 6 "
				+ "and WO.INVOICEHEADER_ID is null and nvl(WOL.QUANTITYFILLED, 0) > 0 and nvl(WO.STATUS_ID, -1) <> ? ";
		params.add(statusID("40"));
		if ( deliveryNoteIDs != null )
		{
			// A null list means no delivery note filter, while an empty list means none can match,
			// so an empty result comes back without a query.
			if ( deliveryNoteIDs.isEmpty() )
				return new ArrayList<>();
			where += "and exists (select 1 from PACKINGNOTE PN where PN.SALESNOTE_ID = WO.WORKORDER_ID and PN.PACKINGNOTE_ID in (" + getParams(deliveryNoteIDs.size())
					+ ")) ";
			params.addAll(deliveryNoteIDs);
		}
		if ( startDate != null )
		{
			where += "and WO.ENTRYDATE >= ? ";
			params.add(startDate);
		}
		// Lines come back grouped by work order number, each with its work order loaded.
		return withWorkOrders(find(where + "order by WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID", params.toArray()));
	}

	/**
	 * The customer's sales and credit note lines (origins 6 and 7) of the business unit, filled and
	 * not invoiced yet, of the route when checkRoute, only of direct invoice work orders when onlyDirect.
	 */
	@Override
	public ArrayList<WorkOrderLine> getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, long routeID, boolean onlyDirect,
			boolean emblemsOnSalesNote, boolean checkRoute) throws ServerArchipelException
	{
		// The route parameter is added after the status only when checkRoute is set; onlyDirect
		// adds no parameter.
		List<Object> params = new ArrayList<>(Arrays.asList(customer.getID(), businessUnit.getID(), statusID("40")));
		String where = "join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.CUSTOMER_LINK_ID = ? and WO.BUSINESSUNIT_ID = ? and WO.ORIGIN in (6, 7) "
				+ "and WO.INVOICEHEADER_ID is null and nvl(WOL.QUANTITYFILLED, 0) > 0 and nvl(WO.STATUS_ID, -1) <> ? ";
		if ( checkRoute )
		{
			where += "and WO.ROUTE_ID = ? ";
			params.add(routeID);
		}
		if ( onlyDirect )
			where += "and WO.DIRECTINVOICE = 'Y' ";
		return withWorkOrders(find(where + "order by WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID", params.toArray()));
	}

	/** Loads the work order of each line, once per work order. */
	private ArrayList<WorkOrderLine> withWorkOrders(ArrayList<WorkOrderLine> lines) throws ServerArchipelException
	{
		// Loads each distinct work order once, and all lines of that work order then share the
		// loaded object. For example, five lines spread over two work orders cost two loadInfo
		// calls. Each line needs a non-null work order, which the join in the callers guarantees.
		java.util.Map<Long, WorkOrder> workOrders = new java.util.HashMap<>();
		for ( WorkOrderLine line : lines)
		{
			WorkOrder wo = workOrders.get(line.getWorkOrder().getID());
			if ( wo == null )
			{
				wo = line.getWorkOrder();
				pdWorkOrder.loadInfo(wo);
				workOrders.put(wo.getID(), wo);
			}
			line.setWorkOrder(wo);
		}
		return lines;
	}
}
