package obvatia.dal.garment;
import obvatia.bl.customer.rentbm1cpwmax.PLPCTempRentStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.wof.InfoDataForScanUniqueItemDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
final public class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	/**
	 * For selecting the size for a product for a certain wearer employment
	 */
	@Override
	public List<DTOCodeDouble> getWearerInventorySizesForProduct(long wearerEmploymentId, long productId, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCodeDouble> result = new ArrayList<>();
		try {
			// min() picks one wearer inventory id per size, so each size appears once, ordered by
			// code. routeDate is not used.
			String sqlStatement = "select min(WI.WEARERINVENTORY_ID), "
					+ "       SD.SIZEDEFINITION_ID, " + "       SD.CODE, "
					+ "       (select SDD.DESCRIPTION\r\n"
					+ "          from SIZEDEFINITION_DESC SDD\r\n"
					+ "         where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n"
					+ "           and SDD.LANGUAGE_ID = ?) " + " from WEAREREMPLOYMENT WE"
					+ "   join WEARERINVENTORY WI"
					+ "     on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
					+ "   join SIZEDEFINITION SD"
					+ "     on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID "
					+ " where WE.WEAREREMPLOYMENT_ID = ? " + "   and WI.PRODUCT_ID = ? "
					+ " group by SD.SIZEDEFINITION_ID, SD.CODE order by SD.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, wearerEmploymentId);
			stmt.setLong(index++, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column order differs from the constructor order: the inventory id, code,
				// description, then the size id.
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Only checks that the wearer inventory row exists; routeDate is not used.
	 */
	@Override
	public boolean checkItemsExpectedForReturnOnWearerInventory(long wearerInventoryId, Date routeDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
				"select 1" +
				"   from WEARERINVENTORY WI" +
				"  where WI.WEARERINVENTORY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerInventoryId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public boolean isWearerInventoryEndDatedBeforeInvoice(long wearerInvID, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// True when the inventory became inactive on or before the invoice date; false also when
		// the id does not exist.
		boolean existsWeInvWithDates = false;

			String sqlStatement =
					"select 1" +
					"   from WEARERINVENTORY WI" +
					"  where WI.WEARERINVENTORY_ID = ?" + 
					"    and WI.DATEINACTIVE <= ?";

			try {
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, wearerInvID);
				stmt.setDate(idx, invoiceDate);

				rs = stmt.executeQuery();
				if (rs.next()) {
					existsWeInvWithDates = true;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		return existsWeInvWithDates;
	}

	@Override
	public InfoDataForScanUniqueItemDTO getInfoForIssueGarmentWOValidation(long workOrderLineId) throws ServerArchipelException {
		
		InfoDataForScanUniqueItemDTO infoData = new InfoDataForScanUniqueItemDTO();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select WO.WORKORDER_ID, WO.ORIGIN, WO.PROCESSINGSTOCKROOM_ID, WO.REPLACEMENT, WOL.REASONCODE_ID, WOL.PRODUCT_LINK_ID, W.CUSTOMER_ID,\n" + 
				"       RC.INVENTORYTRIGGER, WINV.WEARERINVENTORY_ID, WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE, WINV.CIRCINVENTORY, WINV.MAXINVENTORY\n" + 
				"  from WORKORDER WO\n" + 
				"  join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
				"  join REASONCODE RC on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" + 
				"  join WEAREREMPLOYMENT WEMP on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n" + 
				"  join WEARER W on WEMP.WEARER_ID = W.WEARER_ID\n" + 
				"  join WEARERINVENTORY WINV on WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WINV.PRODUCT_ID = WOL.PRODUCT_LINK_ID and WINV.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
				" where WOL.WORKORDERLINE_ID = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, workOrderLineId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 1 because idx is only incremented after the parameter
				// is bound. If no row matches, the DTO is returned with default values.
				infoData.setWorkOrderId(rs.getLong(idx++));
				infoData.setWorkOrderOrigin(rs.getInt(idx++));
				infoData.setWoProcessingStockroomId(rs.getLong(idx++));
				infoData.setReplacementWo("Y".equalsIgnoreCase(rs.getString(idx++)));
				infoData.setWorkOrderLineReasonCodeId(rs.getLong(idx++));
				infoData.setProductId(rs.getLong(idx++));
				infoData.setCustomerId(rs.getLong(idx++));
				infoData.setWolReasoncodeInventoryTrigger(rs.getInt(idx++));
				infoData.setWearerInventoryId(rs.getLong(idx++));
				infoData.setWearerInventoryFreeOfCharge(rs.getInt(idx++));
				infoData.setWearerInventoryMaxFreeOfCharge(rs.getInt(idx++));
				infoData.setWearerInventoryCircInventory(rs.getInt(idx++));
				infoData.setWearerInventoryMaxInventory(rs.getInt(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return infoData;
	}

	@Override
	public void attachReturnFlagOldestNewestItems(WearerInventory wi, boolean forFree) throws ServerArchipelException {
		// Only inventories set to return their oldest or newest items are flagged.
		if (!wi.hasFlagReturnOldestOrNewestItems()) {
			return;
		}
		
		List<Object> automaticFlags = loadAutomaticFlags(wi);
		// Element 0 is the success flag; when the manual return-to-stock flag could not be loaded
		// nothing is flagged at all.
		if (!(boolean) automaticFlags.get(0)) {
			return;
		}
		Flag flagManualReturnToStock = (Flag) automaticFlags.get(1);
		Flag flagAutomaticReturnToStock = (Flag) automaticFlags.get(2);
		Flag flagAutomaticReplace = (Flag) automaticFlags.get(3);
		Flag flagReturnToStock = (Flag) automaticFlags.get(4);
		
		// Stays 0 when the status lookup fails, so no item sorts as returned by the customer.
		long statusUniqueitemReturnedByCustID = 0;
		try {
			// unique item status "returned by customer"
			statusUniqueitemReturnedByCustID = appServerCache.getStatusID("UI", "70",
					getSession().getLocale());
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, "");
		}
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUIFlagCreate = null, stmtNonUIUpdate = null;
		ResultSet rs = null;
		try {
			// The query binds seven parameters in this order: the "returned by customer" status,
			// three flag ids for the unique-item exclusion, two for the non-unique exclusion, then
			// the wearer inventory id; a missing flag is bound as -1 so it matches no row.
			stmt = conn.prepareStatement(getWiStatementForOldestNewestItemsReturnFlag(wi, forFree));
			int idx = 1;
			stmt.setLong(idx++, statusUniqueitemReturnedByCustID);
			stmt.setLong(idx++, flagManualReturnToStock != null ? flagManualReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
			stmt.setLong(idx++, flagReturnToStock != null ? flagReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
			stmt.setLong(idx, wi.getID());
			rs = stmt.executeQuery();
			
			int qtyFlagged = 0;
			int qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
			int qtyToBeReturnedForFree = wi.getQtyToBeReturnedDecreaseFree();
			Date currDate = new Date(System.currentTimeMillis());

			stmtUIFlagCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
			stmtNonUIUpdate = conn.prepareStatement("update NONUNIQUEITEM NU set NU.FLAG_ID = ?, NU.FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NU.NONUNIQUEITEM_ID = ? ");
			int resultSetIdx = 1, resultSetForFreeIdx = 1;
			// Rows arrive with items returned by the customer first, then by issue date (oldest or
			// newest first, per the select flag setting), so the first N rows are the ones
			// flagged.
			while (rs.next()) {
				idx = 1;
				long garmentID = rs.getLong(1);
				String garmentCode = rs.getString(2);
				// UI flagging
				if (garmentCode != null) {
					// The row counter advances even when no flag is written, so once the quantity
					// is reached every later row is skipped. Example: qtyToBeReturned 2 and four
					// unique items flags only the first two rows.
					if ((!forFree && resultSetIdx <= qtyToBeReturned) || (forFree && resultSetForFreeIdx <= qtyToBeReturnedForFree)) {
						stmtUIFlagCreate.setLong(idx++, garmentID);
						stmtUIFlagCreate.setLong(idx++, flagReturnToStock.getID());
						stmtUIFlagCreate.setDate(idx++, currDate);
						stmtUIFlagCreate.setLong(idx++, getSession().getSysUserProfile().getID());
						stmtUIFlagCreate.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
						stmtUIFlagCreate.execute();
						qtyFlagged += stmtUIFlagCreate.getUpdateCount();
					}
					if (!forFree) {
						resultSetIdx++;
					} else {
						resultSetForFreeIdx++;
					}
				} else {
					// NU flagging, limited by the same quantity to be returned as the unique items
					if (resultSetIdx <= qtyToBeReturned) {
						stmtNonUIUpdate.setLong(idx++, flagManualReturnToStock.getID());
						stmtNonUIUpdate.setDate(idx++, currDate);
						stmtNonUIUpdate.setLong(idx++, getSession().getSysUserProfile().getID());
						stmtNonUIUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						stmtNonUIUpdate.setLong(idx, garmentID);
						qtyFlagged += stmtNonUIUpdate.executeUpdate();
					}
					resultSetIdx++;
				}
			}
			
			// The free quantity is cleared outright; the paid quantity keeps whatever could not be
			// flagged, floored at 0. Example: 3 to return and 1 flagged leaves 2.
			if (forFree) {
				wi.setQtyToBeReturnedDecreaseFree(0);
			} else {
				int diff = wi.getQtyToBeReturnedDecreaseMax() - qtyFlagged;
				wi.setQtyToBeReturnedDecreaseMax(diff < 0 ? 0 : diff);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUIFlagCreate);
			DbUtils.close(stmtNonUIUpdate);
		}
	}
	
	/**
	 * Returns a fixed-position list: success, manual return-to-stock, automatic return-to-stock,
	 * automatic replace, and the return-to-stock flag to apply. Callers read it by index, so the
	 * order must not change.
	 */
	private List<Object> loadAutomaticFlags(WearerInventory wi) {
		Flag flagManualReturnToStock = null;
		Flag flagAutomaticReturnToStock = null;
		Flag flagAutomaticReplace = null;
		Flag flagReturnToStock = null;
		boolean success = true;
		
		try {
			flagManualReturnToStock = getAutomaticFlag(7);
			flagAutomaticReturnToStock = getAutomaticFlag(16);
			// With no wearer inventory the automatic flag is preferred when present; otherwise the
			// manual one is used.
			flagReturnToStock = wi == null && flagAutomaticReturnToStock != null? flagAutomaticReturnToStock : flagManualReturnToStock;
			flagAutomaticReplace = getAutomaticFlag(4);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// Success needs the manual flag, and without a wearer inventory also the automatic flag.
		if (flagManualReturnToStock == null || (wi == null && flagAutomaticReturnToStock == null)) {
			success = false;
		}
		
		return new ArrayList<>(Arrays.asList(success, flagManualReturnToStock, flagAutomaticReturnToStock, flagAutomaticReplace, flagReturnToStock));
	}
	
	/**
	 * Both branches must keep the same column order, since the outer query sorts by column alias
	 * and the caller reads columns 1 and 2 by position.
	 */
	private String getWiStatementForOldestNewestItemsReturnFlag(WearerInventory wi, boolean forFree) {
		String uniqueItemSqlStatement = 
			"select UINP.UNIQUEITEM_ID as GARMENT_ID, " +
			"       UI.PRIMARYID as GARMENT_CODE, " +
			"       UIFI.FIRSTISSUEDATE as ISSUEDATE, " +
			"       DECODE(ui.STATUS_ID, ?, 1, 0) as GARMENT_RETURN_BY_CUSTOMER_STATUS, " +
			"       UINP.WEARERINVENTORY_ID " +
			"  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI " +
			" where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
			"   and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " +
			"   and not exists (select UIF.UNIQUEITEM_ID " +
			"                    from UNIQUEITEMFLAG UIF " + 
			"                   where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
			"\t\t\t\t              and UIF.FLAG_ID in (?, ?, ?) ) " +
			"   and UINP.FREEEXTRAGARMENT = " + (forFree ? "'Y'" : "'N'");
		String nonUniqueItemSqlStatement = 
			"select NU.NONUNIQUEITEM_ID as GARMENT_ID, " +
			"       null as GARMENT_CODE, " +
			"       NU.ISSUEDATE as ISSUEDATE, " +
			"       0 as GARMENT_RETURN_BY_CUSTOMER_STATUS, " +
			"       NU.WEARERINVENTORY_ID " +
			"  from NONUNIQUEITEM NU " +	
			" where nvl(NU.FLAG_ID, 0) not in (?,?) ";
					
		// Uses union, so rows identical in every column are merged. The filter on the inventory id
		// is applied after the union, so it is the last bind parameter.
		return 
			"select * from  (" + uniqueItemSqlStatement + " union " + nonUniqueItemSqlStatement + ") " + 
			" where WEARERINVENTORY_ID = ? " +
			" order by GARMENT_RETURN_BY_CUSTOMER_STATUS desc, ISSUEDATE " + (wi.getSelectFlagReturn() == 2 ? "asc" : "desc") + ", GARMENT_CODE desc";
	}
	
	@Override
	public int updateWearerInventoryCircInventory(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdated = 0;
		try {

			// Decreases the circulating count by one only while it is above the maximum, so it
			// never drops to or below the maximum; returns 0 when nothing changed.
			String sqlStatement = """
				update WEARERINVENTORY WI
				   set WI.CIRCINVENTORY = WI.CIRCINVENTORY - 1,
				       WI.SYSTEMUSER_ID = ?,
				       WI.TIMESTAMP     = ?
				 where WI.WEARERINVENTORY_ID = ?
				   and WI.CIRCINVENTORY > WI.MAXINVENTORY
				""";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx, wearerInventoryId);

			rowsUpdated = stmt.executeUpdate();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
		
		return rowsUpdated;
	}

	@Override
	public long getWearerInventorySizeDefinitionId(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = """
				select WI.SIZEDEFINITION_ID\s
				  from WEARERINVENTORY WI\s
				 where WI.WEARERINVENTORY_ID = ?\s""";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx, wearerInventoryId);

			rs = stmt.executeQuery();
			// -1 means no wearer inventory with this id; it is also returned when the query fails.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	// Sets or clears the temporary rent stop on the still active wearer inventories matching the product list entry
	@Override
	public void updateWearerInventoryTemporaryRentStopForPLPC(PLPCTempRentStop plpcTempRentStop)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A product list entry with size or finishing method '*' matches every size or method.
			// Only inventories with a DATEINACTIVE after today are changed.
			String sqlStatement = """
				update WEARERINVENTORY WI
				   set WI.TEMPORARYRENTSTOPSTARTDATE   = ?,
				       WI.TEMPORARYRENTSTOPENDDATE     = ?,
				       WI.SYSTEMUSER_ID = ?,
				\t\t\t\tWI.TIMESTAMP = ?
				 where WI.WEARERINVENTORY_ID in
				       (select WIN.WEARERINVENTORY_ID
				          from WEARERINVENTORY WIN join WEAREREMPLOYMENT WE on WIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID
				          join WEARER W on WE.WEARER_ID = W.WEARER_ID
				\t\t\t\t\t, PRODUCTLISTPERCUSTOMER PLPC
				         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID
				           and PLPC.PRODUCT_ID = WIN.PRODUCT_ID
				           and (PLPC.SIZEDEFINITION_ID = WIN.SIZEDEFINITION_ID or
				               (PLPC.SIZEDEFINITION_ID = (select SZ.SIZEDEFINITION_ID from SIZEDEFINITION SZ where SZ.CODE = '*')))
				           and (PLPC.FINISHINGMETHOD_ID = WIN.FINISHINGMETHOD_ID or
				               (PLPC.FINISHINGMETHOD_ID = (select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM where FM.CODE = '*')))
				           and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\t\t\t\t\t\tand  WIN.DATEINACTIVE > ?)""";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// A null start date clears the rent stop: both dates are set to null, and the end date
			// is ignored.
			if (plpcTempRentStop.getTemporaryRentStopStartDate() != null) {
				stmt.setDate(idx++, plpcTempRentStop.getTemporaryRentStopStartDate());
				stmt.setDate(idx++, plpcTempRentStop.getTemporaryRentStopEndDate());
			} else {
				stmt.setNull(idx++, Types.DATE);
				stmt.setNull(idx++, Types.DATE);
			}
			
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, plpcTempRentStop.getID());
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateWearerInventoryDateInactiveForFinalizeInvoice(long wearerInventoryID, Date invoiceDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only moves the inactive date earlier: a row already inactive on or before the
			// invoice date stays as it is.
			String sqlStatement = "update WEARERINVENTORY WIN\n" +
					"set WIN.DATEINACTIVE  = ?,\n" +
					"    WIN.SYSTEMUSER_ID = ?,\n" +
					"    WIN.TIMESTAMP     = ?\n" +
					"where WIN.DATEINACTIVE > ?\n " +
					"and WIN.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setDate(i++, invoiceDate);
			stmt.setLong(i++, getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(i++, invoiceDate);
			stmt.setLong(i, wearerInventoryID);
			
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public long getWearerInventoryForUniqueItem(String idCode) throws ServerArchipelException {
		long wiID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A code linked to several inventory rows returns whichever comes first; -1 means none
			// was found.
			String sqlStatement = 
					   " select  C.WEARERINVENTORY_ID"
					 + "   from UNIQUEITEM A"
					 + "    join UNIQUEITEMNONPOOL C"
					 + "     on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
					 + "  where A.PRIMARYID = ?  ";
			
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wiID = rs.getLong(1);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wiID;
	}
}
