package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineClient;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	@Override
	public void createInvoiceLineClientRents(long invoiceLineID, ArrayList invoiceLineClientRents)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken before the loop so every row inserted by this call carries the
		// same TIMESTAMP value.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			String sqlStatement = "insert into INVOICELINECLIENTRENT"
					+ "(INVOICELINE_ID, CLIENT_LINK_ID, QUANTITY, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);

			// fill and persist the invoiceLineClientRent data
			InvoiceLineClientRent ilcr = null;

			// The list is raw-typed; every element must be an InvoiceLineClientRent with a
			// non-null client, or the cast or getClient().getID() throws and the handler takes
			// over after some rows may already be inserted.
			for (Iterator it = invoiceLineClientRents.iterator(); it.hasNext();) {
				ilcr = (InvoiceLineClientRent) it.next();
				// The statement is reused across rows, so parameters are cleared before binding
				// the next row.
				stmt.clearParameters();

				stmt.setLong(1, invoiceLineID);
				stmt.setLong(2, ilcr.getClient().getID());
				stmt.setDouble(3, ilcr.getQuantity());
				stmt.setLong(4, this.getSysUserID());
				stmt.setTimestamp(5, timestamp);
				stmt.execute();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void createInvoiceLineClients(long invoiceLineID, ArrayList invoiceLineClients) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			String sqlStatement = "insert into INVOICELINECLIENT" + "(INVOICELINE_ID, CLIENT_LINK_ID, CLIENTNUMBER, NAME, FIRSTNAME, ROOMNUMBER, "
					+ "        QUANTITY, WEIGHT, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?) ";

			stmt = con.prepareStatement(sqlStatement);

			// fill and persist the invoiceLineClient data
			InvoiceLineClient ilc = null;
			for (Iterator it = invoiceLineClients.iterator(); it.hasNext();) {
				// The index restarts at 1 for every row; the bind order must match the column list
				// of the insert exactly.
				int idx = 1;

				ilc = (InvoiceLineClient) it.next();
				stmt.clearParameters();

				stmt.setLong(idx++, invoiceLineID);
				stmt.setLong(idx++, ilc.getClient().getID());
				stmt.setLong(idx++, ilc.getClientNumber());
				stmt.setString(idx++, ilc.getName());
				stmt.setString(idx++, ilc.getFirstName());
				stmt.setString(idx++, ilc.getRoomNumber());
				stmt.setDouble(idx++, ilc.getQuantity());
				stmt.setDouble(idx++, ilc.getWeight());
				stmt.setDouble(idx++, ilc.getAmount());
				stmt.setLong(idx++, this.getSysUserID());
				stmt.setTimestamp(idx++, timestamp);
				stmt.execute();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void createInvoiceLineActivitiesPerProcBU(long invoiceLineID, List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			String sqlStatement = "insert into INVOICELINEACTIVITY(INVOICELINEACTIVITY_ID, "
					+ "INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, "
					+ "BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);

			long id = 0;
			// first merge together the lines that have the same key
			invoiceLineActivitiesPerProcBU = this.collapsLinesForUniqueConstraint(invoiceLineActivitiesPerProcBU);
			for (Iterator<InvoiceLineActivity> it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
				InvoiceLineActivity ilA = it.next();
				stmt.clearParameters();


				// A missing processing business unit is only logged; the row is still written
				// using the session's current business unit as a fallback.
				if(ilA.getProcessingBusinessUnit()==null)
				{
				  ExceptionHandlerServer.addToLogOnly( "InvoiceGeneration error : ProcessBu is not set up on the invoicelineactivity, default is taken!!!! invoicelineID : "+invoiceLineID);
				}

				// Each activity row takes a fresh ID from the table sequence; a failure here is
				// turned into an SQLException so the outer handler reports it like any other
				// database error.
				try {
					id = getTableNextID(con, "INVOICELINEACTIVITY");
				} catch (Exception ex) {
					throw new SQLException(
							this.getResourceBundle("InvoiceLineType_Res").getString("msgFail_to_get_nextID"));
				}

				stmt.setLong(1, id);
				stmt.setLong(2, invoiceLineID);
				stmt.setLong(3, ilA.getProcessingBusinessUnit()!=null? ilA.getProcessingBusinessUnit().getID():this.getSession().getCurrentBusinessUnit().getID());
				stmt.setInt(4, ilA.getYear());
				stmt.setInt(5, ilA.getWeek());
				stmt.setDouble(6, ilA.getBilledQty());
				stmt.setDouble(7, ilA.getAmount());
				stmt.setLong(8, this.getSysUserID());
				stmt.setTimestamp(9, timestamp);
				stmt.execute();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * This method gives an arrayList of the wearerinventory_id to credit loss
	 * records for.
	 */
	@Override
	public ArrayList getWearerInventoriesToCreditLossChargeLine(long productID, long sizeID, long wearerEmploymentID)
			throws ServerArchipelException {

		// Stays null if the connection or prepare step fails before the list is created, so
		// callers can receive null rather than an empty list.
		ArrayList wiLines = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select wi.wearerinventory_id "
					+ " from weareremployment we, wearerinventory wi " + " where we.weareremployment_id = wi.weareremployment_id and "
					+ " we.weareremployment_id = ? and "
					+ " wi.product_id = ? and "
					+ " wi.sizedefinition_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);

			rs = stmt.executeQuery();

			wiLines = new ArrayList();
			while (rs.next()) {
				// IDs are autoboxed into the raw list as Long values.
				wiLines.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wiLines;
	}

	@Override
	public int getDeliveredQtyForSoilTicketLine(long soilTicketLineID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// decode returns 0 when the soil ticket line has invoice line number 0, otherwise the
			// delivered quantity of the matching invoice line product.
			stmt = conn.prepareStatement("select decode(stl.invoicelinenumber, 0, 0, ilp.deliveredqty)\n"
					+ "  from soilticket         st,\n" + "       invoiceheader      ih,\n"
					+ "       soilticketline     stl,\n" + "       invoiceline        il,\n"
					+ "       invoicelineproduct ilp\n" + " where st.processbusinessunit_id = ih.invoicebusinessunit_id\n"
					+ "   and st.invoicenumber = ih.invoicenumber\n"
					+ "   and stl.soilticket_id = st.soilticket_id\n"
					+ "   and ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "   and stl.product_id = ilp.product_link_id\n"
					+ "   and stl.sizedefinition_id = ilp.sizedefinition_link_id\n"
					+ "   and stl.finishingmethod_id = ilp.finishingmethod_id\n"
					+ "   and il.invoiceline_id = ilp.invoiceline_id\n" + "   and stl.soilticketline_id = ?");

			stmt.setLong(1, soilTicketLineID);
			rs = stmt.executeQuery();

			// No matching row is reported as 0, which is indistinguishable from a delivered
			// quantity of 0.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void rejectAllInvoiceLineAdjustments(long invoiceID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Both updates are run on the same transactional connection, resetting header-level
			// line adjustments first and then the per-product delivered-quantity adjustments for
			// the same invoice.
			stmt = con.prepareStatement(
					"UPDATE INVOICELINE INV SET INV.ADJUSTEDAMOUNT = 0, INV.ADJUSTMENTBILLEDQTY = 0, INV.ADJUSTMENTREASON_ID = NULL, "
							+ "INV.SYSTEMUSER_ID = ?, INV.TIMESTAMP = ?  WHERE INV.INVOICEHEADER_ID = ? ");
			stmt.setLong(1, this.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, invoiceID);
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused, because the finally
			// block only closes the last statement assigned.
			stmt.close();

			// UPDATE THE ILP
			stmt = con.prepareStatement(
					"UPDATE INVOICELINEPRODUCT INVP SET INVP.ADJUSTMENTDELIVEREDQTY = 0, INVP.SYSTEMUSER_ID = ?, "
							+ "INVP.TIMESTAMP = ? WHERE INVP.INVOICELINE_ID IN (SELECT INL.INVOICELINE_ID FROM INVOICELINE INL WHERE INL.INVOICEHEADER_ID = ?) ");
			stmt.setLong(1, this.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, invoiceID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID, long sizeID,
			long fmID, int lineNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Only lines of invoice line type 8 match; the line number narrows the lookup to a
			// single line of the invoice.
			stmt = con.prepareStatement(" select il.invoiceline_id " +
					" from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt " +
					" where il.invoiceheader_id = ?  " +
					" and il.invoicelinetype_id = ilt.invoicelinetype_id " + " and ilt.type = 8 " // autoreplacement product
					+ " and ilp.invoiceline_id = il.invoiceline_id " + " and ilp.product_link_id = ? "
					+ " and ilp.sizedefinition_link_id = ? " + " and ilp.finishingmethod_id = ? "
					+ "and il.linenumber = ? ");

			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, fmID);
			stmt.setInt(5, lineNumber);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			// Only the ID is read from the query; the full product line is then filled by load.
			InvoiceLineProduct ilp = new InvoiceLineProduct(rs.getLong(1));
			this.load(ilp);
			return ilp;
		} catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getBilledAmountReplacementGenerated(long delToCustomerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoiceLineSubType, java.sql.Date startDate, java.sql.Date endDate, boolean extend)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long statusUnSettled = this.appServerCache.getStatusID("IN", "1", this.getSession().getLocale());
			long statusSettled = this.appServerCache.getStatusID("IN", "2", this.getSession().getLocale());

			// The two status IDs are concatenated into the SQL text rather than bound, so the
			// statement text changes whenever the cached status IDs differ; all other filters are
			// bound in the order of the placeholders.
			stmt = conn.prepareStatement(
					"select /*+ordered*/ " + " sum(ILP.DELIVEREDQTY)" + "   from INVOICEHEADER IH " + "  join INVOICELINE IL "
							+ "    on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " + "  join INVOICELINEPRODUCT ILP "
							+ "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " + " where IH.DOCUMENTTYPE = 1 "
							+ "  and IH.INVOICETYPE = 1 " + "  and IH.STATUS_ID in ( " + statusUnSettled + ", " + statusSettled + " ) "
							+ "   and IL.INVOICELINETYPE_ID = 7" + "   and IL.INVOICELINESUBTYPE = ? "
							+ "   and IL.EXTEND = ? " + "   and ILP.PRODUCT_LINK_ID = ? "
							+ "   and ILP.SIZEDEFINITION_LINK_ID = ? " + "   and ILP.FINISHINGMETHOD_ID = ? "
							+ "   and IH.DELTOCUSTOMER_LINK_ID = ? " + "   and IH.INVOICEDATE >= ? "
							+ "   and IH.INVOICEDATE <= ? ");
			int idx = 1;
			stmt.setInt(idx++, invoiceLineSubType);
			stmt.setString(idx++, extend ? "Y" : "N");
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, delToCustomerID);
			stmt.setDate(idx++, startDate);
			stmt.setDate(idx, endDate);
			rs = stmt.executeQuery();

			// SUM over no matching rows still returns one row holding NULL, so this branch is
			// normally not taken and getInt then yields 0 for "nothing billed".
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// The summed quantity is read as an int, so any fractional part of DELIVEREDQTY totals
			// is dropped, e.g. 3.5 + 2 reads as 5.
			return rs.getInt(1);
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public java.sql.Date getLastInvoicedBillingDateForPLPC(long delToCustomerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long statusUnSettled = this.appServerCache.getStatusID("IN", "1", this.getSession().getLocale());
			long statusSettled = this.appServerCache.getStatusID("IN", "2", this.getSession().getLocale());

			// Only invoices dated within the last 56 days are considered, and rows are ordered
			// newest first so the first row is the latest billing date.
			stmt = conn.prepareStatement("select IH.INVOICEDATE from INVOICEHEADER IH\n" + "where IH.DOCUMENTTYPE = 1\n"
					+ "   and IH.INVOICETYPE = 1\n" + "   and IH.INVOICEFREQUENCY_ID = 0\n" + "   and IH.STATUS_ID in (" + statusUnSettled
					+ ", " + statusSettled + ")\n" + "   and IH.INVOICEDATE >= TRUNC(sysdate - 56)\n"
					+ "   and IH.DELTOCUSTOMER_LINK_ID = ?\n" + "   and exists" + "\r\n"
					+ " (select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n"
					+ "      where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + "        and IL.INVOICELINETYPE_ID = 7\n"
					+ "        and IL.EXTEND = 'Y'\n" + "        and ILP.PRODUCT_LINK_ID = ?\n"
					+ "        and ILP.SIZEDEFINITION_LINK_ID = ?\n" + "        and ILP.FINISHINGMETHOD_ID = ?)\n"
					+ "order by IH.INVOICEDATE desc\n");

			int idx = 1;
			stmt.setLong(idx++, delToCustomerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx, finishingMethodID);
			rs = stmt.executeQuery();

			// Null means no qualifying invoice in the window, and is also returned when the query
			// fails.
			if (!rs.next()) {
				return null;
			}

			return rs.getDate(1);
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih "
					+ " where il.invoiceheader_id = ih.invoiceheader_id "
					+ " and il.contractpurchaseorder_id = ? "
					+ " and ih.deltocustomer_link_id = ? ");

			stmt.setLong(1, contractPurchaseOrderID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public double getSumInvoiceLineAmountWithoutPO(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double totalAmounts = 0;

		try {
			String sqlStatement = " SELECT SUM(A.AMOUNT) FROM INVOICELINE A, INVOICELINETYPE ILT WHERE A.INVOICEHEADER_ID = ? "
			+ "AND A.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID AND ILT.INCLUDEPOCHECK = 'Y' AND CONTRACTPURCHASEORDER_ID IS NULL AND A.EXTEND = 'Y'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();

			// SUM yields a single row; a NULL sum reads as 0.0 through getDouble, so an invoice
			// with no qualifying lines totals 0.
			if (rs.next()) {
				totalAmounts += rs.getDouble(1);
			}

			return totalAmounts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existsInvoiceLineWithoutContractPO(long invoiceHeaderID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// Returns true as soon as one matching row exists; line types 14 and 18 are excluded from
		// the check, bound as parameters 2 and 3 below.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih "
					+ " where il.invoiceheader_id = ih.invoiceheader_id and ih.invoiceheader_id = ? "
					+ " and il.contractpurchaseorder_id is null and il.extend = 'Y' "
					+ " and il.invoicelinetype_id <> ? and il.invoicelinetype_id <> ? "
					+ " and ih.deltocustomer_link_id = ?");

			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, 14);
			stmt.setLong(3, 18);
			stmt.setLong(4, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private ABSResourceBundle getServerResourceBundle() {
		return this.getResourceBundle("ServerMessages_Res");
	}
	
	@Override
	public Map<Long, Long> getInvoiceLineIDsWithSpecialChargeLinePercForLoss(List<Long> invoiceHeaderIDs) throws ServerArchipelException{

		Map<Long, Long> invoiceLinesWithSpecialChargesForLossHM = new HashMap<Long, Long>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The IN clause over the header IDs is built into the SQL text before the query; its
		// placeholders, if any, are not bound below, so only the three fixed parameters are set.
		String invoiceHeaderIDsStmt = getEquivalentINStatement("IL.INVOICEHEADER_ID", invoiceHeaderIDs, false);
		try{

			String sqlStmt = "select IL.INVOICELINE_ID, IL.INVOICEHEADER_ID\r\n"+
							 "  from INVOICELINE             IL,\r\n"+
							 "       SPECIALCHARGEPERINVLINE SPL,\r\n"+
							 "       SPECIALCHARGE           SP,\r\n"+
							 "       INVOICELINETYPECHARGE   ILC\r\n"+
							 " where SPL.INVOICELINE_ID = IL.INVOICELINE_ID\n"+
							 "   and SPL.SPECIALCHARGECODE = SP.CODE\r\n"+
							 "   and SP.FIXEDAMOUNT = ?\r\n"+
							 "   and ILC.SPECIALCHARGE_ID = SP.SPECIALCHARGE_ID\r\n"+
							 "   and ILC.INVOICELINETYPE_ID = ?\r\n"+
							 "   and IL.INVOICELINETYPE_ID = ?\n"+
							 "   and " + invoiceHeaderIDsStmt;

			stmt = con.prepareStatement(sqlStmt);
			int index = 1;
			// Binds fixed amount "N", invoice line type charge 9 and invoice line type 16, in
			// placeholder order.
			stmt.setString(index++, "N");
			stmt.setLong(index++, 9);
			stmt.setLong(index, 16);
			rs = stmt.executeQuery();

			while(rs.next()){

				// Keyed by invoice line ID, so a line matched through several special charges
				// appears once, mapped to its header ID.
				invoiceLinesWithSpecialChargesForLossHM.put(rs.getLong(1), rs.getLong(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceLinesWithSpecialChargesForLossHM;
	}

	@Override
	public long getWearerInventoryIdForInvoiceLine(long invoiceLineID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{

			String stmtString = "select WI.WEARERINVENTORY_ID\n"+
								"  from INVOICELINE IL, INVOICELINEPRODUCT ILP, WEARERINVENTORY WI\n"+
								" where IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n"+
								"   and WI.PRODUCT_ID = ILP.PRODUCT_LINK_ID\n"+
								"   and WI.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\n"+
								"   and WI.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID\n"+
								"   and WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\n"+
								"   and IL.INVOICELINE_ID = ? \n";
			stmt = con.prepareStatement(stmtString);
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			// -1 signals no matching wearer inventory; if several match, only the first row
			// returned is used.
			if(!rs.next()){
				return -1;
			}

			return rs.getLong(1);
		}
		catch(Exception e){
			 ExceptionHandlerServer.handle(e);
		}
		finally{
		    DbUtils.close(rs, stmt);
		}
		// Reached only after the handler returns from an exception, giving the same -1 as "not
		// found".
		return -1;
	}

}
