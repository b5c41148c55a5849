package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {

	@Override
	public Date getCreditInvoiceDate(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date ciDate = null;
		try {
			String sqlStatement = "select IH.INVOICEDATE " +
					"   from INVOICEHEADER IH " +
					"   join INVOICEHEADER A " +
					"     on IH.INVOICEHEADER_ID = A.CREDITEDINVOICEHEADER_ID " +
					"    and A.INVOICEHEADER_ID = ? ";
			// The join runs from the credit note A to the credited invoice IH, so the id bound
			// here is the credit note's.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ciDate = rs.getDate(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ciDate;
	}

	@Override
	public void updateOpenPaymentValueUsed(long invoiceHeaderID, double openPaymentValueUsed)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI " +
					"set IHEI.OPENPAYMENTVALUEUSED = ? " +
					"where IHEI.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(1, openPaymentValueUsed);
			stmt.setLong(2, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existNullTaxAreaIdsForInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Null tax areas become -1 and the rows are sorted ascending, so reading the single
			// smallest value is enough. A negative first value is taken as a null tax area, and
			// any stored negative id would count the same way.
			String sqlStatement = "select * \r\n" +
					" from (select nvl(ILEI.TAXAREAID, -1)\r\n" +
					"        from INVOICELINEEXTRAINFO ILEI, INVOICELINE IL\r\n" +
					"       where ILEI.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" +
					"         and IL.INVOICEHEADER_ID = ?\r\n" +
					"       order by 1 asc)\r\n" +
					" where ROWNUM < 2\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			// A header without extra-info lines reports true, as does a failed query when the
			// handler returns.
			if (!rs.next()) {
				return true;
			} else {
				return rs.getLong(1) < 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateIHExtraInfoForInvoicesWithNoExtendedLines(List<Long> noExtendedInvoiceLineHeaders,
			boolean isUsedForInvoicing) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Placeholders are the tax status first, then one per header id. The count passed to
			// the condition builder must equal the number of ids bound below.
			String sqlStatement = " update INVOICEHEADEREXTRAINFO IHEI\r\n"
					+ "    set IHEI.TAXSTATUS = ?\r\n"
					+ "  where "
					+ prepareConditionsForSqlInSplitted("IHEI.INVOICEHEADER_ID", noExtendedInvoiceLineHeaders.size());
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Fills the TAXSTATUS placeholder before the id placeholders.
			stmt.setInt(idx++, isUsedForInvoicing ? 2 : 5);
			// Ids are bound in list order, starting at index 2.
			for (long ihID : noExtendedInvoiceLineHeaders) {
				stmt.setLong(idx++, ihID);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Date getOldestSettledInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;
		try {
			String sqlStatement = getSqlOldestSettledInvoiceDate();
			stmt = con.prepareStatement(sqlStatement);
			setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
			rs = stmt.executeQuery();
			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return foundInvoiceDate;
	}

	private String getSqlOldestSettledInvoiceDate() {
		return "     select min(IH.INVOICEDATE) "
				+ "      from INVOICEHEADER IH "
				+ "      join STATUS S on S.STATUS_ID = IH.STATUS_ID "
				+ "and S.CODE = ? "
				+ "      join ARTRANSACTION AR on AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "and AR.AMOUNT > 0 "
				+ "     where IH.DOCUMENTTYPE = ? "
				+ "       and IH.CREDITED = 0 "
				+ "       and IH.CREDITEDINVOICEHEADER_ID is null "
				+ "       and IH.INVOICEHEADER_ID != ? "
				+ "       and IH.INVOICEDATE > ? "
				+ "       and IH.DELTOCUSTOMER_LINK_ID = ?";
	}

	/**
	 * Binds the five placeholders of getSqlOldestSettledInvoiceDate in their textual order and
	 * returns the next free index, 6.
	 */
	private int setStmtOldestSettledInvoiceDate(PreparedStatement stmt, InvoiceHeader invoiceHeader) throws ServerArchipelException, SQLException {
		int idx = 1;
		// Status code, then document type, matching the two earliest placeholders.
		stmt.setString(idx++, "2");
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, invoiceHeader.getID());
		stmt.setDate(idx++, invoiceHeader.getInvoiceDate());
		// Compared against DELTOCUSTOMER_LINK_ID, so the customer id stands for the delivery
		// customer.
		stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
		return idx;
	}

	@Override
	public Date getOldestInvoiceDateForAllContractCustomers(long invoiceHeaderID, Date invoiceDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;
		try {
			// Only the first row after ordering by invoice date is kept. It is the earliest
			// qualifying later invoice of any customer on the same contract, and only if no such
			// invoice shares the given date. No row leaves the result null.
			sqlStatement =
					"select * from (select IH.INVOICEDATE           from (select CC2.CUSTOMER_LINK_ID as FOUND_ID                   from INVOICEHEADER IH                  join CUSTOMER CUST        on CUST.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID                  join CONTRACTCUSTOMER CC  on CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID                  join CONTRACT C           on C.CONTRACT_ID = CC.CONTRACT_ID                  join CONTRACTCUSTOMER CC2 on CC2.CONTRACT_ID = C.CONTRACT_ID                  where IH.INVOICEHEADER_ID = ?                    and C.ENDDATE > ? and C.CATEGORY = ?) FD,                INVOICEHEADER IH,                CUSTOMER CUST,                ARTRANSACTION ART,                STATUS S          where CUST.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID            and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID            and S.STATUS_ID = IH.STATUS_ID            and S.CODE = ?            and IH.DELTOCUSTOMER_LINK_ID in FOUND_ID            and IH.INVOICEDATE > ?            and IH.DOCUMENTTYPE = ?            and ART.AMOUNT > 0            and IH.INVOICEHEADER_ID != ? \t\t\t\t\t\tand IH.CREDITEDINVOICEHEADER_ID is null \t\t\t\t\t\tand not exists            (select *                   from INVOICEHEADER IH2                  inner join CUSTOMER CUST2                     on CUST2.CUSTOMER_ID = IH2.DELTOCUSTOMER_LINK_ID                  inner join ARTRANSACTION ART2                     on ART2.INVOICEHEADER_ID = IH2.INVOICEHEADER_ID                  inner join STATUS S                     on S.STATUS_ID = IH2.INVOICEHEADER_ID and S.CODE = ?                  where IH2.INVOICEDATE = ?                    and IH2.INVOICEHEADER_ID != ?                    and IH2.DOCUMENTTYPE = ?                    and IH2.DELTOCUSTOMER_LINK_ID in FOUND_ID                    and ART2.AMOUNT > 0\t\t\t\t\t\t\t\t\t\tand IH2.CREDITEDINVOICEHEADER_ID is null )          order by IH.INVOICEDATE asc)  where ROWNUM < 2 ";
			stmt = con.prepareStatement(sqlStatement);
			// Binds follow the placeholder order of the statement. The contract subquery takes
			// header id, date and category. The outer query takes status code, date, document type
			// and header id. The not-exists subquery takes status code, date, header id and
			// document type. Adding a placeholder anywhere shifts every later index.
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setDate(index++, invoiceDate);
			stmt.setInt(index++, 3);
			stmt.setString(index++, "2");
			stmt.setDate(index++, invoiceDate);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setString(index++, "2");
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setInt(index++, 1);
			rs = stmt.executeQuery();
			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return foundInvoiceDate;
	}

	@Override
	public List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices)
			throws ServerArchipelException {
		// An empty or null list returns an empty result without touching the database, so no
		// statement with an empty id condition is built.
		if (ABSCollectionsUtils.isEmpty(invoices)) {
			return new ArrayList<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<>();
		try {
			sqlStatement = "select C.CUSTOMERNUMBER, IH.INVOICENUMBER " +
					"  from INVOICEHEADER IH " +
					" inner join CUSTOMER C " +
					"    on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID " +
					" where " + getEquivalentORStatement("IH.INVOICEHEADER_ID", invoices, false) +
					"   and C.POREQUIRED = 1" +
					"   and IH.PURCHASEORDER is null";
			// The id condition is written into the text, so the statement has no placeholders to
			// bind.
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row pairs customer number with invoice number. Both are read as longs, so
				// the columns must be numeric.
				result.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean hasRouteOnlyDeliveryInvoices(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// all lines of the route minus its non-extended lines; zero means every line is extended
			sqlStatement = "select ((select count(*)\n" +
					"           from INVOICEHEADER IH, INVOICELINE IL\n" +
					"          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
					"            and IH.ROUTECONTROL_ID = ?) -\n" +
					"       (select count(*)\n" +
					"           from INVOICEHEADER IH, INVOICELINE IL\n" +
					"          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
					"            and IH.ROUTECONTROL_ID = ?\n" +
					"            and IL.EXTEND = ?))\n" +
					"  from DUAL\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			// Third placeholder, the EXTEND flag of the lines subtracted from the total.
			stmt.setString(idx, "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) == 0;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row comes back or the query fails and the handler returns.
		return false;
	}

	@Override
	public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = " select R.ROUTENUMBER " +
					"     from INVOICEHEADER IH " +
					"     join ROUTECONTROL RC " +
					"       on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID " +
					"     join ROUTE R " +
					"       on R.ROUTE_ID = RC.ROUTE_ID " +
					"    where IH.ROUTECONTROL_ID = ? " +
					"      and IH.ADJUSTMENTREASON_ID in " +
					"          (select RS.REASONCODE_ID " +
					"             from REASONCODE RS " +
					"            where RS.CANCELINVOICE = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx, 4);
			rs = stmt.executeQuery();
			// -1 means no header on this route has a cancel-invoice adjustment reason. With
			// several matches only the first row's route number is used.
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// Errors give the same -1 as no match once the handler returns.
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<String> getUnsettledInvoices(long routeStopID, Date firstVisitedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<>();
		try {
			sqlStatement =
					"select IH.INVOICENUMBER\r\n" +
							"  from ROUTECONTROL RC, STOP ST, INVOICEHEADER IH\r\n" +
							" where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"   and IH.STOP_ID = ST.STOP_ID\r\n" +
							"   and IH.STATUS_ID = ?\r\n" +
							"   and ST.ROUTESTOP_ID = ?\r\n" +
							"   and RC.DRIVINGDATE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Parses to 1, the status id compared against IH.STATUS_ID.
			stmt.setInt(idx++, Integer.parseInt("1"));
			stmt.setLong(idx++, routeStopID);
			// A strict comparison, so drivings on the first visited date itself are excluded.
			stmt.setDate(idx, firstVisitedDate);

			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public List<InvoiceForRouteStopDTO> getInvoicesForRouteStop(List<String> stopIds, List<String> routeControlIds, List<String> wearerInvIds) throws ServerArchipelException {
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// All ids are written into the statement text, so nothing is bound. The union removes
			// duplicate rows across the three branches. The header-only branch covers only stop
			// and route pairs with no wearer rows, and reports the lowest line id of the header
			// with line number 1.
			sqlStatement = "with viewInvHWearerInvLineRent as\r\n" +
					" (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID, WI.WEARERINVENTORY_ID, IL.INVOICELINE_ID, IL.LINENUMBER\r\n" +
					"    from INVOICEHEADER  IH, INVOICELINE  IL,  INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT WE, WEARERINVENTORY  WI\r\n" +
					"   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" +
					"     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n" +
					"     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
					"     and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\r\n" +
					"     and IL.INVOICELINETYPE_ID = 1    \r\n" +
					"     and WI.PRODUCT_ID = ILPROD.PRODUCT_LINK_ID\r\n" +
					"     and WI.SIZEDEFINITION_ID = ILPROD.SIZEDEFINITION_LINK_ID\r\n" +
					"     and WI.FINISHINGMETHOD_ID = ILPROD.FINISHINGMETHOD_ID\r\n" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIds, wearerInvIds.size()) + "), \r\n" +
					" viewInvHWearerEmpLineRent as\r\n" +
					" (select IH.ROUTECONTROL_ID,  IH.STOP_ID, IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID,   null as WEARERINVENTORY_ID, IL.INVOICELINE_ID,  IL.LINENUMBER\r\n" +
					"    from INVOICEHEADER IH,INVOICELINE  IL, INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT   WE\r\n" +
					"   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" +
					"     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n" +
					"     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
					"     and IL.INVOICELINETYPE_ID = 1     \r\n" +
					"     and exists (select 1 " +
					"  from WEARERINVENTORY WI " +
					"  where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIds, wearerInvIds.size()) +
					"     and not exists (select 1 from viewInvHWearerInvLineRent VIEW1 " +
					" where  VIEW1.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID " +
					")\r\n" +
					")" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) + "), \r\n" +
					" viewInvoiceHeader as\r\n" +
					" (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, null WEARER_ID, null WEAREREMPLOYMENT_ID,  null as WEARERINVENTORY_ID,\r\n" +
					"         (select min(IL.INVOICELINE_ID) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n" +
					"         1 as LINENUMBER\r\n" +
					"    from INVOICEHEADER IH\r\n" +
					"   where not exists (select 1 from viewInvHWearerInvLineRent VIEW1 where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n" +
					"     and not exists (select 1 from viewInvHWearerEmpLineRent VIEW1   where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) + ") \r\n" +
					" select * from viewInvHWearerInvLineRent\r\n" +
					" union\r\n" +
					" select * from viewInvHWearerEmpLineRent\r\n" +
					" union\r\n" +
					" select * from viewInvoiceHeader";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// Set after execution, so the fetch size only affects rows fetched after the first
			// round trip.
			rs.setFetchSize(100);
			while (rs.next()) {
				// getLong returns 0 for SQL NULL, so the null wearer, employment and inventory
				// columns of the header-only branch reach the DTO as 0.
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeStopAndInvoiceLine;

	}

}
