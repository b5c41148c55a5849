package obvatia.dal.garment;

import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * SQL query methods for wearer employments: lookups by wearer, function and locker, loss-charge
 * checks and inventory fill-up data.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * Builds the query text only; the caller binds the values. Eight fixed placeholders come
	 * first: customer, lowest and highest dispenser code, interface, the two sequence numbers,
	 * then the active and inactive dates. The branches below add 3, 4, 1 or 2 more in the order
	 * they appear, so the caller's bind order must follow the same branch.
	 */
	private String getSqlStatementForGarmentsInCirculationForABSStandardInitExport(Date fromIssueDate, boolean includeAssigned,
			int selectedSeqNo) {
		String sqlStatement = "select E.WEARERNUMBER,\n" + "       F.CODE,\n" + "       A.PRIMARYID,\n"
				+ "       C.LASTISSUEDATE,\n" + "       G.CODE,\n" + "       V.DISPENSERNUMBER,\n" + "       A.WASHESTOTAL,\n"
				+ "       S.SECONDARYID,\n" + "       E.DUMMYFORPOOL,\n" + "       T.INTERFACE,\n" + "       E.SEARCHNAME,\n"
				+ "       WI.PERSONALIZEDGARMENT,\n" + "       V.CODE,\n" + "       F.LEGACYPRODUCTCODE,\n"
				+ "       G.LEGACYSIZECODE,\n" + "       E.CUSTOMEREMPLOYEENUMBER,\n" + "       A.CUSTOMEROWNED,\n"
				+ "       A.POOLITEM,\n" + "       V.USESECONDARYID\n"
				+ "  from UNIQUEITEM A\n"
				+ "  left outer join SECONDARYUNIQUEITEM S\n"
				+ "    on S.UNIQUEITEM_ID = A.UNIQUEITEM_ID, UNIQUEITEMNONPOOL B,\n"
				+ " UNIQUEITEMFIXEDINFO C, WEAREREMPLOYMENT D, WEARER E, PRODUCT F,\n"
				+ " SIZEDEFINITION G, STATUS H, GARMENTDISPENSER V,\n"
				+ " CUSTOMERGARMENTDISPENSER T, WEARERINVENTORY WI\n"
				+ " where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n"
				+ "   and B.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n"
				+ "   and B.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID\n"
				+ "   and D.GARMENTDISPENSER_ID = V.GARMENTDISPENSER_ID\n"
				+ "   and D.WEARER_ID = E.WEARER_ID\n"
				+ "   and A.PRODUCT_ID = F.PRODUCT_ID\n"
				+ "   and A.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID\n"
				+ "   and A.STATUS_ID = H.STATUS_ID\n"
				+ "   and WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID\n"
				+ "   and E.CUSTOMER_ID = ?\n"
				+ "   and T.CUSTOMER_ID = E.CUSTOMER_ID\n"
				+ "   and V.CODE >= ?\n"
				+ "   and V.CODE <= ?\n"
				+ "   and T.INTERFACE = ? and T.sequencenumber = ? and V.sequencenumber = ?\n"
				+ "   and E.DATEACTIVE <= ?\n"
				+ "   and E.DATEINACTIVE >= ?\n";

		if (fromIssueDate != null) {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ? and C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?\n";
			} else {
				// With assigned items included, a null LASTISSUEDATE still matches. Those items
				// may never have been issued, so the date range cannot apply to them.
				sqlStatement += " and (H.CODE = ? or H.CODE = ?) and ((C.LASTISSUEDATE is null) or (C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?))\n";
			}
		} else {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ?\n";
			} else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?)\n";
			}
		}
		// The trailing space before "order by" is not needed, because every appended fragment ends
		// with a newline.
		sqlStatement += "order by F.CODE, G.CODE, A.PRIMARYID ";
		return sqlStatement;
	}

	@Override
	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerEmpIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		if (wearerEmpIDs == null) {
			return 0;
		}
		if (wearerEmpIDs.isEmpty()) {
			return 0;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select d.onlyrentorsalesitems\n"
					+ "from weareremployment we, distributionpoint dp, department d\n"
					+ "where we.distributionpoint_id = dp.distributionpoint_id\n" + "and dp.department_id = d.department_id\n"
					+ "and we.weareremployment_id in  (" + getParams(wearerEmpIDs.size()) + ")\n" + "order by d.departmentnumber ";

			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < wearerEmpIDs.size(); i++) {
				// Elements must be Long, or the cast throws and the method returns 0 through the
				// catch block.
				stmt.setLong(i + 1, (Long) wearerEmpIDs.get(i));
			}
			rs = stmt.executeQuery();

			// -1 when the departments of the given employments disagree
			boolean firstTime = true;
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			while (rs.next()) {
				onlyRentSalesItems = rs.getInt(1);
				// The first row sets the reference value, and every later row must equal it.
				if (firstTime) {
					prevOnlyRentSalesItems = onlyRentSalesItems;
				}

				if (prevOnlyRentSalesItems != onlyRentSalesItems) {
					return -1;
				}
				firstTime = false;
			}
			return onlyRentSalesItems;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);

		}
	}

	@Override
	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wEmp = null;
		try {

			// Grouping by wearer number and name gives one row per wearer, carrying the lowest
			// employment id. The method returns null when the wearer has no employment.
			String sqlStatement = " select min(we.weareremployment_id), w.wearernumber, w.fullname\n"
					+ "  from weareremployment we, wearer w\n" + " where we.wearer_id = w.wearer_id\n"
					+ "   and we.wearer_id = ? \n" + " group by w.wearernumber, w.fullname";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;

				wEmp = new WearerEmployment(rs.getLong(idx++));
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wEmp;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return wEmp;
	}

	@Override
	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when the wearer has no employment with sequence number 1.
		long wEmp = -1;
		try {

			String sqlStatement = " SELECT WE.WEAREREMPLOYMENT_ID\n" + "  FROM WEAREREMPLOYMENT WE\n" + " WHERE WE.WEARER_ID = ?\n"
					+ "   AND WE.SEQUENCENUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wEmp = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wEmp;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return wEmp;
	}

	@Override
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<ItemDispenseWearerEmploymentDTO>();
		Set<Long> hsProduct = new HashSet<Long>();
		Set<Long> hsSize = new HashSet<Long>();
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);
		try {

			// Rows are ordered by employment id so that all inventory rows of one employment
			// arrive next to each other. The loop below depends on that to group them.
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, \r\n" + 
			"				W.WEARER_ID, \r\n" + 
			"       W.FULLNAME, \r\n" + 
			"       NVL((select WF.DESCRIPTION \r\n" + 
			"             from WEARERFUNCTION WF \r\n" + 
			"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" + 
			"           ''), \r\n" + 
			"       WE.DISTRIBUTIONPOINT_ID, \r\n" + 
			"       WI.WEARERINVENTORY_ID, \r\n" + 
			"       WI.PRODUCT_ID, \r\n" + 
			"       WI.SIZEDEFINITION_ID, \r\n" + 
			"       WI.MAXINVENTORY \r\n" + 
			"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" + 
			" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" + 
			"   and WE.WEARER_ID = W.WEARER_ID \r\n" + 
			"   and WI.MAXINVENTORY > 0 \r\n" + 
			"   and (W.DATEACTIVE <= sysdate and \r\n" + 
			"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" + 
			"   and (WI.DATEACTIVE <= sysdate and \r\n" + 
			"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" + 
			"		and W.DUMMYFORPOOL = ? \r\n" + 
			"		and exists (select 1\r\n" + 
			"          from PRODUCT P\r\n" + 
			"         where P.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
			"           and P.ACTIVE = ?)\r\n"
			 +
			"   and exists (select 1\r\n" + 
			"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
			"         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
			"           and PLPC.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
			
			"           and (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" +
			"               PLPC.SIZEDEFINITION_ID = ?)\r\n" +
			"           and PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n"        
			+  "           and PLPC.DATEINACTIVE > sysdate)   and "
					+ prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size())
					+ " order by WE.WEAREREMPLOYMENT_ID \r\n";

			// Placeholders are bound in text order: DUMMYFORPOOL, product ACTIVE, then the size id
			// that matches any size in the customer product list.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			stmt.setLong(idx, pdSizeDefinition.getSizeStarID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				long wearerId = rs.getLong(idx++);
				// The first column is WEAREREMPLOYMENT_ID. A new DTO starts only when it differs
				// from the previous row's id, and the -1 set on prevWearer guarantees the first
				// row starts one.
				if (wearerId != prevWearer.getId().longValue()) {
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				} else {
					// same employment as the previous row: skip its columns
					idx += 4;
				}
				long wearerInventoryID = rs.getLong(idx++);
				// An inventory is attached only when its id is not SQL NULL. It goes to the
				// current employment DTO.
				if (!rs.wasNull()) {
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();
					wi.setId(wearerInventoryID);
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					// The sets collect distinct product and size ids across all employments.
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					prevWearer.getWearerInventories().add(wi);
				}
			}
			// On success the result holds two sets: index 0 for product ids and index 1 for size
			// ids. After a handled error the list is returned empty, and the web user DTO is left
			// unchanged.
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			resultList.add(hsProduct);
			resultList.add(hsSize);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return resultList;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return resultList;
	}

	@Override
	public boolean existChargedLossUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True when at least one non-pool unique item of the employment is charged for loss on
			// an invoice line of the bound type. The invoice header must also carry the status
			// looked up in the cache.
			String sqlStatement =

					" select 1 \n" + "  from UNIQUEITEMNONPOOL   UINP, \n" + "       UNIQUEITEMFIXEDINFO UIFI, \n"
							+ "       INVOICELINE         IL, \n" + "       INVOICEHEADER       IH, \n"
							+ "       INVOICELINETYPE     ILT \n" + " where UINP.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID \n"
							+ "   and UIFI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n"
							+ "   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n"
							+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + "   and ILT.TYPE = ? \n"
							+ "   and IH.STATUS_ID = ? \n" + "   and UINP.CHARGEDFORLOSS = ? \n"
							+ "   and UINP.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding order: line type, invoice status, charged flag, employment id.
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			// Any single row is enough, so the rest of the result is not read. A handled error
			// yields false.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existChargedLossNonUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same check as for unique items, reached through the wearer inventory because
			// non-unique items are linked to the inventory, not to the employment.
			String sqlStatement =

					" select 1 \n" + "  from NONUNIQUEITEM   NUI, \n" + "       WEARERINVENTORY WI, \n"
							+ "       INVOICELINE     IL, \n" + "       INVOICEHEADER   IH, \n" + "       INVOICELINETYPE ILT \n"
							+ " where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n"
							+ "   and NUI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n"
							+ "   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n"
							+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + "   and ILT.TYPE = ? \n"
							+ "   and IH.STATUS_ID = ? \n" + "   and NUI.CHARGEDFORLOSS = ? \n"
							+ "   and WI.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement =
					"select we.weareremployment_id, wr.wearer_id "
							+ " from wearer wr, weareremployment we "
							+ "where wr.customer_id = ? "
							+ "  and wr.dateinactive > sysdate "
							+ "  and we.wearer_id = wr.wearer_id "
							+ "  and we.wearerfunction_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerFunctionID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				long wearerEmployemntId = rs.getLong(idx++);
				WearerEmployment we = new WearerEmployment(wearerEmployemntId);
				long wearerId = rs.getLong(idx++);
				Wearer wr = new Wearer(wearerId);
				we.setWearer(wr);
				al.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long customerId, String lockerCodeEnding,
			String productSortGroupCode, Date routeDate) throws ServerArchipelException {
		List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// SUBSTR with -3 compares the last three characters of the locker code, so only a
			// three-character ending can match. Grouping gives one row per wearer and locker,
			// carrying the lowest employment id.
			String sqlStatement = "select min(WE.WEAREREMPLOYMENT_ID), " + "       W.WEARERNUMBER, " + "       W.FULLNAME, "
					+ "       L.LOCKER " + "  from WEARER W " + "  join WEAREREMPLOYMENT WE "
					+ "    on WE.WEARER_ID = W.WEARER_ID " + "  join WEARERINVENTORY WI "
					+ "    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + "  join PRODUCT P "
					+ "    on WI.PRODUCT_ID = P.PRODUCT_ID " + "  join PRODUCTSORTGROUP PS "
					+ "    on PS.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID " + "  join LOCKER L "
					+ "    on L.LOCKER_ID = WE.LOCKER_ID " + " where W.CUSTOMER_ID = ? " + "   and PS.CODE = ? "
					+ "   and SUBSTR(L.LOCKER, -3) = ? " + " group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, L.LOCKER ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setString(index++, productSortGroupCode);
			stmt.setString(index++, lockerCodeEnding);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Arguments are taken as employment id, full name, locker and wearer number, which
				// differs from the select order. The column indexes must follow the constructor,
				// not the query.
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
