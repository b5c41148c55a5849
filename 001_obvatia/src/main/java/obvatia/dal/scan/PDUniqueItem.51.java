package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * this class contains all lookups relative to Unique items entity
 *
 */
@Repository
public final class PDUniqueItem  extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem{

	private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Retrieves all pool unique items (with id) related to the customer that
	 * data can be collected for inscan transaction.
	 * @param cust_id
	 * @param lastPlantProcessRun
	 * @return
     */
	@Override
    @SuppressWarnings("resource")
	public ArrayList getPoolItemsForInscanTransaction(long cust_id, Timestamp lastPlantProcessRun) throws ServerArchipelException {

		// The connection belongs to the current Transaction and is not closed here; the finally
		// block only releases the result set and statement.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList poolItemIDs = new ArrayList();

		try {

			// The date filter is appended only when lastPlantProcessRun is non-null. The binding
			// below must follow the same condition, or the placeholder count will not match.
			String sqlStatement =
				"select ui.uniqueitem_id \n" +
				" from uniqueitem               ui, " +
				"distributionpoint        dp,  " +
				"department               d, " +
				"customer                 c, " +
				"garmentdispenser         gd, " +
				"customergarmentdispenser cgd " +
				"where ui.poolitem = 1 " +
				"and ui.lastdistributionpoint_link_id = dp.distributionpoint_id " +
				"and d.department_id = dp.department_id " +
				"and c.customer_id = d.customer_id " +
				"and c.customer_id = ? " +
				"and gd.customer_id = c.customer_id " +
				"and gd.deliverypoint_id = dp.deliverypoint_id " +
				"and cgd.customer_id = c.customer_id " +
				"and cgd.generalpool = 'Y'" +
				(lastPlantProcessRun != null ?
				"   and ui.lastinscandate > ?" :
				"");

			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in placeholder order: the customer first, then the optional
			// timestamp.
			int index = 1;
			stmt.setLong(index++, cust_id);

			if (lastPlantProcessRun != null) {

				stmt.setTimestamp(index++, lastPlantProcessRun);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {

				long uiid = rs.getLong(1);
				poolItemIDs.add(Long.valueOf(uiid));
			}

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			// On any failure the error is handed to the handler and the ids collected so far are
			// returned. Callers can receive a partial or empty list rather than an exception.
			return poolItemIDs;

		} finally {

			DbUtils.close(rs, stmt);
		}

		return poolItemIDs;
	}

	/**
	 * Gets information for unique item. This method is used by Picking assistant.
	 * @param uniqueItemID
	 * @return
	 */
	@Override
	public UniqueItem getUniqueItemForPickingAssistant(long uniqueItemID) throws ServerArchipelException {

    	Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		UniqueItem ui = null;

		try {

			// The connection is taken inside the try, so a failure to obtain it is also turned
			// into a null result.
			con = Transaction.getConnection();

			String sqlStatement =
				"select ui.poolitem, \n" +
				"       ui.businessunit_id,\n" +
				"       ui.status_id,\n" +
				"       ui.product_id,\n" +
				"       ui.sizedefinition_id,\n" +
				"       ui.relatedcustomer_id,\n" +
				"       ui.customerowned,\n" +
				"       uifi.qualitygrade_id,\n" +
				"       uifi.stockroomlocation_id, \n" +
				"       ui.primaryid " +
				"  from uniqueitem ui left outer join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id\n" +
				"   where ui.uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();

			if (rs.next()) {

				// Columns are read by position, so this sequence must match the select list
				// exactly. Adding or reordering a column shifts every later read.
				int index = 1;
				int type = rs.getInt(index++);

				// poolitem values 1 and 3 denote pool items
				if (type == 1 || type == 3) {

					// Any other poolitem value, including 0 or SQL null (read as 0), gives a
					// non-pool item.
					ui = new UniqueItemPool(uniqueItemID);

				} else {

					ui = new UniqueItemNonPool(uniqueItemID);
				}

				ui.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				ui.setStatus(new Status(rs.getLong(index++)));
				// Status is loaded in full here, while the other references keep only their id.
				genericLoadInfo(ui.getStatus());
				ui.setProduct(new Product(rs.getLong(index++)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				ui.setRelatedCustomer(new Customer(rs.getLong(index++)));
				// Only the exact string "Y" counts as customer owned. Null or any other value
				// gives false.
				ui.setCustomerOwned("Y".equals(rs.getString(index++)));
				// The fixed info is always created with id -1, even when the outer join finds no
				// row. In that case quality grade and stockroom location are read as 0.
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1L));
				ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
				ui.setPrimaryID(rs.getString(index++));
			}

		} catch (Exception ex) {

			ExceptionHandlerServer.handle(ex);
			// Null is returned both on failure and when no row has the given id, so callers cannot
			// tell the two apart.
			return null;

		} finally {

			DbUtils.close(rs, stmt);
		}

		return ui;
	}

	/**
	 * Gets all expected unique items for picking assistant application (related to reservation per quality grade and stockroom location)
	 * @param stockroomLocationID
	 * @param stockReservationPerGradeID
	 * @return
	 */
	@Override
	public ArrayList getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException {

		// Defaults to no modification filter.
		return getExpectedUniqueItemsForPickingAssistant(stockroomLocationID, stockReservationPerGradeID, false);
	}

	@Override
	public ArrayList getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, long stockReservationPerGradeID, boolean isUIWithModification) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The in-stock status id is concatenated into the SQL as a literal, so only two
		// placeholders remain to bind.
		long statusIDInStock = getStatusInStockID();

