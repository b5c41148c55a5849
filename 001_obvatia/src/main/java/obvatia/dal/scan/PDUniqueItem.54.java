package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private void setItemType(int itemType) {
		setSessionVariable("itemType", itemType);
	}

	@Override
	public int getPoolItem(long uniqueItemID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select ui.poolitem\n" + "  from uniqueitem ui \n"
					+ " where ui.uniqueitem_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// -1 distinguishes a missing item from a real poolitem value.
				return -1;
			}
			return rs.getInt(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateWashesTotal(long ui_id, Timestamp scanTimestamp) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		try {
			// Counts this item's scans that satisfy the timestamp condition. The wash total is
			// changed only when exactly one scan matches.
			long noOfPrevScans = 0;
			String sqlString = " select count(1) from scan s where 1 = 1 ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("s.uniqueitem_link_id", 1, ui_id, 9);
			sc.addCondition("s.scantimestamp", 6, scanTimestamp, 9);
			// A non-numeric or missing result becomes 0, so no update is made.
			noOfPrevScans = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
			if (noOfPrevScans == 1) {
				// This second query filters on the item only, not on the timestamp.
				sqlString = " select nvl(s.prevstay_id, 0) from scan s  where 1 = 1 ";
				sc = new SelectionCriteria();
				sc.addCondition("s.uniqueitem_link_id", 1, ui_id, 9);
				// -999 is used when no value is returned, so the wash total is left unchanged.
				long prevstayID = ABSNumberUtils
						.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -999);
				// A prevstay_id of 0 means the scan has no previous stay, so the
				// wash is counted.
				if (prevstayID == 0) {

					con = Transaction.getConnection();
					String sqlStatement = "UPDATE uniqueitem UI SET ui.washestotal = ui.washestotal + 1 where ui.uniqueitem_id=?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ui_id);
					stmt.executeUpdate();
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<GarmentIDDTO> getAllGarmentIDsPerWearerInvetoryForRA(List<RouteControl> routeControlList,
			Date minRouteDate, int maxWearersPDA) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(routeControlList)) {
			return new ArrayList<GarmentIDDTO>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// The module check decides both the SQL text and whether a trailing length parameter is
		// bound, so both must use this one value.
		boolean hasSmartBarcodesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);
		// Flags 4 and 17 fill the two IN placeholders for REPLACEFLAGID. A missing flag 17 is
		// bound as -1, which matches no flag row.
		long replaceFlagID = getAutoFlag(4).getID();
		Flag returnFlag = getAutoFlag(17);
		long returnFlagID = returnFlag != null ? returnFlag.getID() : -1;
		int index = 1;
		ArrayList<GarmentIDDTO> idListForAllRc = new ArrayList<GarmentIDDTO>();
		for (RouteControl currentRc : routeControlList) {
			try {
				// The statement is prepared again for each route control. Only the route control
				// ID and driving date differ between iterations.
				sqlStatement = getAllGarmentIDsPerWearerInvStatement(hasSmartBarcodesModule);
				stmt = con.prepareStatement(sqlStatement);
				// Binds the six date placeholders in the wearer and wearer inventory filters, in
				// the order they appear in the SQL. The loop leaves index at 7, so the later binds
				// follow on from there.
				for (index = 1; index <= 6; index++) {
					stmt.setDate(index, minRouteDate);
				}
				// This order must match the placeholders after the date filters: route control
				// stop, maximum wearers per customer, the two flag IDs, the flag start date, and
				// the two excluded status codes.
				stmt.setLong(index++, currentRc.getID());
				stmt.setInt(index++, maxWearersPDA);
				stmt.setLong(index++, replaceFlagID);
				stmt.setLong(index++, returnFlagID);
				stmt.setDate(index++, currentRc.getDrivingDate());
				stmt.setString(index++, "70");
				stmt.setString(index++, "80");
				if (hasSmartBarcodesModule) {
					// This is bound only when the SQL was built with the smart barcodes length
					// filter, so the parameter count matches the statement text.
					stmt.setInt(index++, 10);
				}
				rs = stmt.executeQuery();
				idListForAllRc.addAll(getIDCodesPerWearerInventoryForRA(rs));
			} catch (Exception e) {
				// A failure on one route control is handled and skipped. Rows already collected
				// for other route controls are still returned.
				ExceptionHandlerServer.handle(e);
				// continue processing other route controls
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return idListForAllRc;
	}

	/**
	 * Folds rows into one GarmentIDDTO per wearer inventory. This only works if rows for the same
	 * wearer inventory are consecutive, which the ORDER BY on customer and wearer inventory
	 * guarantees.
	 */
	private ArrayList<GarmentIDDTO> getIDCodesPerWearerInventoryForRA(ResultSet rs) throws SQLException {
		// -1 marks that no group has been started yet.
		long prevWearerInvID = -1;
		long currentWearerInvID = -1;
		GarmentIDDTO gIDDTOPerWearerInv = null;
		StringBuilder dtoIDCode = new StringBuilder("");
		ArrayList<GarmentIDDTO> idListForAllRc = new ArrayList<GarmentIDDTO>();
		while (rs.next()) {
			currentWearerInvID = rs.getLong(2);
			if (currentWearerInvID != prevWearerInvID) {
				// Closing the previous group drops its trailing comma before storing the code.
				if (prevWearerInvID != -1) {
					dtoIDCode.setLength(dtoIDCode.length() - 1);
					gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
					idListForAllRc.add(gIDDTOPerWearerInv);
				}
				gIDDTOPerWearerInv = new GarmentIDDTO();
				gIDDTOPerWearerInv.setCustomerID(rs.getLong(1));
				gIDDTOPerWearerInv.setWearerInventoryID(currentWearerInvID);
				dtoIDCode = new StringBuilder("");
			}

			// Each item becomes primary ID, then "-" and the secondary ID if there is one, then
			// "Y" if a replace or return flag was found, then ",". For example, items A (secondary
			// B, flagged) and C give "A-BY,C".
			String primaryID = rs.getString(3);
			dtoIDCode.append(primaryID);
			String secondIDCode = rs.getString(4);
			// wasNull refers to the column just read, so this check must come directly after
			// getString(4).
			if (!rs.wasNull() && !"".equals(secondIDCode)) {
				dtoIDCode.append("-").append(secondIDCode);
			}
			long replacementOrProductContractEndForCustFlagID = rs.getLong(5);
			if (!rs.wasNull() && replacementOrProductContractEndForCustFlagID > 0) {
				dtoIDCode.append("Y");
			}
			dtoIDCode.append(",");
			prevWearerInvID = currentWearerInvID;
		}

		// Closes the last group. With no rows at all, the method returns an empty list.
		if (dtoIDCode.length() > 0 && gIDDTOPerWearerInv != null) {
			dtoIDCode.setLength(dtoIDCode.length() - 1);
			gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
		}
		if (gIDDTOPerWearerInv != null) {
			idListForAllRc.add(gIDDTOPerWearerInv);
		}
		return idListForAllRc;
	}

	/**
	 * The placeholder order in this text must match the binding order in
	 * getAllGarmentIDsPerWearerInvetoryForRA. That order is six dates, route control, maximum
	 * wearers, two flags, start date, two status codes, and an optional length.
	 */
	private String getAllGarmentIDsPerWearerInvStatement(boolean hasSmartBarcodes) {
		String sqlStatement = "select X.CUSTOMER_ID,\r\n" + "       X.WEARERINVENTORY_ID,\r\n"
				+ "       Y.ID,\r\n"
				+ "       Y.SECONDARYID Y,\r\n"
				+ "       Y.REPLACEFLAGID\r\n"
				+ "  from (select W.CUSTOMER_ID, UN.WEARERINVENTORY_ID, UN.UNIQUEITEM_ID\r\n"
				+ "          from UNIQUEITEMNONPOOL UN\r\n"
				+ "          join WEAREREMPLOYMENT WE\r\n"
				+ "            on WE.WEAREREMPLOYMENT_ID = UN.WEAREREMPLOYMENT_ID\r\n"
				+ "           and WE.SEQUENCENUMBER = 1\r\n"
				+ "          join WEARER W\r\n"
				+ "            on W.WEARER_ID = WE.WEARER_ID\r\n"
				+ "           and ((W.DATEINACTIVE > ?) or\r\n"
				+ "               (W.DATEINACTIVE <= ? and\r\n"
				+ "               W.DATEINACTIVE >= (? - 90)))\r\n"
				+ "           and (select sum(WI.CIRCINVENTORY)\r\n"
				+ "                  from WEARERINVENTORY WI\r\n"
				+ "                 where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n"
				+ "                   and (WI.DATEINACTIVE > ? or\r\n"
				+ "                       (WI.DATEINACTIVE <= ? and\r\n"
				+ "                       WI.DATEINACTIVE >= (? - 90)))) > 0"
				+ "         where exists (select S.CUSTOMER_LINK_ID\r\n"
				+ "                  from STOP S\r\n"
				+ "                 where S.ROUTECONTROL_ID = ?\r\n"
				+ "                   and S.CUSTOMER_LINK_ID = W.CUSTOMER_ID)\t\t\t\t\t\t"
				+ "and (select count(1)\r\n"
				+ "                  from WEARER WEARER2\r\n"
				+ "                 where WEARER2.CUSTOMER_ID = W.CUSTOMER_ID) <= ?) X\r\n"
				+ "  join (select U.UNIQUEITEM_ID,\r\n"
				+ "               U.PRIMARYID ID,\r\n"
				+ "               SU.SECONDARYID SECONDARYID,\r\n"
				+ "               (select UIF.FLAG_ID\r\n"
				+ "                  from UNIQUEITEMFLAG UIF\r\n"
				+ "                 where UIF.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n"
				+ "                   and UIF.FLAG_ID in (?, ?)\r\n"
				+ "                   and UIF.STARTDATE <= ?\r\n"
				+ "\t\t\t\t\t\t\t\t\t\tand ROWNUM = 1) REPLACEFLAGID\r\n"
				+ "          from UNIQUEITEM U\r\n"
				+ "          left outer join SECONDARYUNIQUEITEM SU\r\n"
				+ "            on U.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n"
				+ "          left outer join STATUS ST \t\t\t\t\t\t on ST.STATUS_ID = U.STATUS_ID\r\n"
				+ "         where ST.CODE not in (?, ?)";

		// Appended inside the Y subselect, before its closing parenthesis.
		sqlStatement += hasSmartBarcodes ? " and LENGTH(U.PRIMARYID) <> ?" : "";

		sqlStatement += ") Y\r\n" + "    on Y.UNIQUEITEM_ID = X.UNIQUEITEM_ID\r\n"
				+ " order by X.CUSTOMER_ID, X.WEARERINVENTORY_ID\r\n";
		return sqlStatement;
	}

	/**
	 * Returns the total number of Unique Items which has the supplied primary
	 * ID.
	 */
	@Override
	public int getNumberOfUniqueItemsWithPrimaryID(String primaryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select count(1) from uniqueitem ui where ui.primaryid = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, primaryID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the pool and non-pool unique items delivered with the packing
	 * note given in the selection criteria.
	 */
	@Override
	public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOUniqueItemForUndoOutScan> al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		long packingNoteId = -1;
		// The packing note ID and customer flag are removed from the criteria after they are read.
		// They are bound by hand below and are not part of the generic conditions, which changes
		// the caller's criteria object.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
		if (co != null) {
			packingNoteId = (Long) co.value;
			sc.removeCondition(co);
		}

		boolean isCustomerPackingNote = false;
		co = sc.getConditionForField("customerPackingNote");
		if (co != null) {
			isCustomerPackingNote = (Boolean) co.value;
			sc.removeCondition(co);
		}

		try {
			String sqlStatement = "select ui.uniqueitem_id,"
					+ "        ui.primaryid,"
					+ "        ui.product_id,"
					+ "        p.code, "
					// Product
					+ getCFsDescriptionSubSelect("p.product_id", "product", "?")
					+ ","
					+ "        ui.sizedefinition_id,"
					+ "        s.code, "
					// Size
					+ getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", "?")
					+ ","
					+ "        ui.finishingmethod_id,"
					+ "        fm.code, "
					// Finishing Method
					+ getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", "?")
					+ ","
					+ "        (select min(pnl.packingnoteline_id) "
					+ "\t\t\t\t\t from packingnoteline pnl "
					+ "         where pnl.packingnote_id = pn.packingnote_id "
					+ "           and pnl.product_id = ui.product_id "
					+ "           and pnl.sizedefinition_id = ui.sizedefinition_id "
					+ "           and pnl.finishingmethod_id = ui.finishingmethod_id) childPNL, ";
			// Only for a customer packing note: fetches the matching line of
			// its parent note
			if (isCustomerPackingNote) {
				sqlStatement += "       (select min(pnl.packingnoteline_id) "
						+ "\t\t\t\t\t from packingnoteline pnl "
						+ "         where pnl.packingnote_id = ? "
						+ "           and pnl.product_id = ui.product_id "
						+ "           and pnl.sizedefinition_id = ui.sizedefinition_id "
						+ "           and pnl.finishingmethod_id = ui.finishingmethod_id) parentPNL, ";
			}
			sqlStatement += "       pn.notenumber "
					+ "  from uniqueitem ui "
					+ "  left outer join finishingmethod fm "
					+ "    on fm.finishingmethod_id = ui.finishingmethod_id, " + " \t\t\tproduct p, "
					+ "\t\t\t\tsizedefinition s, " + "\t\t\t\tpackingnote pn "
					+ " where p.product_id = ui.product_id "
					+ "   and s.sizedefinition_id = ui.sizedefinition_id "
					+ "   and (ui.poolitem = ? or ui.poolitem = ?) "
					+ "   and (p.packtype = ? or p.packtype = ?) "
					+ "   and exists "
					+ "       (select 1 "
					+ "          from packingnoteline pnl "
					+ "         where pnl.packingnote_id = pn.packingnote_id "
					+ "           and pnl.product_id = p.product_id "
					+ "          and pnl.sizedefinition_id= s.sizedefinition_id)  "
					+ " and ((exists "
					+ "        (select 1 "
					+ "            from deliveryscan ds "
					+ "           where ds.uniqueitem_link_id = ui.uniqueitem_id "
					+ "             and ds.packingnote_id = pn.packingnote_id)) "
					+ "\t\t\t\t\tor exists "
					+ "        (select 1 "
					+ "           from scan s "
					+ "          where s.uniqueitem_link_id = ui.uniqueitem_id "
					+ "            and s.transactiontype_id = ? "
					+ "            and s.deliverynotenumber = pn.notenumber "
					+ "            and ui.distributionpoint_id = pn.distributionpoint_id "
					+ "            and s.distributionpoint_link_id = pn.distributionpoint_id)) "
					+ "\t\tand (p.orpackcontentsallowed = 0 or " + "      not exists "
					+ "        (select 1 " + "            from deliveryscan dsa "
					+ "            join uniqueitem uia "
					+ "              on dsa.uniqueitem_link_id = uia.uniqueitem_id "
					+ "            join uniqueorpackcontents uop "
					+ "              on uop.uniqueitem_id = uia.uniqueitem_id "
					+ "            join uniqueorpackuniquecontents c "
					+ "              on c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id "
					+ "           where dsa.packingnote_id = pn.packingnote_id "
					+ "             and c.uniqueitem_id = ui.uniqueitem_id "
					+ "             and uia.poolitem = ?) " + "        )";

			if (isCustomerPackingNote) {
				// For a customer packing note, items are gathered from every child note of the
				// given bulk note rather than from the single note.
				sqlStatement += "and pn.packingnote_id in (select childpn.packingnote_id from packingnote childpn where childpn.bulkpackingnote_id = ?)";
			} else {
				sqlStatement += "and pn.packingnote_id = ?";
			}

			stmt = con.prepareStatement(sqlStatement);
			// Bind order: three language IDs, an optional parent packing note, poolitem 1 and 2,
			// packtype 0 and 3, scan transaction type 2, nested poolitem 3, and then the packing
			// note ID.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			if (isCustomerPackingNote) {
				stmt.setLong(idx++, packingNoteId);
			}
			stmt.setLong(idx++, 1L);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 0L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, packingNoteId);
			rs = stmt.executeQuery();
			DTOUniqueItemForUndoOutScan dto = null;
			al = new ArrayList<DTOUniqueItemForUndoOutScan>();
			while (rs.next()) {
				idx = 1;
				dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
				dto.setUiPrimaryID(rs.getString(idx++));
				dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// Reads the finishing method code and description only when its ID is not
					// null.
					dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
				} else {
					// Skip unnecessary columns
					idx += 2;
				}

				long childPNLId = rs.getLong(idx++);
				// The packing note line is paired with the requested note ID, even when the row
				// comes from a child note.
				DTONumber packingNoteLine = new DTONumber(childPNLId, packingNoteId);
				dto.setPackingNoteLine(packingNoteLine);
				if (isCustomerPackingNote) {
					dto.setParentPackingNoteLineId(rs.getLong(idx++));
					// notenumber is read only in the customer case. Otherwise the parent line is
					// the child line itself and the linked note number is 0.
					dto.setLinkedPackingNoteNumber(rs.getLong(idx++));
				} else {
					dto.setParentPackingNoteLineId(childPNLId);
					dto.setLinkedPackingNoteNumber(0);
				}
				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query fails before the list is created.
		return al;
	}

	/**
	 * Return the total number of unique items which has been delivered in the
	 * given packingnote for undo out scan.
	 * 
	 * @return the total number of unique items of the specified packingnote.
	 */
	@Override
	public int getCountUniqueItemPoolOrNonPool(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Counts the items delivered through delivery scans and those out
		// scanned on the packing note's distribution point.
		int numberOfUniqueItemPoolOrNonPool = 0;
		try {
			// The two counts are combined with UNION ALL, so the result has one row per branch. An
			// item found both by a delivery scan and by an out scan is counted twice.
			String sqlStatement = "select count(UI.UNIQUEITEM_ID)\n" + "  from UNIQUEITEM UI, PRODUCT P, DELIVERYSCAN DS\n"
					+ " where P.PRODUCT_ID = UI.PRODUCT_ID\n" + "   and (UI.POOLITEM = ? or UI.POOLITEM = ?)\n"
					+ "   and (P.PACKTYPE = ? or P.PACKTYPE = ?)\n"
					+ "   and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
					+ "   and DS.PACKINGNOTE_ID = ?\n"
					+ "   and (p.orpackcontentsallowed = 0 or \n"
					+ "       not exists\n "
					+ "\t\t\t(select 1\n"
					+ "          from DELIVERYSCAN DSA\n"
					+ "          join UNIQUEITEM UIA\n"
					+ "            on DSA.UNIQUEITEM_LINK_ID = UIA.UNIQUEITEM_ID\n"
					+ "          join UNIQUEORPACKCONTENTS UOP\n"
					+ "            on UOP.UNIQUEITEM_ID = UIA.UNIQUEITEM_ID\n"
					+ "          join UNIQUEORPACKUNIQUECONTENTS C\n"
					+ "            on C.UNIQUEORPACKCONTENTS_ID = UOP.UNIQUEORPACKCONTENTS_ID\n"
					+ "         where DSA.PACKINGNOTE_ID = DS.PACKINGNOTE_ID\n"
					+ "           and C.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
					+ "           and UIA.POOLITEM = ?) \n" + "        ) \n" + "union all\n"
					+ "select /*+index(S XIE25SCAN)*/ count(UI.UNIQUEITEM_ID)\n"
					+ "  from UNIQUEITEM UI, PRODUCT P, SCAN S, PACKINGNOTE PN\n"
					+ " where P.PRODUCT_ID = UI.PRODUCT_ID\n" + "   and (UI.POOLITEM = ? or UI.POOLITEM = ?)\n"
					+ "   and (P.PACKTYPE = ? or P.PACKTYPE = ?)\n"
					+ "   and S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
					+ "   and S.TRANSACTIONTYPE_ID = ?\n"
					+ "   and S.DELIVERYNOTENUMBER = PN.NOTENUMBER\n"
					+ "   and S.DISTRIBUTIONPOINT_LINK_ID = PN.DISTRIBUTIONPOINT_ID\n"
					+ "   and UI.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n"
					+ "   and PN.PACKINGNOTE_ID = ? " + "  and (p.orpackcontentsallowed = 0  or \n"
					+ "       not exists\n" + " \t\t\t(select 1\n"
					+ "          from DELIVERYSCAN DSA\n" + "          join UNIQUEITEM UIA\n"
					+ "            on DSA.UNIQUEITEM_LINK_ID = UIA.UNIQUEITEM_ID\n"
					+ "          join UNIQUEORPACKCONTENTS UOP\n"
					+ "            on UOP.UNIQUEITEM_ID = UIA.UNIQUEITEM_ID\n"
					+ "          join UNIQUEORPACKUNIQUECONTENTS C\n"
					+ "            on C.UNIQUEORPACKCONTENTS_ID = UOP.UNIQUEORPACKCONTENTS_ID\n"
					+ "         where DSA.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
					+ "           and C.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
					+ "           and UIA.POOLITEM = ?) \n       ) \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// First branch: poolitem 1 and 2, packtype 0 and 3, the packing note, and nested
			// poolitem 3.
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, 3L);
			// For the Scan statement
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, 3L);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// one row per branch of the union; sum them
				numberOfUniqueItemPoolOrNonPool += rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns 0 when the query fails.
		return numberOfUniqueItemPoolOrNonPool;
	}

}
