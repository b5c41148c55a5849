package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORebillSalesNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public void generateReBillGeneratedOrManualAdjustmentLines(long invoiceID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtInsertInto = null;

		try {
			String sqlInsertInto = "insert into INVOICELINEREBILL (ROUTETRANSACTION_ID, ADJUSTEDINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP)" +
					"        select max(rt.ROUTETRANSACTION_ID), rt.INVOICELINE_ID, ?, ?" +
					"          from ROUTETRANSACTION rt" +
					"          join INVOICELINE il on il.INVOICELINE_ID = rt.INVOICELINE_ID" +
					"          join INVOICEHEADER ih on ih.INVOICEHEADER_ID = rt.INVOICEHEADER_ID" +
					"         where rt.INVOICEHEADER_ID = ?" +
					"           and ih.INVOICETYPE in (2, 1)" + // Manual Adjustment; Generated Adjustment
					"           and rt.ROUTETRANSACTIONTYPE_ID in (701, 704)" + // generated, manual adjustment
					"           and rt.APPROVALSTATUS = 1" + // Approved
					"          and rt.STRINGVALUE10 = 'Y'" +
					"          and rt.DOUBLEVALUE1 < 0" +
					"      group by rt.INVOICELINE_ID";

			stmtInsertInto = con.prepareStatement(sqlInsertInto);
			int idx = 1;
			stmtInsertInto.setLong(idx++, getSysUserID());
			// Both rows and updates take the application server clock, not the database clock.
			stmtInsertInto.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

			stmtInsertInto.setLong(idx++, invoiceID);

			stmtInsertInto.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtInsertInto);
		}
	}

	@Override
	public void flagInvoicesForReBill(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		List<Long> invoicesToReBill = new ArrayList<>();
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Long> invoiceHeaderIDList = invoiceHeaders.stream().map(ih -> ih.getID()).collect(Collectors.toList());
			// The id list is inlined into the SQL text rather than bound, and the same condition
			// string is used in both branches of the union.
			String invoiceHeaderIdsSqlString = prepareConditionsForSqlInSplitted("IL.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
			// The first branch flags adjustment invoices that already have rebill rows; the second
			// flags type 4 invoices with approved 701 transactions marked 'Y' and a negative
			// amount.
			String sqlString = "select distinct IH.INVOICEHEADER_ID" +
					"                 from INVOICEHEADER IH" +
					"                 join INVOICELINE il on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
					"                 join INVOICELINEREBILL ILRB on ILRB.ADJUSTEDINVOICELINE_ID = IL.INVOICELINE_ID" +
					"                where " + invoiceHeaderIdsSqlString +
					"                       and IH.INVOICETYPE in (2, 1)" + // manualAdjustment, generatedAdjustment
					"               union" +
					"               select distinct IH.INVOICEHEADER_ID" +
					"                 from INVOICEHEADER IH" +
					"                 join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
					"                 join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"                 join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"                   and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"                   and RT.STRINGVALUE10 = 'Y'" +
					"                    and RT.APPROVALSTATUS = 1" +
					"                   and RT.DOUBLEVALUE1 < 0" +
					" \t\t\t          where " + invoiceHeaderIdsSqlString +
					"                       and IH.INVOICETYPE = 4"
			;

			stmt = conn.prepareStatement(sqlString);
			rs = stmt.executeQuery();
			while (rs.next()) {
				invoicesToReBill.add(rs.getLong(1));
			}
			// Only headers returned by the query get the rebill flag set; the flag of all others
			// is left unchanged, never reset to false.
			if (!invoicesToReBill.isEmpty()) {
				// contains on a List makes this quadratic in the number of headers, which matters
				// only for large batches.
				invoiceHeaders.stream().filter(ih -> invoicesToReBill.contains(ih.getID())).forEach(ih -> ih.setToReBill(true));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Returns only generated (type 1) invoices, not credited invoices, for the route control,
	 * delivery customer, stop and exact invoice date; the result is empty, never null, when
	 * nothing matches or a SQL error is handled.
	 */
	public List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerId, long routeControlId, long stopId, Date invoiceDate)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<>();
		try {
			String sqlString = "select IH.INVOICEHEADER_ID,\r\n" + // column 1
					"       IH.INVOICENUMBER,\r\n" +
					"       IH.SPLITUPCODE,\r\n" +
					"       IH.INVOICEDATE,\r\n" +
					"       IH.INVOICEFREQUENCY_ID,\r\n" +
					"       IH.INVOICEBUSINESSUNIT_ID,\r\n" +
					"       IH.ROUTECONTROL_ID,\r\n" +
					"       IH.CREDITEDINVOICEHEADER_ID,\r\n" + // column 8
					"       IH.PARENTINVOICEHEADER_ID,\r\n" +
					"       IH.PAYTHISAMOUNT,\r\n" +
					"       IH.DELTOCUSTOMER_LINK_ID,\r\n" + // column 11
					"\t\t\t\tIH.DELTOCUSTOMERNUMBER\r\n" +
					" from INVOICEHEADER IH\r\n" +
					" where IH.ROUTECONTROL_ID = ?\r\n" +
					"   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n" +
					"\t\tand IH.STOP_ID = ?\r\n" +

					"   and IH.DOCUMENTTYPE = 1\r\n"; //// Invoice NOT CreditedInvoice
			sqlString += "   and IH.INVOICETYPE = 1\r\n"; //// ONLY Generated
			sqlString += "   and IH.INVOICEDATE = ?\r\n";

			stmt = conn.prepareStatement(sqlString);
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, stopId);
			// The date is the last placeholder, so idx is not advanced after it.
			stmt.setDate(idx, invoiceDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// idx is reset for each row because it was also used to bind the parameters.
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				long idRouteControl = rs.getLong(idx++);
				// getLong returns 0 for SQL null, so wasNull decides whether a route control is
				// attached; a null column yields a null route control rather than id 0.
				ih.setRouteControl(rs.wasNull() ? null : new RouteControl(idRouteControl));
				// the parent invoice header is only read for a credited invoice header
				long creditedInvoiceHeaderId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setCreditedInvoiceHeader(new InvoiceHeader(creditedInvoiceHeaderId));
					// The parent header column is read only when a credited header exists;
					// otherwise idx is still advanced so the following columns stay aligned with
					// the select list.
					ih.getCreditedInvoiceHeader().setParentInvoiceHeaderID(rs.getLong(idx++));
				} else {
					// Skips column 9 without reading it, keeping idx at 10 for PAYTHISAMOUNT.
					idx++;
				}
				ih.setPayThisAmount(rs.getDouble(idx++));
				long idCustomer = rs.getLong(idx++);
				// DELTOCUSTOMERNUMBER is read only when DELTOCUSTOMER_LINK_ID is not null; it is
				// the last column, so idx is not advanced after it.
				if (!rs.wasNull()) {
					ih.setCustomer(new Customer(idCustomer));
					ih.getCustomer().setNumber(rs.getLong(idx));
				}
				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	@Override
	public boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// count(1) always returns one row, so the not-next branch is only defensive; any
			// header with a zero tax status makes the result true.
			String sqlStatement = "select count(1)" +
					"   from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE" +
					"  where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" +
					"    and IH.ROUTECONTROL_ID = ?" +
					"    and IHE.TAXSTATUS = 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns without throwing; the answer is then
		// false.
		return false;
	}

	@Override
	public List<DTORebillSalesNote> getInfoRebillSalesNote(long invoiceHeaderId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORebillSalesNote> rebillSalesNoteList = new ArrayList<>();

		try {
			// Sales notes of work orders without sales wearers
			String sqlString = "select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
					"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
					"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from INVOICELINE IL" +
					"   join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"   join ROUTETRANSACTION RT on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
					"   join GARMENTSALESHISTORY GSH " +
					"    on GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
					"     and GSH.PRODUCT_LINK_ID = ILP.PRODUCT_LINK_ID" +
					"     and GSH.SIZEDEFINITION_LINK_ID = ILP.SIZEDEFINITION_LINK_ID" +
					"     and GSH.SALESPRICE = IL.PRICE" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where  RT.INVOICEHEADER_ID = ?" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS <> 'Y' " +
					// Emblem lines without product, for work orders without sales wearers
					"union select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
					"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
					"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from GARMENTSALESHISTORY GSH" +
					"   join ROUTETRANSACTION RT on RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
					"   join INVOICELINE IL on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
					"   join INVOICELINEVARIOUS ILV on RT.INVOICELINE_ID = ILV.INVOICELINE_ID" +
					"   join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID" +
					"   join PRODUCT P on GSH.PRODUCT_LINK_ID = P.PRODUCT_ID" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where RT.INVOICEHEADER_ID = ?" +
					"    and WOLE.PRODUCT_ID is null" +
					"    and P.TYPEOFMERCHANDISE = 2" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS <> 'Y' " +
					// Sales notes of work orders with sales wearers
					"union select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
					"        IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID," +
					"        PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID," +
					"        GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from GARMENTSALESHISTORY GSH" +
					"   join ROUTETRANSACTION RT on RT.INVOICELINE_ID = GSH.INVOICELINE_ID and RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
					"   join INVOICELINE IL on IL.INVOICELINE_ID = GSH.INVOICELINE_ID" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where RT.INVOICEHEADER_ID = ?" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS = 'Y' ";
			stmt = conn.prepareStatement(sqlString);
			// The same header id binds all three placeholders, one per branch of the union, in the
			// order the branches appear.
			stmt.setLong(1, invoiceHeaderId);
			stmt.setLong(2, invoiceHeaderId);
			stmt.setLong(3, invoiceHeaderId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				DTORebillSalesNote infoRebill = new DTORebillSalesNote();
				infoRebill.setRouteTransactionId(rs.getLong(idx++));
				// NUMBERVALUE10 is compared with 707 to mark a full credit; any other value,
				// including null read as 0, gives a partial credit.
				infoRebill.setFullCredit(707 == rs.getLong(idx++));
				infoRebill.setInvoiceHeaderId(rs.getLong(idx++));
				infoRebill.setInvoiceLineId(rs.getLong(idx++));
				infoRebill.setAdjustmentBilledQty(rs.getLong(idx++));
				infoRebill.setPrice(rs.getDouble(idx++));
				infoRebill.setGarmentSalesHistoryId(rs.getLong(idx++));
				infoRebill.setPackingNoteLineId(rs.getLong(idx++));
				infoRebill.setPackingNoteId(rs.getLong(idx++));
				infoRebill.setWorkOrderId(rs.getLong(idx++));
				infoRebill.setWorkOrderLineEmblemId(rs.getLong(idx++));
				// The string comparison puts the literal first, so a null SALESWEARERS gives false
				// rather than an exception.
				infoRebill.setSalesWearer("Y".equals(rs.getString(idx)));
				rebillSalesNoteList.add(infoRebill);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rebillSalesNoteList;
	}

	@Override
	public void updateAdjustmentsToLostRevenueTrackingValues(long invoiceHeaderID) throws ServerArchipelException {
		// Adds the adjusted quantities of the invoice's route transactions to the billed quantity of its lost revenue lines
		final boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The filter fragment is appended twice when UNFCUSTOM is on, inside the sum and
			// inside the exists clause, and adds no placeholder, so the only bind parameters stay
			// header id, user id and timestamp in that order.
			String sqlStatement = " merge into NOTCHARGEDINVOICELINE NCIL_UPDATE" +
					"                   using (select NCIL.NOTCHARGEDINVOICELINE_ID," +
					"                                 nvl((select sum(case when rt.NUMBERVALUE1 <> 0 then rt.NUMBERVALUE1" +
					"                                                      else round(rt.DOUBLEVALUE1 / IL.PRICE)" +
					"                                                 end)"
					+ sqlFilterByRouteTransactionsToAdjustNotChargedLines(hasUNFCUSTOM)
					+ "                                      ),0) as NEW_BILLEDQTY" +
					"                            from NOTCHARGEDINVOICELINE NCIL" +
					"                            join INVOICEHEADER IH on IH.INVOICEHEADER_ID = NCIL.INVOICEHEADER_ID" +
					"                            join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = NCIL.INVOICELINETYPE_ID and IL.INVOICELINESUBTYPE = NCIL.INVOICELINESUBTYPE" +
					"                            join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID and ILP.WEAREREMPLOYMENT_LINK_ID = NCIL.WEAREREMPLOYMENT_LINK_ID " +
					"                            and ILP.PRODUCT_LINK_ID = NCIL.PRODUCT_LINK_ID and ILP.SIZEDEFINITION_LINK_ID = NCIL.SIZEDEFINITION_LINK_ID and ILP.FINISHINGMETHOD_ID = NCIL.FINISHINGMETHOD_ID" +
					"                           where NCIL.NOCHARGEREASONTYPE = 3 " + // Lost Revenue
					"                            and IL.INVOICELINETYPE_ID = 9"
			+ (hasUNFCUSTOM ?
					"             and exists (select 1" + // at least one matching route transaction
					sqlFilterByRouteTransactionsToAdjustNotChargedLines(hasUNFCUSTOM) +
					")" : "") +
					"                             and IH.INVOICEHEADER_ID = ?" +
					") NCIL_CURSOR" +
					"                      on (NCIL_CURSOR.NOTCHARGEDINVOICELINE_ID = NCIL_UPDATE.NOTCHARGEDINVOICELINE_ID)" +
					"                   when matched then update " +
					"                    set BILLEDQTY = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY)," +
					"                         AMOUNT = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY) * PRICE," +
					"                         SYSTEMUSER_ID = ?," +
					"                         TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Without UNFCUSTOM every route transaction on the line is counted; with it only types 701 and
	 * 702. The fragment refers to the aliases IH and IL, so it only works inside a query that
	 * defines both.
	 */
	private static String sqlFilterByRouteTransactionsToAdjustNotChargedLines(final boolean hasUNFCUSTOM) {
		return "               from ROUTETRANSACTION RT" +
				"              where RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
				"                and RT.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ (hasUNFCUSTOM ? "   and RT.ROUTETRANSACTIONTYPE_ID in (701,702)" : "");
	}

}