		ArrayList uniqueItemList = new ArrayList();

		try {

			// Items match a reservation only when product, size, quality grade, customer ownership
			// and related customer all agree. The nvl on both sides lets a missing related
			// customer match a missing stock definition customer.
			String sqlStatement =
				"select        ui.uniqueitem_id \n" +
				"  from uniqueitem ui\n" +
				"  left outer join secondaryuniqueitem sui\n" +
				"    on ui.uniqueitem_id = sui.uniqueitem_id,\n" +
				"     uniqueitemfixedinfo uifi,\n" +
				"     stockroomlocation srl,\n" +
				"     stockquantity sq,\n" +
				"     stockreservationpergrade srg,\n" +
				"     stockdefinitionperitem sdi\n" +
				" where uifi.uniqueitem_id = ui.uniqueitem_id\n" +
				"   and srl.stockroomlocation_id = uifi.stockroomlocation_id\n" +
				"   and sq.stockroomlocation_id = srl.stockroomlocation_id\n" +
				"   and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id\n" +
				"   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n" +
				"   and ui.product_id = sdi.product_id\n" +
				"   and ui.sizedefinition_id = sdi.sizedefinition_id\n" +
				"   and uifi.qualitygrade_id = srg.qualitygrade_id\n" +
				"   and nvl(ui.relatedcustomer_id, 0) = nvl(sdi.customer_id, 0)\n" +
				"   and ui.customerowned = sdi.customerowned\n" +
				"   and ui.status_id = " + statusIDInStock +
				"   and srl.stockroomlocation_id = ? \n" +
				"   and srg.stockreservationpergrade_id = ? ";

			// The modification filter adds no placeholders, so the two binds below stay valid in
			// both variants.
			if (isUIWithModification) {

				sqlStatement +=

					" and exists \n" +
					"    (select 1\n" +
					"     from uniqueitemmodification uim, modification m \n" +
					"     where uim.modification_id = m.modification_id \n" +
					"     and uim.uniqueitem_id = ui.uniqueitem_id \n" +
					"     and m.stockwithstandardsize = 'N') ";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, stockroomLocationID);
			stmt.setLong(2, stockReservationPerGradeID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				long uniqueItemID = rs.getLong(1);
				uniqueItemList.add(Long.valueOf(uniqueItemID));
			}

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			return uniqueItemList;

		} finally {

			DbUtils.close(rs, stmt);
		}

