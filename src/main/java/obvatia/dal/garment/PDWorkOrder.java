/*
 * Maps WorkOrder objects to WORKORDER rows and runs the set-based reads and updates other layers
 * need on work orders, their stops, statuses and reservations. COLUMNS fixes one column order that
 * CREATE, LOAD and STORE are built from, and that bind writes and read consumes. Creating a work
 * order runs actionsBeforeCreatePO (number from the business unit's sequence), then create (table
 * id, bind, insert), then actionsAfterCreatePO (unsaved lines). Status ids are looked up by their
 * WO code through statusID, and most updates also stamp SYSTEMUSER_ID and TIMESTAMP with the
 * session user and the current time.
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the work orders (WORKORDER). Statuses are of type WO: 05 waiting for approval,
 * 10 new, 20 in progress, 30 completed, 40 cancelled.
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
	/**
	 * Compared with WORKORDERLINERESERVATION.STOCKTYPE in removeReservationsForCompletedOrders:
	 * when they are equal the negated quantity goes into the third argument of
	 * updateQtyNONUniqueReserved, otherwise into the second.
	 */
	private static final int UNIQUE = 1;

	/**
	 * Used only by removeReservationsForCompletedOrders, to hand reserved quantities back before
	 * the reservation rows are deleted.
	 */
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	/**
	 * Creates the not yet stored lines of a new work order in actionsAfterCreatePO.
	 */
	private IPDWorkOrderLine pdWorkOrderLine;
	/**
	 * Fills in a business unit's code when it is missing, because the work order number sequence
	 * is named after that code.
	 */
	private obvatia.dal.plant.IPDBusinessUnit pdBusinessUnit;

	/**
	 * The order here is a contract: bind sets these 43 columns as parameters 1 to 43 and read
	 * expects them in this order after WORKORDER_ID, so adding or moving a column means changing
	 * bind, read and the count in getParams(44) together.
	 */
	private static final String COLUMNS = "WORKORDERNUMBER, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_ID, STATUS_ID, ORIGIN, REPLACEMENT, "
			+ "REASONCODE_ID, PROCESSINGSTOCKROOM_ID, BUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, SPECIALGRADE_ID, ENTRYDATE, NEEDEDDATE, EXPECTEDCOMPLETEDATE, "
			+ "INTERNALSHIPPINGDATE, COMPLETIONDATE, REQUESTDATE, STARTRENTDATE, STARTRENTFROM, DELIVERFROM, DIRECTINVOICE, WORKORDERPRINTED, APPROVEDBYCUSTOMER, "
			+ "CREATIONUSER_ID, DIALOG_ID, DRIVEREMPLOYEE_ID, FIXEDSTOCKROOM, PLANTDEPARTMENT_ID, WEBUSERNAME, ALLOWPHASEDDELIVERY, BILLTOCUSTOMERRELATED, "
			+ "CUSTOMEROWNED, EXPRESSORDER, ORDERPRIORITY_ID, REFERENCENUMBER, REMARK, ROUTE_ID, ACTIVATEREPLACEMENTFLAG, RESPLAUNDRYEMPLOYEE_ID, AXAPTAVKONR, "
			+ "SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * The replace puts "WO." before every column after the first, and the literal supplies the
	 * first one's prefix, giving "WO.WORKORDER_ID, WO.WORKORDERNUMBER, WO.CUSTOMER_LINK_ID, ...".
	 * The alias keeps column names unambiguous when findWorkOrder joins other tables, and the
	 * trailing space lets a join or where clause be appended directly.
	 */
	private static final String SELECT = "select WO.WORKORDER_ID, WO." + COLUMNS.replace(", ", ", WO.") + " from WORKORDER WO ";

	public PDWorkOrder()
	{
		// 44 placeholders: the 43 columns of COLUMNS plus WORKORDER_ID last, which is where bind
		// puts the id.
		CREATE = "insert into WORKORDER (" + COLUMNS + ", WORKORDER_ID) values (" + getParams(44) + ")";
		LOAD = SELECT + "where WO.WORKORDER_ID = ?";
		// Each comma becomes " = ?," and the last column gets " = ?", so the statement reads
		// "WORKORDERNUMBER = ?, ..., TIMESTAMP = ? where WORKORDER_ID = ?". The id is again
		// parameter 44, which lets bind serve both insert and update.
		STORE = "update WORKORDER set " + COLUMNS.replace(",", " = ?,") + " = ? where WORKORDER_ID = ?";
		REMOVE = "delete from WORKORDER where WORKORDER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDER where WORKORDER_ID = ? for update";
		TABLENAME = "WORKORDER";
		TABLENAME_ID = "WORKORDER_ID";
	}

	// ---------------------------------------------------------------- create, load, store

	/** A work order without a number (the generators' placeholder -999) takes the next one of its business unit's sequence SEQ_WORKORDER_ and its code. */
	@Override
	protected void actionsBeforeCreatePO(WorkOrder wo) throws ServerArchipelException
	{
		// A number above zero is kept as it is. Without a business unit there is no sequence to
		// draw from, so the number is left unchanged.
		if ( wo.getWorkOrderNumber() > 0 || wo.getBusinessUnit() == null )
			return;
		// The code is part of the sequence name, so it is loaded when the business unit carries
		// only its id.
		if ( wo.getBusinessUnit().getCode() == null )
			pdBusinessUnit.loadBuCodeAndPlant(wo.getBusinessUnit());
		// For a business unit with code "AB" this reads the next value of SEQ_WORKORDER_AB, so
		// numbers count separately per business unit.
		wo.setWorkOrderNumber(getSequenceNextVal("SEQ_WORKORDER_" + wo.getBusinessUnit().getCode()));
	}

	/** The lines the work order holds that are not yet written are created with it. */
	@Override
	protected void actionsAfterCreatePO(WorkOrder wo) throws ServerArchipelException
	{
		// A work order without a line list is created without lines.
		if ( wo.getAllWorkOrderLines() == null )
			return;
		for ( WorkOrderLine line : wo.getAllWorkOrderLines() )
		{
			// Lines with an id above zero already have rows and are skipped, so running this again
			// does not insert them twice.
			if ( line.getID() > 0 )
				continue;
			// The link is set first so the line is written with the id create has just given the
			// work order. Storing the returned id on the line marks it as saved.
			line.setWorkOrder(wo);
			line.setID(pdWorkOrderLine.create(line));
		}
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrder wo, long sysUserID) throws Exception
	{
		// The id has to be set before bind runs, because bind writes it into parameter 44.
		wo.setID(getTableNextID(Transaction.getConnection(), "WORKORDER"));
		bind(stmt, wo, sysUserID);
		stmt.executeUpdate();
		return wo.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrder wo, long sysUserID) throws Exception
	{
		bind(stmt, wo, sysUserID);
		// No updated row means no WORKORDER row has this id; this is reported as an SQLException
		// carrying the NO_DATA_FOUND code instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the work order in COLUMNS order and ends with the id, so one method fills both CREATE
	 * and STORE. SYSTEMUSER_ID becomes the given user and TIMESTAMP the current time, not the
	 * values held on the object.
	 */
	private static void bind(PreparedStatement stmt, WorkOrder wo, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, wo.getWorkOrderNumber());
		setID(stmt, i++, wo.getCustomer());
		setID(stmt, i++, wo.getWearerEmployment());
		setID(stmt, i++, wo.getDistributionPoint());
		setID(stmt, i++, wo.getStatus());
		stmt.setInt(i++, wo.getOrigin());
		stmt.setString(i++, yn(wo.isReplacement()));
		setID(stmt, i++, wo.getReasonCode());
		setID(stmt, i++, wo.getProcessingStockRoom());
		setID(stmt, i++, wo.getBusinessUnit());
		setID(stmt, i++, wo.getInternalProcessingBU());
		setID(stmt, i++, wo.getSpecialGrade());
		stmt.setDate(i++, wo.getEntryDate());
		stmt.setDate(i++, wo.getNeededDate());
		stmt.setDate(i++, wo.getExpectedCompleteDate());
		stmt.setDate(i++, wo.getInternalShippingDate());
		stmt.setDate(i++, wo.getCompletionDate());
		stmt.setDate(i++, wo.getRequestDate());
		stmt.setDate(i++, wo.getStartRentDate());
		stmt.setInt(i++, wo.getStartRentFrom());
		stmt.setLong(i++, wo.getDeliverFrom());
		stmt.setString(i++, yn(wo.isDirectInvoice()));
		stmt.setString(i++, yn(wo.isWorkOrderPrinted()));
		// When the flag is set, 1 is written. Otherwise the raw integer from the object is
		// written, so a stored value other than 0 or 1 survives a load and store round trip; read
		// sets the flag only for 1.
		stmt.setInt(i++, wo.isApprovedByCustomer() ? 1 : wo.getiApprovedByCustomer());
		setID(stmt, i++, wo.getCreationUserID());
		setID(stmt, i++, wo.getDialogID());
		setID(stmt, i++, wo.getDriverEmployee());
		stmt.setString(i++, yn(wo.isFixedStockRoom()));
		setID(stmt, i++, wo.getPlantDepartment());
		stmt.setString(i++, wo.getWebUserName());
		stmt.setString(i++, yn(wo.isAllowPhasedDelivery()));
		stmt.setString(i++, yn(wo.isBillToCustomerRelated()));
		stmt.setString(i++, yn(wo.isCustomerOwned()));
		stmt.setString(i++, yn(wo.isExpressOrder()));
		setID(stmt, i++, wo.getOrderPriority());
		stmt.setString(i++, wo.getReferenceNumber());
		stmt.setString(i++, wo.getRemark());
		setID(stmt, i++, wo.getRoute());
		stmt.setInt(i++, wo.getActivateReplacementFlag());
		setID(stmt, i++, wo.getRespLaundryEmployee());
		stmt.setString(i++, wo.getAxaptaVKONr());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, wo.getID());
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	/**
	 * A missing object is passed on as -1 and so becomes SQL NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		setID(stmt, idx, po != null ? po.getID() : -1);
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Every id of 0 or below, for example -1 or 0, is written as NULL, never as a number.
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int idx) throws SQLException
	{
		// getLong returns 0 for a NULL column, so wasNull is what tells NULL apart from a real 0;
		// NULL turns into -1.
		long id = rs.getLong(idx);
		return rs.wasNull() ? -1 : id;
	}

	/** Reads the columns of SELECT into the work order. */
	private static WorkOrder read(ResultSet rs, WorkOrder wo) throws SQLException
	{
		// Reads the columns in SELECT order, WORKORDER_ID first. Each reference is built from the
		// id alone when the id is above zero, and left null otherwise.
		int i = 1;
		long id;
		wo.setID(rs.getLong(i++));
		wo.setWorkOrderNumber(rs.getLong(i++));
		wo.setCustomer((id = id(rs, i++)) > 0 ? new Customer(id) : null);
		wo.setWearerEmployment((id = id(rs, i++)) > 0 ? new WearerEmployment(id) : null);
		wo.setDistributionPoint((id = id(rs, i++)) > 0 ? new DistributionPoint(id) : null);
		wo.setStatus((id = id(rs, i++)) > 0 ? new Status(id) : null);
		wo.setOrigin(rs.getInt(i++));
		wo.setReplacement("Y".equals(rs.getString(i++)));
		wo.setReasonCode((id = id(rs, i++)) > 0 ? new ReasonCode(id) : null);
		wo.setProcessingStockRoom((id = id(rs, i++)) > 0 ? new StockRoom(id) : null);
		wo.setBusinessUnit((id = id(rs, i++)) > 0 ? new BusinessUnit(id) : null);
		wo.setInternalProcessingBU((id = id(rs, i++)) > 0 ? new BusinessUnit(id) : null);
		wo.setSpecialGrade((id = id(rs, i++)) > 0 ? new QualityGrade(id) : null);
		wo.setEntryDate(rs.getDate(i++));
		wo.setNeededDate(rs.getDate(i++));
		wo.setExpectedCompleteDate(rs.getDate(i++));
		wo.setInternalShippingDate(rs.getDate(i++));
		wo.setCompletionDate(rs.getDate(i++));
		wo.setRequestDate(rs.getDate(i++));
		wo.setStartRentDate(rs.getDate(i++));
		wo.setStartRentFrom(rs.getInt(i++));
		wo.setDeliverFrom(rs.getLong(i++));
		wo.setDirectInvoice("Y".equals(rs.getString(i++)));
		wo.setWorkOrderPrinted("Y".equals(rs.getString(i++)));
		wo.setiApprovedByCustomer(rs.getInt(i++));
		// The boolean is derived from the raw value: only 1 counts as approved, and 0, 2 or any
		// other number does not.
		wo.setApprovedByCustomer(wo.getiApprovedByCustomer() == 1);
		// These two ids stay plain numbers, with -1 for NULL, instead of becoming referenced
		// objects.
		wo.setCreationUserID(id(rs, i++));
		wo.setDialogID(id(rs, i++));
		wo.setDriverEmployee((id = id(rs, i++)) > 0 ? new Employee(id) : null);
		wo.setFixedStockRoom("Y".equals(rs.getString(i++)));
		wo.setPlantDepartment((id = id(rs, i++)) > 0 ? new PlantDepartment(id) : null);
		wo.setWebUserName(rs.getString(i++));
		wo.setAllowPhasedDelivery("Y".equals(rs.getString(i++)));
		wo.setBillToCustomerRelated("Y".equals(rs.getString(i++)));
		wo.setCustomerOwned("Y".equals(rs.getString(i++)));
		wo.setExpressOrder("Y".equals(rs.getString(i++)));
		wo.setOrderPriority((id = id(rs, i++)) > 0 ? new OrderPriority(id) : null);
		wo.setReferenceNumber(rs.getString(i++));
		wo.setRemark(rs.getString(i++));
		wo.setRoute((id = id(rs, i++)) > 0 ? new Route(id) : null);
		wo.setActivateReplacementFlag(rs.getInt(i++));
		wo.setRespLaundryEmployee((id = id(rs, i++)) > 0 ? new Employee(id) : null);
		wo.setAxaptaVKONr(rs.getString(i++));
		wo.setSystemUserID(rs.getLong(i++));
		// The last column is read with i as it stands, because no further column follows.
		wo.setTimestamp(rs.getTimestamp(i));
		return wo;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrder wo) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement is LOAD, so its only parameter is the work order id. Without a row,
			// NO_DATA_FOUND is raised before read could fill the object with partial data.
			stmt.setLong(1, wo.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, wo);
		}
		finally
		{
			// The result set is closed even when read throws part way through.
			DbUtils.close(rs);
		}
	}

	/** The first work order the query on SELECT finds, or null. */
	private WorkOrder findWorkOrder(String where, Object... params) throws ServerArchipelException
	{
		// Every matching row is read and mapped, but only the first is returned. Callers order by
		// WORKORDER_ID descending, so the first row is the newest work order.
		List<WorkOrder> list = GarmentJdbc.queryList(SELECT + where, rs -> read(rs, new WorkOrder()), params);
		return list.isEmpty() ? null : list.get(0);
	}

	private long statusID(String code) throws ServerArchipelException
	{
		// Status ids are looked up by type "WO", the code and the session locale, so callers pass
		// codes such as "30" and never hard-code ids.
		return appServerCache.getStatusID("WO", code, getSession().getLocale());
	}

	private long userID() throws ServerArchipelException
	{
		return getSysUserID();
	}

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	// ---------------------------------------------------------------- single values

	@Override
	public int getStartRentForWorkOrderID(long workOrderID) throws ServerArchipelException
	{
		// nvl turns a NULL column into 0, and Math.max raises any negative stored value to 0
		// before it is narrowed to int.
		return (int) Math.max(0, GarmentJdbc.queryLong("select nvl(STARTRENTFROM, 0) from WORKORDER where WORKORDER_ID = ?", workOrderID));
	}

	@Override
	public long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException
	{
		// Counts across every employment of the wearer, because work orders point to the
		// employment rather than to the wearer.
		return GarmentJdbc.queryLong("select count(*) from WORKORDER WO join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
				+ "where WE.WEARER_ID = ?", wearerID);
	}

	@Override
	public boolean existsSequence(String sequenceName) throws ServerArchipelException
	{
		// USER_SEQUENCES is Oracle's list of the current schema's sequences, and it stores names
		// in upper case. The input is therefore upper-cased, so "seq_workorder_ab" finds
		// SEQ_WORKORDER_AB.
		return GarmentJdbc.queryLong("select count(*) from USER_SEQUENCES where SEQUENCE_NAME = ?", sequenceName.toUpperCase()) > 0;
	}

	@Override
	public long findWOByNumberAndBusinessUnit(long workOrderNumber, long businessUnitID) throws ServerArchipelException
	{
		// The same number can appear in several business units, so both are matched; the rows come
		// ordered by id, lowest first.
		return GarmentJdbc.queryLong("select WORKORDER_ID from WORKORDER where WORKORDERNUMBER = ? and BUSINESSUNIT_ID = ? order by WORKORDER_ID",
				workOrderNumber, businessUnitID);
	}

	@Override
	public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select C.CUSTOMERNUMBER from WORKORDER WO join CUSTOMER C on C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID where WO.WORKORDER_ID = ?",
				workOrderID);
	}

	/** The setting of the work order's processing stock room whether items of the stock move go into transit first; 0 when none. */
	@Override
	public int getStockMoveItemsIntoTransit(long workOrderID) throws ServerArchipelException
	{
		// nvl and Math.max turn a NULL or negative setting into 0.
		return (int) Math.max(0, GarmentJdbc.queryLong("select nvl(SR.MOVEITEMSINTOTRANSIT, 0) from WORKORDER WO join STOCKROOM SR "
				+ "on SR.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID where WO.WORKORDER_ID = ?", workOrderID));
	}

	/** Whether the flag column (a REGISTERPICKINGFOR... column of STOCKROOM) is set on the work order's processing stock room. */
	@Override
	public boolean isStockroomRegisterPickingFlag(long workOrderID, String flagColumn) throws ServerArchipelException
	{
		// The column name is put into the SQL text, not bound as a parameter, so anything other
		// than a plain identifier of letters, digits and underscores is rejected before the query
		// is built.
		if ( flagColumn == null || !flagColumn.matches("[A-Za-z_][A-Za-z0-9_]*") )
			throw new ServerArchipelException("Invalid stock room column " + flagColumn, "Invalid stock room column " + flagColumn);
		// The query selects the constant 1, so a result above zero means the stock room row has
		// 'Y' in that column.
		return GarmentJdbc.queryLong("select 1 from WORKORDER WO join STOCKROOM SR on SR.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID "
				+ "where WO.WORKORDER_ID = ? and SR." + flagColumn + " = 'Y'", workOrderID) > 0;
	}

	/** Whether the invoice is a sales invoice (invoice type 4). */
	@Override
	public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select INVOICETYPE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID) == 4;
	}

	/** The plant department of the workstation, else the first one of the business unit's plant; null when there is none. */
	@Override
	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID) throws ServerArchipelException
	{
		// The workstation's own department comes first. A workstation without one falls through to
		// the business unit's plant.
		long id = GarmentJdbc.queryLong("select PLANTDEPARTMENT_ID from WORKSTATION where WORKSTATION_ID = ? and PLANTDEPARTMENT_ID is not null", workstationID);
		if ( id <= 0 )
			id = GarmentJdbc.queryLong("select PD.PLANTDEPARTMENT_ID from PLANTDEPARTMENT PD join BUSINESSUNIT BU on BU.PLANT_ID = PD.PLANT_ID "
					+ "where BU.BUSINESSUNIT_ID = ? order by PD.PLANTDEPARTMENT_ID", businessUnitID);
		return id > 0 ? new PlantDepartment(id) : null;
	}

	@Override
	public void loadWorkOrderMinimalInfo(WorkOrder workOrder) throws ServerArchipelException
	{
		// nvl(STATUS_ID, -1) turns a missing status into -1, which becomes a null status below. An
		// id with no row throws instead of leaving the object unchanged.
		List<long[]> rows = GarmentJdbc.queryList("select WORKORDERNUMBER, nvl(STATUS_ID, -1) from WORKORDER where WORKORDER_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, workOrder.getID());
		if ( rows.isEmpty() )
			throw new ServerArchipelException("Work order " + workOrder.getID() + " not found", "Work order " + workOrder.getID() + " not found");
		workOrder.setWorkOrderNumber(rows.get(0)[0]);
		workOrder.setStatus(rows.get(0)[1] > 0 ? new Status(rows.get(0)[1]) : null);
	}

	// ---------------------------------------------------------------- searches

	/**
	 * The newest open (new, or waiting for approval when the dto asks so) replacement work order of
	 * the employment for the dto's reason code, in the dto's stock room when it is fixed.
	 */
	@Override
	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, boolean fixedStockRoom,
			DTOWoReplacement dto) throws ServerArchipelException
	{
		// Parameters are collected in placeholder order: employment, status, then the reason code
		// and the stock room only when their clauses are added. Status 05 is used when the dto
		// asks for waiting-for-approval orders, 10 in every other case, including a null dto.
		List<Object> params = new ArrayList<>(Arrays.asList(wearerEmploymentID, statusID(dto != null && dto.isWaitingForApproval() ? "05" : "10")));
		String where = "where WO.WEAREREMPLOYMENT_LINK_ID = ? and WO.STATUS_ID = ? and WO.REPLACEMENT = 'Y' ";
		if ( dto != null && dto.getReasonCode() != null )
		{
			where += "and WO.REASONCODE_ID = ? ";
			params.add(dto.getReasonCode().getID());
		}
		// The fixed branch needs a dto with a stock room id above zero. Otherwise only non-fixed
		// work orders match, and a NULL FIXEDSTOCKROOM counts as 'N'.
		if ( fixedStockRoom && dto != null && dto.getStockroomID() > 0 )
		{
			where += "and WO.PROCESSINGSTOCKROOM_ID = ? and WO.FIXEDSTOCKROOM = 'Y' ";
			params.add(dto.getStockroomID());
		}
		else
			where += "and nvl(WO.FIXEDSTOCKROOM, 'N') = 'N' ";
		// Descending order makes findWorkOrder return the work order with the highest id.
		return findWorkOrder(where + "order by WO.WORKORDER_ID desc", params.toArray());
	}

	/** The work order (not completed nor cancelled) of the stock transfer that pushes the unique item and is not accepted yet. */
	@Override
	public WorkOrder checkPushOrder(long uniqueItemID) throws ServerArchipelException
	{
		// Follows header, line and unique item of the stock transfer back to the work order.
		// nvl(STATUS_ID, -1) keeps work orders without a status, which a plain NOT IN against NULL
		// would drop.
		return findWorkOrder("join STOCKTRANSFERHEADER STH on STH.STOCKDELIVERYWORKORDER_ID = WO.WORKORDER_ID "
				+ "join STOCKTRANSFERLINE STL on STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID "
				+ "join STOCKTRANSFERUNIQUEITEM STU on STU.STOCKTRANSFERLINE_ID = STL.STOCKTRANSFERLINE_ID "
				+ "where STU.UNIQUEITEM_LINK_ID = ? and STU.ACCEPTED = 'N' and nvl(WO.STATUS_ID, -1) not in (?, ?) order by WO.WORKORDER_ID desc",
				uniqueItemID, statusID("30"), statusID("40"));
	}

	/** The numbers of the open work orders with a line for the product, size and finishing method of the employment. */
	@Override
	public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// A line without a finishing method is stored as NULL and compared as -1, so callers pass
		// -1 to find such lines. Open means neither completed (30) nor cancelled (40), with a NULL
		// status counting as open.
		return new ArrayList<>(GarmentJdbc.queryList("select distinct WO.WORKORDERNUMBER from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "where WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and nvl(WOL.FINISHINGMETHOD_ID, -1) = ? "
				+ "and nvl(WO.STATUS_ID, -1) not in (?, ?) order by WO.WORKORDERNUMBER", rs -> rs.getLong(1),
				wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, statusID("30"), statusID("40")));
	}

	/** Whether a work order of the inventory's employment has a line for its product, size and finishing method. */
	@Override
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException
	{
		// Both sides go through nvl so that a NULL finishing method on the inventory matches a
		// NULL one on the line.
		return GarmentJdbc.queryLong("select 1 from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "join WEARERINVENTORY WI on WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
				+ "and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID and nvl(WI.FINISHINGMETHOD_ID, -1) = nvl(WOL.FINISHINGMETHOD_ID, -1) "
				+ "where WI.WEARERINVENTORY_ID = ?", wi.getID()) > 0;
	}

	/** Per sales note (a work order), the ids of the delivery notes (packing notes) made for it. */
	@Override
	public Map<Long, List<Long>> getDeliveryNotesIDsPerSalesNote(Set<Long> salesNoteIDs) throws ServerArchipelException
	{
		Map<Long, List<Long>> result = new HashMap<>();
		// An empty or null set returns an empty map without querying, because "in ()" is not valid
		// SQL.
		if ( salesNoteIDs == null || salesNoteIDs.isEmpty() )
			return result;
		List<Long> ids = new ArrayList<>(salesNoteIDs);
		// Rows (7, 100), (7, 101) and (9, 200) group into {7=[100, 101], 9=[200]}. The order by
		// keeps each list in ascending packing note order.
		for ( long[] row : GarmentJdbc.queryList("select SALESNOTE_ID, PACKINGNOTE_ID from PACKINGNOTE where SALESNOTE_ID in (" + getParams(ids.size())
				+ ") order by SALESNOTE_ID, PACKINGNOTE_ID", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, ids.toArray()))
			result.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row[1]);
		return result;
	}

	/** The first reference number of the sales notes (work orders) of the delivery notes; null when none has one. */
	@Override
	public String getReferenceNumberForInvoice(List<Long> deliveryNoteIDs) throws ServerArchipelException
	{
		// Returns null straight away for no delivery notes, which also keeps the empty IN list out
		// of the query.
		if ( deliveryNoteIDs == null || deliveryNoteIDs.isEmpty() )
			return null;
		// Rows without a reference are filtered in SQL, so the first row comes from the lowest
		// packing note id that has one.
		List<String> refs = GarmentJdbc.queryList("select WO.REFERENCENUMBER from PACKINGNOTE PN join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID "
				+ "where PN.PACKINGNOTE_ID in (" + getParams(deliveryNoteIDs.size()) + ") and WO.REFERENCENUMBER is not null order by PN.PACKINGNOTE_ID",
				rs -> rs.getString(1), deliveryNoteIDs.toArray());
		return refs.isEmpty() ? null : refs.get(0);
	}

	// ---------------------------------------------------------------- stops

	/** Whether the stop still has work orders (not cancelled) or packing notes. */
	@Override
	public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop) throws ServerArchipelException
	{
		// Answered from the same list the cancel dialog shows, so the two cannot disagree.
		return !getWorkOrdersAndPackNotesForCancelStop(stop.getID()).isEmpty();
	}

	/** The numbers of the work orders (not cancelled) and of the packing notes on the stop, as text. */
	@Override
	public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException
	{
		// Work order numbers come first, then the packing note numbers are appended, both as text.
		// For example, work orders 12 and 15 and note 300 give ["12", "15", "300"].
		ArrayList<String> numbers = new ArrayList<>(GarmentJdbc.queryList("select WORKORDERNUMBER from WORKORDER where STOP_ID = ? and nvl(STATUS_ID, -1) <> ? "
				+ "order by WORKORDERNUMBER", rs -> String.valueOf(rs.getLong(1)), stopID, statusID("40")));
		numbers.addAll(GarmentJdbc.queryList("select NOTENUMBER from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", rs -> String.valueOf(rs.getLong(1)), stopID));
		return numbers;
	}

	@Override
	public void unlinkCancelledWOFromStop(long stopID) throws ServerArchipelException
	{
		// Only cancelled work orders are detached here; the stop keeps all others.
		GarmentJdbc.update("update WORKORDER set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOP_ID = ? and STATUS_ID = ?", userID(), now(), stopID, statusID("40"));
	}

	@Override
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException
	{
		// Wraps the single id so it takes the same path as the list variant.
		updateWorkOrdersForCancelStop(Arrays.asList(stopID));
	}

	/** Takes the work orders off the stops (Stop objects or ids). */
	@Override
	public void updateWorkOrdersForCancelStop(List stopIDs) throws ServerArchipelException
	{
		if ( stopIDs == null || stopIDs.isEmpty() )
			return;
		List<Object> params = new ArrayList<>(Arrays.asList(userID(), now()));
		// Elements may be Stop objects or Numbers. Any other type fails with a ClassCastException
		// before anything is updated. User and time come first because their placeholders precede
		// the IN list.
		for ( Object stop : stopIDs)
			params.add(stop instanceof Stop ? ((Stop) stop).getID() : ((Number) stop).longValue());
		GarmentJdbc.update("update WORKORDER set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOP_ID in (" + getParams(stopIDs.size()) + ")", params.toArray());
	}

	@Override
	public void updateWorkOrderForStopNumber(long stopID, int stopNumber) throws ServerArchipelException
	{
		GarmentJdbc.update("update WORKORDER set STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?", stopNumber, userID(), now(), stopID);
	}

	@Override
	public void updateWorkOrdersForMoveStop(long stopID, long destStopID, RouteControl destRouteControl, int destStopNumber, long destRouteStopID)
			throws ServerArchipelException
	{
		// A null route control and a route stop id of 0 or below are written as NULL.
		GarmentJdbc.update("update WORKORDER set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, ROUTESTOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?",
				destStopID, destRouteControl != null ? destRouteControl.getID() : null, destStopNumber, destRouteStopID > 0 ? destRouteStopID : null, userID(),
				now(), stopID);
	}

	/**
	 * Moves the work orders (not cancelled) of the stop on the route control to the destination stop;
	 * per moved work order a list [Long id, Integer origin].
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList<Long> updateMountingAndSalesOrdersToMove(long routeControlID, long stopID, RouteControl destRouteControl, long destStopID)
			throws ServerArchipelException
	{
		// Picks the stop's work orders that belong to this route control or to none, leaving out
		// cancelled ones. Each row keeps its id and origin, and a NULL origin becomes 0.
		List<ArrayList> moved = GarmentJdbc.queryList("select WORKORDER_ID, nvl(ORIGIN, 0) from WORKORDER where STOP_ID = ? "
				+ "and (ROUTECONTROL_ID is null or ROUTECONTROL_ID = ?) and nvl(STATUS_ID, -1) <> ? order by WORKORDER_ID",
				rs -> new ArrayList<Object>(Arrays.asList(rs.getLong(1), rs.getInt(2))), stopID, routeControlID, statusID("40"));
		// The destination stop's number is read once for all moved work orders. Math.max below
		// keeps it from being negative.
		long destStopNumber = GarmentJdbc.queryLong("select nvl(STOPNUMBER, 0) from STOP where STOP_ID = ?", destStopID);
		for ( ArrayList row : moved)
			GarmentJdbc.update("update WORKORDER set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?",
					destStopID, destRouteControl != null ? destRouteControl.getID() : null, Math.max(0, destStopNumber), userID(), now(), row.get(0));
		// The cast changes only the declared type: each element is the two-item list built above,
		// not a Long, so callers must read it as a list.
		return (ArrayList) new ArrayList<>(moved);
	}

	// ---------------------------------------------------------------- status and other updates

	@Override
	public void updateWorkOrderStatus(WorkOrder workOrder) throws ServerArchipelException
	{
		// A work order without a status has STATUS_ID set to NULL.
		GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?",
				workOrder.getStatus() != null ? workOrder.getStatus().getID() : null, userID(), now(), workOrder.getID());
	}

	/**
	 * All lines done (ordered = filled + cancelled): completed, or cancelled when nothing was filled;
	 * some quantity filled: in progress; else the status stays.
	 */
	@Override
	public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException
	{
		// One aggregate row, even when there are no lines: the number of lines, the total filled,
		// and the number of lines still open (ordered more than filled plus cancelled). Example:
		// lines (ordered 5, filled 3, cancelled 2) and (4, 0, 4) give 2 lines, 3 filled and 0
		// open, so completed. With 0 filled the same lines would give cancelled.
		List<long[]> sums = GarmentJdbc.queryList("select count(*), nvl(sum(nvl(QUANTITYFILLED, 0)), 0), "
				+ "nvl(sum(case when nvl(QUANTITYORDERED, 0) > nvl(QUANTITYFILLED, 0) + nvl(QUANTITYCANCELLED, 0) then 1 else 0 end), 0) "
				+ "from WORKORDERLINE where WORKORDER_ID = ?", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, workOrderID);
		// The current status is read so that the row is written only when the status really
		// changes; a NULL status is read as -1.
		long current = GarmentJdbc.queryLong("select nvl(STATUS_ID, -1) from WORKORDER where WORKORDER_ID = ?", workOrderID);
		long[] s = sums.get(0);
		long status = current;
		// A work order with no lines keeps its status, because the line count is 0 and the filled
		// total is 0.
		if ( s[0] > 0 && s[2] == 0 )
			status = s[1] > 0 ? statusID("30") : statusID("40");
		else if ( s[1] > 0 )
			status = statusID("20");
		// The completion date is set only on the change to completed (30). The method returns the
		// new status id, or the unchanged one.
		if ( status != current )
		{
			if ( status == statusID("30") )
				GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", status,
						new Date(System.currentTimeMillis()), userID(), now(), workOrderID);
			else
				GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", status, userID(), now(), workOrderID);
		}
		return status;
	}

	@Override
	public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException
	{
		// Sets completed and today's completion date, whatever the lines or the current status
		// are.
		GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", statusID("30"),
				new Date(System.currentTimeMillis()), userID(), now(), workOrderID);
	}

	/** Sets the status of the given code (type WO) on the work order with the id; rejected marks it rejected on the web. */
	@Override
	public void updateWorkOrderFromWebClientX(long workOrderLineID, String status, boolean rejected) throws ServerArchipelException
	{
		// The code is looked up for type WO. REJECTED is stored as 'Y' or 'N'.
		GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, REJECTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", statusID(status),
				yn(rejected), userID(), now(), workOrderLineID);
	}

	@Override
	public void updateOpportunity(List<WorkOrder> workOrders, String opportunity) throws ServerArchipelException
	{
		// A null list does nothing, and work orders without an id above zero are skipped. Unlike
		// the other updates, this one leaves SYSTEMUSER_ID and TIMESTAMP as they are.
		if ( workOrders == null )
			return;
		for ( WorkOrder wo : workOrders)
			if ( wo.getID() > 0 )
				GarmentJdbc.update("update WORKORDER set OPPORTUNITY = ? where WORKORDER_ID = ?", opportunity, wo.getID());
	}

	@Override
	public void updateWOApprovedByWEBSupervisor(WorkOrder workOrder, String webUserLoginName) throws ServerArchipelException
	{
		// Writes the status the object now carries, records the approving web user, and sets the
		// approval time.
		GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, APPROVEDBYWEBSUPERVISOR = ?, SUPERVISORAPPROVALTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WORKORDER_ID = ?", workOrder.getStatus() != null ? workOrder.getStatus().getID() : null, webUserLoginName, now(), userID(), now(),
				workOrder.getID());
	}

	/** Gives the stock reserved for the work order's lines back and deletes the reservations. */
	@Override
	public void removeReservationsForCompletedOrders(long workOrderID) throws ServerArchipelException
	{
		// Reservations are read before the delete below, because their quantities are needed to
		// correct the per-grade counts; deleting first would lose them.
		for ( long[] r : GarmentJdbc.queryList("select WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, nvl(WOLR.QUANTITY, 0) from WORKORDERLINERESERVATION WOLR "
				+ "join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID where WOL.WORKORDER_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, workOrderID))
			pdStockReservationPerGrade.updateQtyNONUniqueReserved(r[0], r[1] == UNIQUE ? 0 : -r[2], r[1] == UNIQUE ? -r[2] : 0);
		// Removes every reservation row of every line of the work order after the counts are
		// corrected.
		GarmentJdbc.update("delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID in (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)",
				workOrderID);
	}

	/**
	 * The open work orders (new or waiting for approval) with lines on the purchase order line get
	 * status new when it is approved, else wait for approval again.
	 */
	@Override
	public void updateForPurchaseOrderApproval(long purchaseOrderLineID, boolean approved) throws ServerArchipelException
	{
		// Only work orders currently new (10) or waiting for approval (05) change; those in
		// progress, completed or cancelled keep their status.
		long statusNew = statusID("10");
		long statusWaiting = statusID("05");
		GarmentJdbc.update("update WORKORDER set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUS_ID in (?, ?) and WORKORDER_ID in "
				+ "(select WORKORDER_ID from WORKORDERLINE where PURCHASEORDERLINE_ID = ?)", approved ? statusNew : statusWaiting, userID(), now(), statusNew,
				statusWaiting, purchaseOrderLineID);
	}

	@Override
	public void setLinesToInvoiced(List<WorkOrderLine> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if ( lines == null || lines.isEmpty() )
			return;
		// The set collects each work order once, in first-seen order, so five lines of one order
		// give one update. Lines without a work order are skipped, and with no work order ids
		// invoiceHeader is not read.
		Set<Long> ids = new LinkedHashSet<>();
		for ( WorkOrderLine line : lines)
			if ( line.getWorkOrder() != null )
				ids.add(line.getWorkOrder().getID());
		for ( long id : ids)
			GarmentJdbc.update("update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", invoiceHeader.getID(), userID(),
					now(), id);
	}
}
