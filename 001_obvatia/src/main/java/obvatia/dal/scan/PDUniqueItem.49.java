package obvatia.dal.scan;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDStockRoomLocation pdStockRoomLocation;

	/**
	 * Fills ui with the unaccepted push-order transfer that matches its primary ID and target
	 * stockroom, then picks a location in that stockroom. A null accepted leaves the header
	 * accepted state unfiltered. A workOrderID or managingBU of 0 or less drops that filter.
	 */
	@Override
	public void loadInfoReceiveFromPushOrder(UniqueItem ui, long managingBU,
			long workOrderID, long targetStockroom, boolean overflow, 
			Boolean accepted) throws ServerArchipelException  {
		if (ui == null)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT stu.stocktransferuniqueitem_id, sth.stocktransferheader_id, wo.workorder_id, wo.workordernumber, " +
					"wo.reasoncode_id,       stl.stocktransferline_id, p.product_id, p.typeofmerchandise, qg.qualitygrade_id, qg.newgarment, ui.sizedefinition_id \n" +
					"  FROM stocktransferheader     sth,\n" +
					"       workorder               wo,\n" +
					"       stocktransferline       stl,\n" +
					"       stocktransferuniqueitem stu,\n" + 
					"       product                 p,\n" + 
					"       uniqueitem              ui\n" + 
					"       LEFT OUTER JOIN (uniqueitemfixedinfo uifi LEFT OUTER JOIN qualitygrade qg ON uifi.qualitygrade_id = qg.qualitygrade_id) ON ui.uniqueitem_id = uifi.uniqueitem_id\n" +  
					"  WHERE sth.stockdeliveryworkorder_id = wo.workorder_id\n";
			sqlStatement += "   AND stl.sizedefinition_link_id=ui.sizedefinition_id\n";
			// The accepted value only ever adds a fixed Y or N here, so no caller text goes into
			// the SQL.
			if (accepted != null)
				sqlStatement += "   AND sth.accepted='" + (accepted ? "Y" : "N") + "' \n";
			sqlStatement += "   AND sth.stocktransferheader_id = stl.stocktransferheader_id\n" +
							"   AND stu.stocktransferline_id = stl.stocktransferline_id\n" +
							"   AND stu.uniqueitem_link_id = ui.uniqueitem_id\n" +
							"   AND stu.accepted = 'N'\n" +
							"   AND ui.product_id = p.product_id\n" +
							"   AND ui.primaryid = ?\n";
			if (workOrderID> 0)
				sqlStatement += " and wo.workorder_id  = ? ";
			if (managingBU > 0) {
				sqlStatement += "   and ((select s.managedbybu_id\n" +
				"           from stockroom s\n" +
				"          where s.stockroom_id = sth.sourcestockroom_id) = ?)\n";
			}
			sqlStatement += "   and sth.targetstockroom_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders get bound in the order they were appended. Optional filters are bound
			// only when their SQL was added.
			int index = 1;
			stmt.setString(index++, ui.getPrimaryID());
			if (workOrderID> 0)
				stmt.setLong(index++, workOrderID);
			if (managingBU > 0) {
				stmt.setLong(index++, managingBU);
			}
			stmt.setLong(index++, targetStockroom);
			rs = stmt.executeQuery();
			// Only the first matching row is used. With no row, ui keeps its current product,
			// grade and size for the location search.
			if (rs.next()) {
				index = 1;
				StockTransferUniqueItem stui = 
					new StockTransferUniqueItem(rs.getLong(index++));
				stui.setStockTransferHeader(new StockTransferHeader(rs.getLong(index++)));
				WorkOrder wo = new WorkOrder(rs.getLong(index++));
				wo.setWorkOrderNumber(rs.getLong(index++));
				ui.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(index++)));
				stui.setStockTransferLine(new StockTransferLine(rs.getLong(index++)));
				// A product, grade or size already on ui is kept. The column is still skipped so
				// later reads stay aligned.
				if (ui.getProduct() == null)
					ui.setProduct(new Product(rs.getLong(index++)));
				else
					index++;
				ui.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				// The grade is made before setNewGarment, so the call below never hits a null
				// grade that came from this row.
				if (ui.getUniqueItemFixedInfo().getQualityGrade() == null)
					ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				else
					index++;
				ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equalsIgnoreCase(rs.getString(index++)));
				if (ui.getSizeDefinition() == null)
					ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				else
					index++;
				
				ui.setStockTransferUniqueItem(stui);
				ui.setStockDeliveryWorkOrder(wo);
			}
			//Get stockroom location to put the item in
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoomID", 1, Long.valueOf(targetStockroom), 9);
			sc.addCondition("productID", 1, Long.valueOf(ui.getProduct().getID()), 9);
			sc.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
			sc.addCondition("productVolumeUnits", 1, Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
			sc.addCondition("sizeDefinitionID", 1, Long.valueOf(ui.getSizeDefinition().getID()), 9);
			if (ui.getRelatedCustomer() != null) {
				sc.addCondition("customerRelatedID", 1, Long.valueOf(ui.getRelatedCustomer().getID()), 9);
			}
			sc.addCondition("customerOwned", 1, Boolean.valueOf(ui.isCustomerOwned()), 9);
			//Grade
			String gradeAllowed = ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() ? "N" : "U";
			sc.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
			//Block
			sc.addCondition("noBlock", 2, Long.valueOf(11L), 9);
			//Service
			sc.addCondition("noService", 2, Long.valueOf(8L), 9);
			ArrayList<StockRoomLocation> availableLocations = pdStockRoomLocation.getAvailableLocations(
					sc, true, null);
			//First check if a location is available
			if (availableLocations == null || availableLocations.isEmpty()) {
				//check if overflow location is allowed
				if (!overflow)
					throw new ServerArchipelException(getResourceBundle().getString("msgNoStandardLocDetermined"), null);
				//get regular or overflow location
				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("stockRoomID", 1, Long.valueOf(targetStockroom), 9);
				sc2.addCondition("productID", 1, Long.valueOf(ui.getProduct().getID()), 9);
				sc2.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
				sc2.addCondition("productVolumeUnits", 1, Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
				sc2.addCondition("sizeDefinitionID", 1, Long.valueOf(ui.getSizeDefinition().getID()), 9);
				if (ui.getRelatedCustomer() != null) {
					sc2.addCondition("customerRelatedID", 1, Long.valueOf(ui.getRelatedCustomer().getID()), 9);
				}
				sc2.addCondition("customerOwned", 1, Boolean.valueOf(ui.isCustomerOwned()), 9);
				//Grade
				sc2.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
				//Block
				sc2.addCondition("noBlock", 2, Long.valueOf(11L), 9);
				//Service
				sc2.addCondition("noService", 2, Long.valueOf(8L), 9);
				//Overflow
				sc2.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);
				availableLocations = pdStockRoomLocation.getAvailableLocations(
						sc2, true, null);
				if (availableLocations == null || availableLocations.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgNoLocDetermined"), null);
				// The first location returned is used, and the target stockroom is attached to it
				// before it goes on ui.
				StockRoomLocation location = availableLocations.get(0);
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			} else {
				StockRoomLocation location = availableLocations.get(0);
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement only. The connection is owned by Transaction.
			DbUtils.close(rs,stmt);
		}
	}


	/**
	 * Gets the amount of garments in circulation for a customer valid for a certain
	 * timestamp.
	 *
	 * @param basedOnMaxInventory count the Items based on the maximum they can have
	 * @return the garmentsInCirculation
	 * @throws ServerArchipelException
	 */
	@Override
	public long countCOGGarmentsInCirc(long customer_id,
			Date invoiceDate, boolean basedOnMaxInventory) throws ServerArchipelException {
		// Counts customer-owned items in circulation whose wearer inventory is active on
		// invoiceDate and not inside a temporary rent stop.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();
		long retValue = 0;
		try {
		String sqlStatement = "select count(*)" +
				(basedOnMaxInventory ?
						", (select winv.maxinventory\r\n" +
				"\t\tfrom wearerinventory winv\r\n" +
				" where wi.wearerinventory_id = winv.wearerinventory_id) "
:		"") +
				"  from uniqueitem, uniqueitemnonpool, wearerinventory wi, weareremployment we, wearer w " +
				"where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id   and uniqueitem.status_id = ?   and uniqueitemnonpool.wearerinventory_id= wi.wearerinventory_id   and we.wearer_id = w.wearer_id   and wi.weareremployment_id = we.weareremployment_id   and uniqueitem.customerowned = 'Y'   and w.customer_id = ?   and wi.dateactive <= ?   and wi.dateinactive >= ?   and wi.circinventory != 0   and (wi.temporaryrentstopstartdate > ? or       wi.temporaryrentstopenddate < ? or       nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy'))" +
				(basedOnMaxInventory ? " and wi.maxinventory != 0 group by wi.wearerinventory_id" : "");
				
	
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, statusIDInCirc);
		stmt.setLong(index++, customer_id);
		// invoiceDate fills all four date placeholders in order: active from, inactive until, rent
		// stop start, rent stop end.
		stmt.setDate(index++, invoiceDate);
		stmt.setDate(index++, invoiceDate);
		stmt.setDate(index++, invoiceDate);
		stmt.setDate(index++, invoiceDate);
		rs = stmt.executeQuery();
		// Per inventory, the items counted are capped at its max inventory: 5 items with a maximum
		// of 3 count as 3. The totals are added across inventories.
		if (basedOnMaxInventory) {
			long noOfUI = 0;
			long maxinv = 0;
			while (rs.next()) {
				noOfUI = rs.getLong(1);
				maxinv = rs.getLong(2);
				retValue =  retValue +
						Math.min(noOfUI, maxinv);
			}
		
			
			return retValue;
		} else {
			if (!rs.next())
				return 0;
			return rs.getLong(1);
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// Reached only when the handler above returns without throwing.
		return 0;
	}


	/**
	 * Works out how many items to flag now for one customer and product, within the limits set by
	 * minim and percentage. The size filter follows sizes as in the count methods: null uses
	 * sizeId, empty uses no size filter, otherwise the listed sizes are left out.
	 */
	@Override
	public ArrayList countNoOfItemsToBeFlagged(long customerId,
			long productId, long sizeId, long flagId,
			int calcWeeks,
			int flagDelay, int minim, int percentage, ArrayList<Long> sizes)
			throws ServerArchipelException {
		int maxFlag = 0;
		ArrayList ret = new ArrayList();
		//Count items in circulation
		int inCirc = countItemsInCirc(customerId, productId, sizeId, sizes);
		//Count items beyond shelf life as of system date and flag delay
		int beyondLifetime = countItemsBeyondLifetime(customerId, productId, sizeId, flagDelay, sizes);
		//count items already flagged
		int flagged = countItemsFlagged(customerId,  productId,  sizeId,  flagId, flagDelay, sizes);
		//Count how many of the beyond lifetime should be flagged with the flag as of system date
		int toBeFlagged = countItemsToBeFlagged(customerId, productId, sizeId, flagId, flagDelay, sizes);
		int nowFlagged = 0;
		// maxFlag is the percentage of beyond-lifetime items, rounded up: 7 items at 50 percent
		// gives 3.5, so up to 4 items may carry the flag.
		maxFlag = (int) ABSNumberUtils.roundUp((beyondLifetime * percentage) / 100.0);
		//1. TO BE FLAGGED <= MIN, TO BE FLAGGED = TO BE FLAGGED AS OF  FLAG DELAY
		if (toBeFlagged <= minim) {
			nowFlagged = toBeFlagged;
		//2. NO ITEMS MAY BE FLAGGED WHEN ALREADY FLAGGED => MAX
		} else if (flagged >= maxFlag) {
			nowFlagged = 0;
		//3. TO BE FLAGGED <= MAX 
		} else if (flagged + toBeFlagged <= maxFlag) {
			nowFlagged = toBeFlagged;
		//4. MAX - FLAGGED = TO BE FLAGED
		} else {
			// Flags only the room left under the cap: maxFlag 4 with 1 already flagged gives 3,
			// even when more are due.
			nowFlagged = maxFlag - flagged;
		}
		// Callers read the result by position: now flagged, beyond lifetime, in circulation,
		// already flagged, to be flagged. Keep this order.
		ret.add(Integer.valueOf(nowFlagged));
		ret.add(Integer.valueOf(beyondLifetime));
		ret.add(Integer.valueOf(inCirc));
		ret.add(Integer.valueOf(flagged));
		ret.add(Integer.valueOf(toBeFlagged));
		return ret;
	}


	public int countItemsInCirc(long customer_id,
			long product_id, long size_id, ArrayList<Long> sizes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int retValue = 0;
		try {
		String sqlStatement = "SELECT COUNT(*) FROM (SELECT " +
							"NP.UNIQUEITEM_ID " +
							"FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE " +
							"WHERE " +
							"NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID AND " +
							"WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID AND " +
							"UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
							"WR.WEARER_ID = WE.WEARER_ID AND " +
							"WR.CUSTOMER_ID = ? AND " +
							"UI.PRODUCT_ID = ? ";
		// A null list filters on the single size_id. A non-empty list leaves those sizes out. An
		// empty list applies no size filter, so all sizes of the product are counted.
		if (sizes == null)
			sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
		else if (!sizes.isEmpty()) {
			sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
			StringBuilder result =    new StringBuilder("");
			for (int i = 0; i < sizes.size(); i++)
				
				ABSStringUtils.concatenateStringsToStringBuilder(result, 
						i == 0 ? "" : ", ",
						"?");
			sqlStatement += result.toString() + ")";
		}
		// Closes the derived table opened by "FROM (SELECT".
		sqlStatement +=")";
			
		stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		stmt.setLong(index++, customer_id);
		stmt.setLong(index++, product_id);
		// Binds the size parameters in the same order the SQL above added their placeholders.
		if (sizes == null)
			stmt.setLong(index++, size_id);
		else if (!sizes.isEmpty()) {
			for (int i = 0; i < sizes.size(); i++)
				stmt.setLong(index++, sizes.get(i).longValue());
		}
		rs = stmt.executeQuery();
		if (!rs.next()) {
			retValue = 0;
		} else {
			retValue = rs.getInt(1);
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return retValue;
	}

	public int countItemsBeyondLifetime(
			long customer_id, long product_id,
			long size_id, int flagDelay, ArrayList<Long> sizes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int retValue = 0;
		try {
		String sqlStatement = "SELECT COUNT(*) FROM (SELECT " +
								"NP.UNIQUEITEM_ID " +
								"FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI " +
								"WHERE " +
								"NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID AND " +
								"WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID AND " +
								"UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
								"WR.WEARER_ID = WE.WEARER_ID AND " +
								"UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
								"WR.CUSTOMER_ID = ? AND " +
								"UI.PRODUCT_ID = ? AND " +
								"GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 ";
		if (sizes == null)
			sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
		else if (!sizes.isEmpty()) {
			sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
			StringBuilder result = new StringBuilder("");
			for (int i = 0; i < sizes.size(); i++)
				
				ABSStringUtils.concatenateStringsToStringBuilder(result, 
						i == 0 ? "" : ", ",
						"?");
			sqlStatement += result.toString() + ")";
		}
		sqlStatement +=")";
			
		stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		stmt.setLong(index++, customer_id);
		stmt.setLong(index++, product_id);
		stmt.setInt(index++, flagDelay);
		if (sizes == null)
			stmt.setLong(index++, size_id);
		else if (!sizes.isEmpty()) {
			for (int i = 0; i < sizes.size(); i++)
				stmt.setLong(index++, sizes.get(i).longValue());
		}
		rs = stmt.executeQuery();
		if (!rs.next()) {
			retValue = 0;
		} else {
			retValue = rs.getInt(1);
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return retValue;
	}

	public int countItemsFlagged(long customer_id,
			long product_id, long size_id, long flag_id, int flagDelay,
			ArrayList<Long> sizes)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int retValue = 0;
		try {
		String sqlStatement = "SELECT COUNT(*) " +
							  "FROM (" +
							  "SELECT " +
							  "NP.UNIQUEITEM_ID " +
							  "FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMFLAG UIF " +
							  "WHERE " +
							  "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID AND " +
							  "WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID AND " +
							  "WR.WEARER_ID = WE.WEARER_ID AND " +
							  "WR.CUSTOMER_ID = ? AND " +
							  "UI.PRODUCT_ID = ? AND " +
							  "UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
							  "GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 AND " +
							  "UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
							  "UIF.UNIQUEITEM_ID = NP.UNIQUEITEM_ID AND " +
							  "UIF.FLAG_ID = ?\t" +
							  "AND UIF.STARTDATE <= SYSDATE ";
							if (sizes == null)
								sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
							else if (!sizes.isEmpty()) {
								sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
								StringBuilder result = new StringBuilder("");
								for (int i = 0; i < sizes.size(); i++)
									
									ABSStringUtils.concatenateStringsToStringBuilder(result, 
											i == 0 ? "" : ", ",
											"?");
								sqlStatement += result.toString() + ")";
							}
							sqlStatement +=")";
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, customer_id);
		stmt.setLong(index++, product_id);
		// Bind order follows the placeholders: customer, product, delay weeks, flag, then sizes.
		stmt.setInt(index++, flagDelay);
		stmt.setLong(index++, flag_id);
		if (sizes == null)
			stmt.setLong(index++, size_id);
		else if (!sizes.isEmpty()) {
			for (int i = 0; i < sizes.size(); i++)
				stmt.setLong(index++, sizes.get(i).longValue());
		}
		rs = stmt.executeQuery();
		if (!rs.next()) {
			retValue = 0;
		} else {
			retValue = rs.getInt(1);
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return retValue;
	}
}