		return uniqueItemList;
	}

    /**
     * Binds the parameters of the route scan-out column in the order its SQL fragment declares
     * them, starting at index, and returns the next free index. The packing note status is bound
     * only when inline views are not used, and the internal business unit only with internal
     * calculation. The SQL text must apply the same conditions.
     */
    private static final int bindVariablesForRouteScanOutColumn(
        boolean usePackingNoteStatus,
        PreparedStatement stmt,
        int index, long statusPackingNoteInProgress, Date routeDate,
        long processingBusinessUnitID, long internalBusinessUnitID,
        int plantDepartmentSelection, boolean hasInternalCalc,
        long internalPlantDepartmentID,
        long processingPlantDepartmentID, long processingPlantID,
        long internalPlantID, long currentPlantId,
        boolean useInlineViews
    ) throws SQLException {

        if (usePackingNoteStatus && !useInlineViews) { //report not using inline views
            stmt.setLong(index++,
            statusPackingNoteInProgress);
        }
        stmt.setDate(index++, routeDate);
        // The plant department filter consumes a variable number of parameters, so its returned
        // index must be used for the binds that follow.
        index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID,
            processingPlantDepartmentID, processingPlantID, internalPlantID, currentPlantId);
        stmt.setLong(index++, processingBusinessUnitID);
        if (hasInternalCalc) {
            stmt.setLong(index++, internalBusinessUnitID);
        }
        return index;
    }

	/**
	 * Gets product ids and unique item primary or secondary ids of all
	 * unique items that are active for the specified customer.
	 *
	 * @param customerID			the customer ID
	 * @param webUserID				the web user ID
	 * @param downloadStockRotation boolean field to allow factory to download stockrotation
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, LAUniqueItemDTO> getUniqueItemsPerProductLA(long customerID, long webUserID, boolean downloadStockRotation) throws ServerArchipelException {

		Map<Long, LAUniqueItemDTO> uniqueItems = new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// These defaults apply when a setting cannot be read: primary ids, and no scan date
		// filter.
		int PRIMARYORSECONDARYIDLA = 1; // PRIMARYORSECONDARYIDLA: 1 : primary, 0 : secondary
		int DOWNLOADSCANDATEFILTERLA = 0;

		//webuser
		WEBUser webUser = null;

		try {
			// get webuser
			webUser = new WEBUser(webUserID);
			genericLoadInfo(webUser);

			// get system setting PRIMARYORSECONDARYIDLA
			try {
		        // A missing or unreadable setting is only logged; the query still runs with the
		        // default.
		        PRIMARYORSECONDARYIDLA = systemSettingsAndModulesMgr.getIntSettingValue(webUser.getPlant(), "PRIMARYORSECONDARYIDLA");
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog("System setting PRIMARYORSECONDARYIDLA not found!");
			}

			// get system setting DOWNLOADSCANDATEFILTERLA
			try {
		        DOWNLOADSCANDATEFILTERLA = systemSettingsAndModulesMgr.getIntSettingValue(webUser.getPlant(), "DOWNLOADSCANDATEFILTERLA");
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog("System setting DOWNLOADSCANDATEFILERLA not found!");
			}

			String sqlStatement = null;

			// Three query shapes are built. The first two return primary ids, and the third
			// returns secondary ids. In every shape the first column is the customer product id
			// and the second is the id code. When downloadStockRotation is set, a third column
			// holds the day count.
			if (PRIMARYORSECONDARYIDLA == 1) {

					// Only this branch has a union. Its second part picks up pool items with no
					// distribution point and binds the customer a second time, which is why a
					// second parameter is set below under the same condition.
					if (CustomerCode.CLO.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())){
						sqlStatement =
								"select (select a.lacustomerproduct_id\n" +
								"          from lacustomerproduct a\n" +
								"         where a.customer_id = d.customer_id\n" +
								"           and a.product_id = u.product_id\n" +
								"           and a.sizedefinition_id = u.sizedefinition_id\n" +
								"           and a.finishingmethod_id = u.finishingmethod_id\n" +
								"        ) lacustomerproduct_id,  \n" +
								"       u.primaryid \n" +
								(downloadStockRotation ? " , (CASE WHEN c.losschargetrigger = 1 " +
								"       THEN trunc(sysdate) - trunc(u.lastscandate) " +
								"       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
								" END) days " : " \n") +
								"  from uniqueitem u, \n" +
								"       distributionpoint dp,\n" +
								"       department d\n" +
								(downloadStockRotation ? " ,customer c \n " : " \n") +
								" where u.distributionpoint_id in\n" +
								"       (select dp.distributionpoint_id\n" +
								"          from distributionpoint dp, department d\n" +
								"         where d.department_id = dp.department_id\n" +
								"           and d.customer_id = ?)\n" +
								"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
								(downloadStockRotation ? " and d.customer_id = c.customer_id  \n" : " \n") +
								"   and d.department_id = dp.department_id        \n";
								// The day count is concatenated as a literal. For example, 7 keeps
								// items scanned on or after midnight seven days ago. Zero or a
								// negative value adds no filter.
								if (DOWNLOADSCANDATEFILTERLA > 0) {
									sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
								}
								// Both halves of the union keep only primary ids exactly 24
								// characters long.
								sqlStatement = sqlStatement +
								"\t\tand length(u.primaryid) = 24 \n" +
								" union \n" +
								" select a.lacustomerproduct_id,   \n" +
								" u.primaryid " +
								(downloadStockRotation ? ", (CASE WHEN c.losschargetrigger = 1 " +
								"       THEN trunc(sysdate) - trunc(u.lastscandate) " +
								"       ELSE 0 " +
								"   END) days" : " \n") +
								"  from uniqueitem u, lacustomerproduct a" +
								(downloadStockRotation ? ", customer c \n" : " \n") +
								" where u.distributionpoint_id is null \n" +
								"   and u.poolitem = 1 \n" +
								"   and a.customer_id = ? \n" +
								"   and a.product_id = u.product_id \n" +
								"   and a.sizedefinition_id = u.sizedefinition_id \n" +
								(downloadStockRotation ? " and a.customer_id = c.customer_id " : " \n") +
								"   and a.finishingmethod_id = u.finishingmethod_id \n";
								if (DOWNLOADSCANDATEFILTERLA > 0) {
									sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
								}
								sqlStatement = sqlStatement +
								"   and length(u.primaryid) = 24 order by lacustomerproduct_id\n";
					}else{
						sqlStatement = "select (select a.lacustomerproduct_id\n" +
								"          from lacustomerproduct a\n" +
								"         where a.customer_id = d.customer_id\n" +
								"           and a.product_id = u.product_id\n" +
								"           and a.sizedefinition_id = u.sizedefinition_id\n" +
								"           and a.finishingmethod_id = u.finishingmethod_id\n" +
								"        ) lacustomerproduct_id,  \n" +
								"       u.primaryid \n" +
								(downloadStockRotation ? " ,  (CASE WHEN c.losschargetrigger = 1 " +
								"       THEN trunc(sysdate) - trunc(u.lastscandate) " +
								"       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
								" END) days " : " \n") +
								"  from uniqueitem u, \n" +
								"       distributionpoint dp,\n" +
								"       department d\n" +
								(downloadStockRotation ? " ,customer c \n" : " \n") +
								" where u.distributionpoint_id in\n" +
								"       (select dp.distributionpoint_id\n" +
								"          from distributionpoint dp, department d\n" +
								"         where d.department_id = dp.department_id\n" +
								"           and d.customer_id = ?)\n" +
								"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
								(downloadStockRotation ? "   and d.customer_id = c.customer_id  \n" : " \n") +
								"   and d.department_id = dp.department_id        \n";
						if (DOWNLOADSCANDATEFILTERLA > 0) {
							sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;}
						sqlStatement = sqlStatement +
								" order by  u.product_id,\n" +
								"          u.sizedefinition_id,\n" +
								"          u.finishingmethod_id";
					}
			} else {

				sqlStatement =
					"select (select a.lacustomerproduct_id\n" +
					"          from lacustomerproduct a\n" +
					"         where a.customer_id = d.customer_id\n" +
					"           and a.product_id = u.product_id\n" +
					"           and a.sizedefinition_id = u.sizedefinition_id\n" +
					"           and a.finishingmethod_id = u.finishingmethod_id\n" +
					"        ) lacustomerproduct_id,  \n" +
					"       su.secondaryid \n" +
					(downloadStockRotation ? " ,(CASE WHEN c.losschargetrigger = 1 " +
					"       THEN trunc(sysdate) - trunc(u.lastscandate) " +
					"       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
					" END) days " : " \n") +
					"  from uniqueitem u,\n" +
					"       secondaryuniqueitem su, \n" +
					"       distributionpoint dp,\n" +
					"       department d \n " +
					(downloadStockRotation ? " ,customer c \n" : " \n") +
					" where u.distributionpoint_id in\n" +
					"       (select dp.distributionpoint_id\n" +
					"          from distributionpoint dp, department d\n" +
					"         where d.department_id = dp.department_id\n" +
					"           and d.customer_id = ?)\n" +
					"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
					"   and d.department_id = dp.department_id\n" +
					(downloadStockRotation ? " and d.customer_id = c.customer_id  \n" : " \n") +
					"   and su.uniqueitem_id = u.uniqueitem_id\n";
					if (DOWNLOADSCANDATEFILTERLA > 0) {
						sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
					}
				sqlStatement = sqlStatement +
					" order by  u.product_id,\n" +
					"          u.sizedefinition_id,\n" +
					"          u.finishingmethod_id";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// The condition must match the one that chose the union query. Otherwise the second
			// placeholder is either left unbound or does not exist.
			if (PRIMARYORSECONDARYIDLA == 1 && CustomerCode.CLO.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())){
				stmt.setLong(2, customerID);
			}
			rs = stmt.executeQuery();

			int idx = 1;
			LAUniqueItemDTO uniqueItem = null;
			long productID = 0;
			String idCode = null;
			// nrOfDays is read and used only when downloadStockRotation is set, so its value never
			// leaks between modes.
			int nrOfDays = 0;

			while (rs.next()) {
				idx = 1;
				uniqueItem = new LAUniqueItemDTO();
				// When the scalar sub-select finds no customer product, getLong returns 0, and all
				// such items are grouped under key 0.
				productID = rs.getLong(idx++);
				idCode = rs.getString(idx++);
				if (downloadStockRotation) {
					nrOfDays = rs.getInt(idx++);
				}

				uniqueItem.setCustomerProductID(productID);
				if (downloadStockRotation) {
					// Each entry is "id;days". Entries for the same product are joined by commas,
					// for example "A1;3,B2;0".
					uniqueItem.setUniqueItemsSB(new StringBuilder(idCode).append(";").append(nrOfDays));
				} else {
					uniqueItem.setUniqueItemsSB(new StringBuilder(idCode));
				}

				// Rows are grouped by customer product id. The first row's DTO is stored, and
				// later rows only extend its builder, so their own DTOs are discarded.
				if (uniqueItems.containsKey(productID)) {
					LAUniqueItemDTO ui = uniqueItems.get(productID);
					if (downloadStockRotation) {
						ui.getUniqueItemsSB().append(",").append(idCode).append(";").append(nrOfDays);
					} else {
						ui.getUniqueItemsSB().append(",").append(idCode);
					}
				} else {
					uniqueItems.put(productID, uniqueItem);
				}
			}
		} catch (SQLException e) {
			// Only SQLException is caught here. Failures from loading the web user or from
			// unexpected runtime errors propagate to the caller.
			ExceptionHandlerServer.handle(e);
			return uniqueItems;

		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueItems;
	}

	/**
	 * Gets product ids and unique item primary or secondary ids of all
	 * unique items that are active for the specified customer.
	 *
	 * @param customerID
	 * @param lockerFeedScan
	 * 	0 - no scan locker
	 * 	1 - delivery scan locker
	 * 	2 - issue scan locker
	 * 	3 - delivery and issue scan locker
	 * @param lockerFeedDays
	 * @param lockerFeedTime
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<String, GAUniqueItemDTO> getUniqueItemsPerProductGA(long customerID, int lockerFeedScan, int lockerFeedDays, String lockerFeedTime) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, GAUniqueItemDTO> uniqueItems = new HashMap<>();

		String idCode = null;
		String thisDelivery = null;

		try {
			int index = 1;
			// The number of customer placeholders depends on lockerFeedScan and on
			// hasTempAssignPoolGarments. The binds below must mirror exactly the conditions used
			// to build the SQL.
			stmt = con.prepareStatement(getSqlStatementForUniqueItemsPerGA(lockerFeedScan, lockerFeedDays, lockerFeedTime).toString());

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);

			// Values 0 and 3 add two more customer placeholders.
			if (lockerFeedScan == 0 || lockerFeedScan == 3) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
			}

			// With temporary pool assignment, delivery scan (1 or 3) and issue scan (2 or 3) each
			// add one placeholder, so value 3 adds two.
			if (hasTempAssignPoolGarments()) {

				if (lockerFeedScan == 1 || lockerFeedScan == 3) {
					stmt.setLong(index++, customerID);
				}
				if (lockerFeedScan == 2 || lockerFeedScan == 3) {
					stmt.setLong(index++, customerID);
				}
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				StringBuilder productLockerKey = new StringBuilder();
				StringBuilder idCodeValue = new StringBuilder();
				GAUniqueItemDTO uniqueItem = new GAUniqueItemDTO();
				uniqueItem.setCustomerProductID(rs.getLong(idx++));
				productLockerKey.append(uniqueItem.getCustomerProductID());

				// With any locker feed the result has two extra columns, locker id and delivery
				// marker, placed before the id code.
				if (lockerFeedScan > 0) {
					long lockerId = rs.getLong(idx++);
					// A locker id of 0 or less is stored as null. The key still uses the raw
					// value, for example "15_0".
					uniqueItem.setLockerID((lockerId > 0 ? Long.valueOf(lockerId) : null));
					productLockerKey.append("_").append(lockerId);
					thisDelivery = rs.getString(idx++);
				}
				idCode = rs.getString(idx++);
				// The delivery marker is appended directly to the id, with no separator, and only
				// when it is not null.
				idCodeValue.append(idCode).append((lockerFeedScan > 0 && thisDelivery != null) ? thisDelivery : "");
				uniqueItem.setUniqueItemsSB(idCodeValue);

				// Items are grouped by customer product, plus the locker when a locker feed is
				// active. Later rows extend the first DTO's list with comma-separated ids.
				if (uniqueItems.containsKey(productLockerKey.toString())) {
					GAUniqueItemDTO ui = uniqueItems.get(productLockerKey.toString());
					ui.getUniqueItemsSB().append(",").append(idCodeValue.toString());
				} else {
					uniqueItems.put(productLockerKey.toString(), uniqueItem);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return uniqueItems;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}



}
