package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

	@Override
	public void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;

		try {
			// Bind order: status, message, user, timestamp, route control, current status, then
			// route control again for the subquery. Adding a placeholder shifts every later index.
			sqlStatement = "update ROUTETRANSACTION OUTRT\r\n"
				+ "   set OUTRT.PROCESSEDSTATUS     = ?,\r\n"
				+ "       OUTRT.PROCESSERRORMESSAGE = ?, \r\n"
				+ " \t\t\t OUTRT.SYSTEMUSER_ID       = ?, "
				+ " \t\t\t OUTRT.TIMESTAMP           = ? "
				+ " where OUTRT.ROUTECONTROL_ID = ?\r\n"
				+ "  and OUTRT.PROCESSEDSTATUS = ? \r\n"
				+ "   and exists\r\n"
				+ " (select MINTRX.FIRSTTRXID,\r\n"
				+ "               MINTRX.ROUTECONTROL_ID,\r\n"
				+ "               MINTRX.DEVICETRANSACTION_ID,\r\n"
				+ "               MINTRX.PDACREATIONTIMESTAMP\r\n"
				+ "          from (select min(INNRT.ROUTETRANSACTION_ID)                 OVER(partition by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP                      order by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP) as FIRSTTRXID,\r\n"
				+ "                       INNRT.ROUTECONTROL_ID,\r\n"
				+ "                       INNRT.DEVICETRANSACTION_ID,\r\n"
				+ "                       INNRT.PDACREATIONTIMESTAMP\r\n"
				+ "                  from ROUTETRANSACTION INNRT,\r\n"
				+ "                       (select ROUTECONTROL_ID,\r\n"
				+ "                               DEVICETRANSACTION_ID,\r\n"
				+ "                               PDACREATIONTIMESTAMP,\r\n"
				+ "                               count(*)\r\n"
				+ "                          from ROUTETRANSACTION \r\n"
				+ "                         where ROUTECONTROL_ID = ? \r\n"
				+ "                         group by ROUTECONTROL_ID,\r\n"
				+ "                                  DEVICETRANSACTION_ID,\r\n"
				+ "                                  PDACREATIONTIMESTAMP\r\n"
				+ "                        having count(*) > 1) MORETRX\r\n"
				+ "                 where INNRT.ROUTECONTROL_ID = MORETRX.ROUTECONTROL_ID\r\n"
				+ "                   and INNRT.DEVICETRANSACTION_ID =\r\n"
				+ "                       MORETRX.DEVICETRANSACTION_ID\r\n"
				+ "                   and INNRT.PDACREATIONTIMESTAMP =\r\n"
				+ "                       MORETRX.PDACREATIONTIMESTAMP) MINTRX\r\n"
				+ "         where OUTRT.ROUTETRANSACTION_ID > MINTRX.FIRSTTRXID\r\n"
				+ "           and OUTRT.ROUTECONTROL_ID = MINTRX.ROUTECONTROL_ID\r\n"
				+ "           and OUTRT.DEVICETRANSACTION_ID = MINTRX.DEVICETRANSACTION_ID\r\n"
				+ "           and OUTRT.PDACREATIONTIMESTAMP = MINTRX.PDACREATIONTIMESTAMP)";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			//Set new values
			stmt.setLong(index++, 3L);
			// Marks every row of a group that shares route control, device transaction and PDA
			// creation timestamp except the one with the lowest ROUTETRANSACTION_ID, which keeps
			// its status. The window min() gives that lowest id per group, and the outer "greater
			// than" test excludes it.
			stmt.setString(index++, "Duplicate routeTransaction row:same ROUTECONTROL_ID, DEVICETRANSACTION_ID, PDACREATIONTIMESTAMP exists. Set status error");
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			//Unprocessed rows of the route control; every duplicate after
			//the first one is set to error
			stmt.setLong(index++, routeControlId);
			// Only rows still at processed status 0 are touched, so rows already set to 3 or
			// otherwise processed keep their status and message when this runs again.
			stmt.setLong(index++, 0L);
			// Same route control id bound a second time, for the inner grouping subquery; the bind
			// order must follow the placeholder order in the SQL.
			stmt.setLong(index,  routeControlId);

			//Update duplicate records
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			//Error updating database
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isRouteTransactionProcessed(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement =
			"select 1 " +
				" from ROUTETRANSACTION RT " +
				" join UNIQUEITEM UI " +
				"   on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1" +
				" where RT.NUMBERVALUE1 = ? " +
				"  and RT.NUMBERVALUE3 > 0 " +
				"  and RT.ROUTETRANSACTIONTYPE_ID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, uniqueitemID);
			// Only type 804 rows with NUMBERVALUE3 above zero count as processed, and NUMBERVALUE1
			// must match an existing UNIQUEITEM row.
			stmt.setLong(idx, 804L);

			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the handler returns instead of throwing, in which case the item is
		// reported as not processed.
		return false;
	}

	@Override
	public void updateRouteTransactionsReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
		// An empty or null list returns before building SQL, since zero selects would leave the
		// USING clause empty.
		if (ABSCollectionsUtils.isEmpty(linesChanged))
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			StringBuilder selectUpdatedValues = new StringBuilder();
			
			for (int i = 0; i < linesChanged.size(); i++) {
				// One DUAL row per changed line, joined by UNION ALL, so a single MERGE updates
				// them all. Three lines give three selects and two UNION ALLs, 3*3+2 = 11 bind
				// values.
				selectUpdatedValues.append(" select ? RTID, ? REASONCODEID, ? STRINGVALUE10 from DUAL ");
				if(i < linesChanged.size()-1) {
					selectUpdatedValues.append(" UNION ALL ");
				}
			}
			
			String sqlStatement = "merge into ROUTETRANSACTION RT "
					+ " using ( " + selectUpdatedValues.toString() + " ) RTCURSOR "
					+ " on (RT.ROUTETRANSACTION_ID = RTCURSOR.RTID) "
					+ " when matched then "
					+ "  update "
					+ "     set RT.REASONCODE_ID = RTCURSOR.REASONCODEID, "
					+ "        RT.STRINGVALUE10 = RTCURSOR.STRINGVALUE10, "
					+ "        RT.SYSTEMUSER_ID = ?, "
					+ "        RT.TIMESTAMP     = ?";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Values are bound in the same order as the columns of each DUAL row: id, reason code,
			// STRINGVALUE10. A line with no reason code fails here and no row is updated.
			for(RouteTransaction rt : linesChanged) {
				stmt.setLong(index++, rt.getID());
				stmt.setLong(index++, rt.getReasonCode().getID());
				stmt.setString(index++, rt.getStringValue10());
			}

			// User and timestamp come after all per-line values because their placeholders sit
			// after the USING block.
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		ArrayList<RouteTransactionForCountDTO> result = new ArrayList<>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
				"select RT.ROUTETRANSACTION_ID,\r\n" + 
				"       RTT.ROUTETRANSACTIONTYPE_ID,\r\n" + 
				"       RT.APPROVALSTATUS,\r\n" + 
				"       RT.MOBILEDEVICE_ID\r\n" +
				fromAndWhereForCountOfInvoiceAdjustments();
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, routeControlId);
			
			rs = stmt.executeQuery();
			while(rs.next()) {
				int index = 1;
				// Columns are read by position in the select order: transaction id, type id,
				// approval status, mobile device id.
				RouteTransactionForCountDTO rt = new RouteTransactionForCountDTO(rs.getLong(index++));
				rt.setRouteTransactionTypeId(rs.getLong(index++));
				rt.setAprovalStatus(rs.getInt(index++));
				rt.setMobileDeviceID(rs.getLong(index));
				
				result.add(rt);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public Map<Long, List<TransactionDTO>> getRouteTransactionsForInvoiceAdjust(long routeControlId) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("ROUTECONTROL_ID", 1, routeControlId, 9);
		
		Map<Long, List<TransactionDTO>> allInvoiceAdjustmentsHM = new HashMap<>();
		
		try {
			String sqlStatement = getSQLSelectAll();
			// Only adjustments of types 701 to 706 that are approved (1) and not yet processed (0)
			// are loaded, in id order, so each invoice's list keeps that order.
			sqlStatement += " and " + getSQLWhere(sc) + " and RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 and "
				+ "RT.APPROVALSTATUS = 1 and RT.PROCESSEDSTATUS = 0 order by ROUTETRANSACTION_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				RouteTransaction routetransaction = getRouteTransactionLineFromRS(rs, index);
				TransactionDTO transDTO = routetransaction.convertToTransactionDTO();
				
				//Group the adjustments by invoice
				List<TransactionDTO> allInvoiceAdjustments = allInvoiceAdjustmentsHM.get(transDTO.getInvoiceID());
				// Lists are created on first sight of an invoice id; lines with the same invoice
				// id share one list.
				if(allInvoiceAdjustments == null) {
					allInvoiceAdjustments = new ArrayList<>();
					allInvoiceAdjustmentsHM.put(transDTO.getInvoiceID(), allInvoiceAdjustments);
				}
				
				allInvoiceAdjustments.add(transDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allInvoiceAdjustmentsHM;
	}
	
	@Override
	public boolean hasInvoiceAdjustmentsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 701, 706);
	}
	
	public boolean hasTransactionsNotApproved(List<Long> routeControlIDList, int fromRouteTransactionType, int toRouteTransactionType) 
		throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Counts rows of the type range still at approval status 0 for any of the given route
			// controls; any count above zero means something is unapproved.
			String sqlStatement= "select count(1)\r\n" +
				"  from ROUTETRANSACTION RT\r\n" +
				" where RT.APPROVALSTATUS = ?\r\n" +
				" and RT.ROUTETRANSACTIONTYPE_ID between ? and ? \r\n" +
				" and "+ prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList.size());

		
			stmt = con.prepareStatement(sqlStatement);
			
			//Not approved status
			int index = 1;
			stmt.setInt(index++, 0);
			
			//Range of route transaction types to check
			stmt.setLong(index++, fromRouteTransactionType);
			stmt.setLong(index++, toRouteTransactionType);
		
			// One bind per route control id, after the status and the two range bounds, matching
			// the placeholders built by prepareConditionsForSqlInSplitted.
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}

			rs = stmt.executeQuery();
			
			if(!rs.next())
				return false;
				
			return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.billing.IPDRouteTransaction#getRouteTransactionsAndInvoiceLinesForProcessedInvoices(java.util.List, boolean)
	 */
	@Override
	public List<DTOMinInvoiceAmount> getRouteTransactionsAndInvoiceLinesForProcessedInvoices(List<Long> invoiceHeadersIDList, boolean calculateMinimumInvoiceAmount) 
			throws ServerArchipelException {
		// An empty or null list returns an empty result, as the IN condition needs at least one
		// id.
		if(ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) return new ArrayList<>();
		
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOMinInvoiceAmount> routeTransactionsList = new ArrayList<>();
		
		try {
			// The first half yields every invoice line of each header, with its adjustment when
			// one of types 701 to 706 is linked, and flags it 'Y'. The second half adds
			// adjustments with no invoice line yet, taking line id and type from NUMBERVALUE9 and
			// NUMBERVALUE10, with a null amount, and flags them 'N'. Both halves must keep the
			// same column order because rows are read by position.
			String sqlStatement = "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT,\n" + 
				"       IL.SUBJECTTOMINIMUM, IL.EXTEND, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.ROUTETRANSACTIONTYPE_ID, RT.APPROVALSTATUS, C.MINIMUMINVOICEAMOUNT,\n" + 
				"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" + 
				"  from INVOICEHEADER IH\n" + 
				"  left outer join INVOICELINE IL\n" + 
				"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
				"  left outer join INVOICELINETYPE_DESC ILTD\n" + 
				"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" + 
				"  left outer join ROUTETRANSACTION RT\n" + 
				"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" + 
				"   and (RT.INVOICELINE_ID = IL.INVOICELINE_ID)\n" + 
				"  join CUSTOMER C\n" + 
				"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				" where (RT.INVOICELINE_ID is null or\n" + 
				"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 ))\n" + 
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",  invoiceHeadersIDList.size()) +
				//Union the result from above with the RTs that are not related to an invoiceline
				"union\n" + 
				"select RT.INVOICEHEADER_ID,\n" + 
				"\t\t\t\tRT.ROUTECONTROL_ID,\n" + 
				"       IH.STOP_ID,\n" + 
				"       RT.NUMBERVALUE9,\n" + //InvoiceLineID
				"       RT.NUMBERVALUE10,\n" + //InvoiceLineType
				"       null,\n" + //Amount
				"       ILT.INCLUDEINMINIMUMCALC,\n" + //SubjectToMinimum
				"       'Y',\n" + //Extend
				"       RT.ROUTETRANSACTION_ID,\n" + 
				"       RT.DOUBLEVALUE1,\n" + 
				"       RT.ROUTETRANSACTIONTYPE_ID,\n" + 
				"       RT.APPROVALSTATUS,\n" + 
				"       C.MINIMUMINVOICEAMOUNT,\n" + 
				"       'N' as RT_LINKED_TO_EXISTING_LINE\n" + 
				"  from ROUTETRANSACTION RT\n" + 
				"  join INVOICEHEADER IH\n" + 
				"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
				"  join INVOICELINETYPE ILT\n" + 
				"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" + 
				"  join CUSTOMER C\n" + 
				"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" + 
				"   and RT.INVOICELINE_ID is null" +
				(calculateMinimumInvoiceAmount ? "  and RT.APPROVALSTATUS <> 2 and ILT.INCLUDEINMINIMUMCALC = 'Y' " : "") +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",  invoiceHeadersIDList.size());
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			//For first statement with the join invoiceline and route transaction
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			
			//For second statement with the union
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				
				//This method gets the fields from result set and add them in previous list
				getDTOMinInvoiceAmountFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeTransactionsList;
	}
	
	
	/**
	 * Reads columns in the order of the select list above. Null numeric columns come back as 0, so
	 * an unlinked adjustment has amount 0, and a header without lines gets line and transaction
	 * ids of 0.
	 */
	private static void getDTOMinInvoiceAmountFromRS(ResultSet rs, List<DTOMinInvoiceAmount> routeTransactionsList, int index) 
		throws SQLException {
		DTOMinInvoiceAmount dtoMinInvoiceAmount = new DTOMinInvoiceAmount();
		dtoMinInvoiceAmount.setInvoiceHeaderID(rs.getLong(index++));
		dtoMinInvoiceAmount.setRouteControlID(rs.getLong(index++));
		dtoMinInvoiceAmount.setStopID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setSubjectToMinimum("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setExtend("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setRouteTransactionID(rs.getLong(index++));
		dtoMinInvoiceAmount.setDoubleValue1(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setApprovalStatus(rs.getInt(index++));
		dtoMinInvoiceAmount.setMinInvoiceAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
		
		routeTransactionsList.add(dtoMinInvoiceAmount);
	}
	
	/* 
	 * Loads the route transaction types 701 and 702, keyed by their id.
	 */
	@Override
	public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException{
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Map<Integer, RouteTransactionType> result = new HashMap<>();

		try {
			String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION, RTT.APPROVEMANUALLY_YN \r\n"
				+ "  from ROUTETRANSACTIONTYPE RTT\r\n"
				+ " where RTT.ROUTETRANSACTIONTYPE_ID in (?, ?)";

			stmt = con.prepareStatement(sqlStatement);
			// Only types 701 and 702 are offered; the map is keyed by type id, and a type missing
			// from the table is simply absent.
			stmt.setLong(1, 701L);
			stmt.setLong(2, 702L);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				int id = rs.getInt(index++);
				RouteTransactionType rtt = new RouteTransactionType(id);
				rtt.setDescription(rs.getString(index++));
				rtt.setApproveManually_YN("Y".equals(rs.getString(index)));
				// The factory description is copied from the description just read, so both hold
				// FACTORYDESCRIPTION.
				rtt.setFactoryDescription(rtt.getDescription());
				result.put(id, rtt);
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	}
