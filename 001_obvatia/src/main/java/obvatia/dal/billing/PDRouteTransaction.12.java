package obvatia.dal.billing;
import obvatia.bl.billing.CustomerSpecialChargeComparable;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction{
	
	
	
	
	@Override
	public Map<CustomerSpecialChargeComparable, Double> getOverAmountsPerSpecialCharge(long invoiceHeaderID, boolean appliedOverSpecialCharges) throws ServerArchipelException{
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		
		Map<CustomerSpecialChargeComparable, Double> overAmounts = new HashMap<CustomerSpecialChargeComparable, Double>();
		
		try{
			// Two branches feed the sum: extended lines ('Y') add their own AMOUNT to pending
			// adjustments of types 701 to 706, while non-extended lines of type 9 contribute only
			// the pending adjustments. UNION ALL keeps duplicate rows so both are summed in the
			// outer group by.
			String sqlStatement = 	  "WITH V_SC_OVERAMT as\r\n" + 
									  " (select SC.SPECIALCHARGE_ID,\r\n" + 
									  "         SCPIL.SPECIALCHARGECODE,\r\n" + 
									  "         SC.STARTDATE,\r\n" + 
									  "         SC.NEWPERCENTAGE,\r\n" + 
									  "         SC.OLDPERCENTAGE,\r\n" + 
									  "         SC.NEWAMOUNT,\r\n" + 
									  "         SC.OLDAMOUNT,\r\n" + 
									  "         SC.FIXEDAMOUNT,\r\n" + 
									  "         SC.MINIMUMAMOUNT,\r\n" + 
									  "         SC.MAXIMUMAMOUNT,\r\n" + 
									  "         IL.AMOUNT +\r\n" + 
									  "         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
									  "            from ROUTETRANSACTION RT\r\n" + 
									  "           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
									  "\t\t\t\t\t\t\tand RT.PROCESSEDSTATUS = 0 \n" + 
									  "\t\t\t\t\t\t\tand RT.ROUTETRANSACTIONTYPE_ID between 701" + 
									  "\t\t\t\t\t\t\tand 706 \n" + 
									  "             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
									  "    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
									  "    join SPECIALCHARGE SC\r\n" + 
									  "      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
									  "    join INVOICELINE IL\r\n" + 
									  "      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
									  " where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' \n" +
									  "    and "+(appliedOverSpecialCharges ? "" : " not ")+" exists (select 1 " + 
									  "\tfrom INVOICELINETYPECHARGE ILTC " + 
									  "\twhere ILTC.INVOICELINETYPE_ID = 16" + 
									  "\tand ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID) \n" + 
									  "  union all\r\n" + 
									  "  select SC.SPECIALCHARGE_ID,\r\n" + 
									  "         SCPIL.SPECIALCHARGECODE,\r\n" + 
									  "         SC.STARTDATE,\r\n" + 
									  "         SC.NEWPERCENTAGE,\r\n" + 
									  "         SC.OLDPERCENTAGE,\r\n" + 
									  "         SC.NEWAMOUNT,\r\n" + 
									  "         SC.OLDAMOUNT,\r\n" + 
									  "         SC.FIXEDAMOUNT,\r\n" + 
									  "         SC.MINIMUMAMOUNT,\r\n" + 
									  "         SC.MAXIMUMAMOUNT,\r\n" + 
									  "         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
									  "            from ROUTETRANSACTION RT\r\n" + 
									  "           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
									  "\t\t\t\t\t\t\tand RT.PROCESSEDSTATUS = 0 \n" +
									  "\t\t\t\t\t\t\tand RT.ROUTETRANSACTIONTYPE_ID between 701" + 
									  "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand 706 \n" + 
									  "             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
									  "    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
									  "    join SPECIALCHARGE SC\r\n" + 
									  "      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
									  "    join INVOICELINE IL\r\n" + 
									  "      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
									  " where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'N' and IL.INVOICELINETYPE_ID = 9 \n" +
									  "    and "+(appliedOverSpecialCharges ? "" : " not ")+" exists (select 1 " + 
									  "\tfrom INVOICELINETYPECHARGE ILTC " + 
									  "\twhere ILTC.INVOICELINETYPE_ID = 16" + 
									  "\tand ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID)) \n" + 
									  "select V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
									  "       V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
									  "       V_SC_OVERAMT.STARTDATE,\r\n" + 
									  "       V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
									  "       V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
									  "       V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.MAXIMUMAMOUNT,\r\n" + 
									  "       SUM(V_SC_OVERAMT.AMOUNT)\r\n" + 
									  "  FROM V_SC_OVERAMT\r\n" + 
									  " group by V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
									  "          V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
									  "          V_SC_OVERAMT.STARTDATE,\r\n" + 
									  "          V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
									  "          V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
									  "          V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.MAXIMUMAMOUNT\r\n";
			stmt = con.prepareStatement(sqlStatement);
			// Both placeholders are the same header id, one per union branch, in statement order.
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, invoiceHeaderID);

			rs = stmt.executeQuery();
			
			
			while (rs.next()) {
				int index = 1;
				// Rows map onto the key type, so its equality decides whether two rows with the
				// same charge would overwrite each other in the map.
				CustomerSpecialChargeComparable csc = new CustomerSpecialChargeComparable(rs.getLong(index++));
				csc.setCode(rs.getString(index++));
				csc.setStartDate(rs.getDate(index++));
				csc.setNewPercentage(rs.getDouble(index++));
				csc.setOldPercentage(rs.getDouble(index++));
				csc.setNewAmount(rs.getDouble(index++));
				csc.setOldAmount(rs.getDouble(index++));
				csc.setFixedAmount("Y".equals(rs.getString(index++)));
				
				// getDouble returns 0 for SQL NULL, so wasNull is checked to tell a real zero
				// minimum from no minimum at all.
				double min = rs.getDouble(index++);
				if (!rs.wasNull()) {
					csc.setHasMinim(true);
					csc.setMinimumAmount(min);
				}
				// Same NULL check as the minimum; a missing maximum leaves hasMaxim unset.
				double max = rs.getDouble(index++);
				if (!rs.wasNull()) {
					csc.setHasMaxim(true);
					csc.setMaximumAmount(max);
				}
			
				// The last column is the summed AMOUNT; index was not advanced after the maximum,
				// so it points at the eleventh column.
				overAmounts.put(csc, rs.getDouble(index));
				

			}
			
		}catch (SQLException se) {
			// SQL errors are passed to the handler; if it returns, the caller gets whatever rows
			// were read before the failure.
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return overAmounts;
	}
	
	
	
	
	@Override
	public InvoiceLine getInvoiceLineAndRouteTransaction(long invoiceHeaderId, int invoiceLineType, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLine invoiceLine = null;
		try {
			// The left outer join keeps invoice lines with no route transaction; those rows come
			// back with NULL route transaction columns.
			String sqlStatement = 	"select IL.INVOICELINE_ID, IL.AMOUNT, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1  \n" +
									"  from INVOICELINE IL left outer join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID \n" +
									" where IL.INVOICEHEADER_ID = ? \n" +
									"   and IL.INVOICELINETYPE_ID = ? \n" +
									"   and IL.CODE = ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderId);
			stmt.setLong(idx++, invoiceLineType);
			stmt.setString(idx, code);
			rs = stmt.executeQuery();
			
			// Only the first row is used, so a line joined to several route transactions yields
			// just one of them.
			if (rs.next()) {
				idx = 1;
				invoiceLine = new InvoiceLineVarious(rs.getLong(idx++));
				invoiceLine.setAmount(rs.getDouble(idx++));
				// getLong gives 0 on NULL, so wasNull decides whether a route transaction exists.
				long routeTransactionID = rs.getLong(idx++);
				// -1 marks an invoice line without a route transaction
				if (rs.wasNull()) {
					invoiceLine.setTemporarDummyID(-1L);
				} else {
					invoiceLine.setTemporarDummyID(routeTransactionID);
					invoiceLine.setAdjustmentPDAAmount(rs.getDouble(idx));
				}
				return invoiceLine;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null is returned both when no line matches and after a handled exception.
		return null;
	}
	
	
	@Override
	public void updateRouteTransactionsInvoiceLineID(long deviceTransactionID, long invoicelineID, long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Every adjustment row of types 701 to 706 on the header that shares NUMBERVALUE9 with
			// the given device transaction is moved to the new invoice line.
			String sqlStatement = " update ROUTETRANSACTION RT\n" +
								  "   set RT.INVOICELINE_ID = ?\n," + 
								  " \t\t\tRT.SYSTEMUSER_ID       = ?, " + 
								  " \t\t\tRT.TIMESTAMP           = ? " +
								  " where RT.ROUTETRANSACTION_ID in\n" +
								  "       (select R.ROUTETRANSACTION_ID\n" +
								  "          from ROUTETRANSACTION R\n" +
								  "          join (select NUMBERVALUE9\n" +
								  "                 from ROUTETRANSACTION\n" +
								  "                where DEVICETRANSACTION_ID = ?\n" +
								  "                  and INVOICEHEADER_ID = ?) RT\n" +
								  "            on R.NUMBERVALUE9 = RT.NUMBERVALUE9\n" +
								  "         where R.INVOICEHEADER_ID = ?\n" + 
								  "          and R.ROUTETRANSACTIONTYPE_ID between " + 701 +
								  "          and " + 706 +" )"; 
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDouble(index++, invoicelineID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, deviceTransactionID);
			stmt.setLong(index++, invoiceHeaderID);
			// The header id is bound twice: once for the inner lookup of NUMBERVALUE9 and once to
			// keep the updated rows on the same header.
			stmt.setLong(index, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	 public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		// An empty or null list returns early, so no update with an empty IN condition is built.
		if (ABSCollectionsUtils.isEmpty(routeTransactionRebillIDList)) return;
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// The id list is inlined into the WHERE text, so only the first three placeholders are
			// bound.
			String sqlStatement = " update ROUTETRANSACTION RT " + " \t set RT.STRINGVALUE10\t      = ?, " +
									" \t\t\t RT.SYSTEMUSER_ID       = ?, " + 
									" \t\t\t RT.TIMESTAMP           = ?  " + 
									" where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactionRebillIDList, routeTransactionRebillIDList.size());

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void deleteAndRecreateRouteTransactionsForAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysuserID = getSession().getSysUserProfile().getID();
		Timestamp currentDateTime = Timestamp.valueOf(LocalDateTime.now());
		long invoiceHeaderID = routeTransaction.getInvoiceHeader().getID();
		long routeControlID = routeTransaction.getRouteControl().getID();
		long stopID = routeTransaction.getStop().getID();
		boolean isRebill = routeTransaction.isRebill();
		ResultSet rs = null;
		try {
			String sqlStatement = "delete from ROUTETRANSACTION RT \r\n" + 
								  " where RT.INVOICEHEADER_ID = ?\r\n" + 
								  "   and RT.ROUTECONTROL_ID = ?\r\n" + 
								  "   and RT.STOP_ID = ?" + 
								  "   and RT.ROUTETRANSACTIONTYPE_ID between 701" + 
								  "   and 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
			// The delete statement is closed here because the variable is reused for the select;
			// the finally block closes only the last one.
			DbUtils.close(stmt);
			
			// every extended line with a positive amount gets an adjustment that cancels it
			sqlStatement = " select IL.INVOICELINE_ID, -IL.BILLEDQTY, -IL.AMOUNT, ILT.REBILLADJUSTMENT " + 
							"   from INVOICEHEADER IH\r\n" + 
							"    join INVOICELINE IL\r\n" + 
							"      on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" + 
							"    join INVOICELINETYPE ILT\r\n" + 
							"      on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" + 
							"   where IH.INVOICEHEADER_ID = ? and IL.AMOUNT > 0 and IL.EXTEND = 'Y'";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			
			rs = stmt.executeQuery();
			
			RouteTransaction rt = null;
			
			while(rs.next()) {
				int idx = 1;
				rt = new RouteTransaction();
				
				rt.setReasonCode(routeTransaction.getReasonCode());
				rt.setRouteControl(routeTransaction.getRouteControl());
				rt.setStop(routeTransaction.getStop());
				rt.setRouteTransactionType(new RouteTransactionType(701L));
				rt.setApprovalStatus(1);
				rt.setCreationSystemUserID(sysuserID);
				rt.setApprovedBySystemUserID(sysuserID);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setSystemUserID(sysuserID);
				rt.setTimestamp(currentDateTime);
				rt.setInvoiceHeader(routeTransaction.getInvoiceHeader());
				// NUMBERVALUE10 = 707 tags rows created by this method; the full credit delete
				// relies on that tag to find them.
				rt.setNumberValue10(707L);
				
				rt.setInvoiceLine(new InvoiceLineProduct(rs.getLong(idx++)));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				// The rebill flag is set only when the transaction is a rebill and the line type
				// allows rebill adjustment; otherwise it is "N".
				rt.setStringValue10(isRebill && "Y".equalsIgnoreCase(rs.getString(idx))  ? "Y" : "N");
				
				create(rt);
			}
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	 public void deleteRouteTransactionsForFullCreditOnWebX(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long invoiceHeaderID = invoiceHeaderDto.getID();
		long routeControlID = invoiceHeaderDto.getRouteControlID();
		long stopID = invoiceHeaderDto.getStopID();
		try {
			// Removes only rows tagged with NUMBERVALUE10 = 707, i.e. those made by the
			// adjust-all-to-0 path for this header, route control and stop.
			String sqlStatement = "delete from ROUTETRANSACTION RT \r\n" + 
								  " where RT.INVOICEHEADER_ID = ?\r\n" + 
								  "   and RT.ROUTECONTROL_ID = ?\r\n" + 
								  "   and RT.STOP_ID = ?" + 
								  "   and RT.NUMBERVALUE10 = 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	@Override
	public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
					  "update ROUTETRANSACTION RT\n" +
					  "   set RT.NUMBERVALUE1            = ?,\n" + 
					  "       RT.NUMBERVALUE2            = ?,\n" + 
					  "       RT.NUMBERVALUE11           = ?,\n" + 
					  "       RT.NUMBERVALUE12           = ?,\n" + 
					  "       RT.DOUBLEVALUE1            = ?,\n" + 
					  "       RT.DOUBLEVALUE11           = ?,\n" + 
					  "       RT.STRINGVALUE9            = RT.REASONCODE_ID,\n" + 
					  "       RT.STRINGVALUE10           = ?,\n" + 
					  "       RT.APPROVALSTATUS          = 1 ,\n" + 
					  "       RT.REASONCODE_ID           = ?,\n" + 
					  "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" + 
					  "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" + 
					  "       RT.APPROVALTIMESTAMP       = ?,\n" + 
					  "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" + 
					  "       RT.TIMESTAMP       \t\t\t\t = ?\n" + 
					  " where RT.ROUTETRANSACTION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, routeTransaction.getNumberValue1());
			stmt.setLong(index++, routeTransaction.getNumberValue2());
			stmt.setLong(index++, routeTransaction.getNumberValue11());
			stmt.setLong(index++, routeTransaction.getNumberValue12());
			stmt.setDouble(index++, routeTransaction.getDoubleValue1());
			stmt.setDouble(index++, routeTransaction.getDoubleValue11());
			stmt.setString(index++, routeTransaction.getStringValue10());
			// A missing reason code is written as NULL instead of failing on getID.
			if (routeTransaction.getReasonCode() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, routeTransaction.getReasonCode().getID());
			}
			
			stmt.setLong(index++, routeTransaction.getRouteTransactionType().getID());
			// The same user and time are written both as approver and as last modifier, and
			// approval status is forced to 1.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeTransaction.getID());
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	@Override
	public List<DTOVertexTaxRecalculationOnWebX> getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) throws ServerArchipelException {
		
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) return new ArrayList<DTOVertexTaxRecalculationOnWebX>();
		
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList = new ArrayList<DTOVertexTaxRecalculationOnWebX>();
		try {
			String sqlStatement = getSqlStatementForVertexTaxRecalculation(invoiceHeadersIDList);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// the statement holds the id list twice, once per union branch
			for (int i=0;i < invoiceHeadersIDList.size();i++){
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i=0;i < invoiceHeadersIDList.size();i++){
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// The reset index is passed in; the helper reads the row columns starting from it
				// and adds the DTO to the list.
				index = 1;
				getDTOVertexTaxRecalculationOnWebXFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionsList;
	}

}
