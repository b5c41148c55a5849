package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	private IPDProductListPerCustomer pdProductListPerCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public double getAmountOfInvoiceLinesWithNoAttachedPO(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		try {
			// Adjusted lines count with their adjusted amount instead of the original amount.
			String sqlStatement = "select sum(case " +
									" when IL.ADJUSTMENTREASON_ID is null then " +
									"  IL.AMOUNT " +
									" else " +
									"  IL.ADJUSTEDAMOUNT " +
									" end)" +
									" from INVOICEHEADER IH" +
									" join INVOICELINE IL" +
									"   on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
									" where IL.CONTRACTPURCHASEORDER_ID is null" +
									"   and IH.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID <> ?" +
									"  " +
									"   AND IL.EXTEND = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, invoiceHeaderID);
			// The same type value 18 selects the tax lines in getAllTaxLinesforHUTaxExport, so
			// this total leaves those lines out.
			stmt.setInt(index++, 18);
			stmt.setString(index, "Y");

			rs = stmt.executeQuery();

			// An aggregate query always yields one row, so the else branch is not reached; when no
			// lines match the sum is SQL null and getDouble reads it as 0.
			if (rs.next())
				return rs.getDouble(1);
			else
				return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return 0;
	}

	
	@Override
	public List<DTOInvoiceVATSummary> getAllTaxLinesforHUTaxExport(long invoiceHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceVATSummary> taxLines = new ArrayList<DTOInvoiceVATSummary>();

		try {
			String sqlStatement = "select IL.INVOICELINE_ID, IL.AMOUNT, ILV.OVERAMOUNT, ILV.PERCENTAGE, IH.ROUNDINGAMOUNT\n" 
								+ "  from INVOICEHEADER      IH,\n" 
								+ "       INVOICELINE        IL,\n" 
								+ "       INVOICELINEVARIOUS ILV,\n" 
								+ "       INVOICELINETYPE    ILT\n" 
								+ " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" 
								+ "   and IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" 
								+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\n" 
								+ "   and ILT.TYPE = ?\n" 
								+ "   and IH.INVOICEHEADER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 18);
			stmt.setLong(index++, invoiceHeaderID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				DTOInvoiceVATSummary taxLine = new DTOInvoiceVATSummary();
				taxLine.setInvoiceLineID(rs.getLong(index++));
				taxLine.setVatAmount(rs.getDouble(index++));
				taxLine.setOverAmount(rs.getDouble(index++));
				taxLine.setVatPercentage(rs.getDouble(index++));
				taxLine.setRoundingAmount(rs.getDouble(index++));

				taxLines.add(taxLine);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return taxLines;
	}

	@Override
	public boolean existsReplacementInvoicedForCustomer(long delToCustomerID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Status IDs are resolved per session locale and concatenated into the SQL text rather
			// than bound.
			long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
			long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			stmt = conn.prepareStatement("select 1" +
					"\n  from INVOICEHEADER IH" +
					"\n where IH.DOCUMENTTYPE = 1" +
					"\n   and IH.INVOICETYPE = 1" +
					"\n   and IH.INVOICEFREQUENCY_ID = 0" +
					"\n   and IH.STATUS_ID in ("+statusUnSettled+", "+statusSettled+")" +
					"\n    and IH.DELTOCUSTOMER_LINK_ID = ?" +
					"\n   and exists (select 1 from INVOICELINE IL where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
					"\n   and IL.INVOICELINETYPE_ID = 7" +
					"\n   and IL.EXTEND = 'Y')");

			stmt.setLong(1, delToCustomerID);

			rs = stmt.executeQuery();

			// Only existence matters, so the first row is enough.
			return rs.next();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}


	@Override
	public int sumOfDeliveredQtysForGarmentWash(long delToCustomer, long productID, long sizeID, long fmID, Date invoiceDate, int checkCOG) throws ServerArchipelException {
		// checkCOG 1 returns the non-COG quantity, 2 the COG quantity,
		// any other value both summed; -1 on error
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			long settledStatusID = appServerCache.getStatusID("IN", "2", getSession()
					.getLocale());
			long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession()
					.getLocale());
			// The module setting decides below whether all non-cancelled invoices count or only
			// settled ones.
			boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
			String sqlStatement = "select sum(PNL.DELIVEREDAMOUNT - PNL.DELIVEREDCOGQTY), sum(PNL.DELIVEREDCOGQTY)"
					+ " from PACKINGNOTELINE PNL, PACKINGNOTE PN, PACKINGNOTELINEDELIVINV PLD"
					+ " where PNL.PACKINGNOTELINE_ID = PLD.PACKINGNOTELINE_ID "
					+ "  and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ "  and PNL.INVOICEHEADER_ID is null"
					+ "  and PNL.PRODUCT_ID = ?"
					+ (sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "and pnl.sizedefinition_id = ? " : "")
					+ "  and PNL.FINISHINGMETHOD_ID = ?"
					+ "  and exists (select 1"
					+ "         from INVOICELINE        IL,"
					+ "              INVOICELINEPRODUCT ILP,"
					+ "              INVOICELINETYPE    ILT,"
					+ "              INVOICEHEADER      IH,"
					+ "              WEAREREMPLOYMENT   WE"
					+ "        where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID"
					+ "          and ILP.INVOICELINE_ID = IL.INVOICELINE_ID"
					+ "          and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
					+ "          and PLD.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
					+ "          and ILT.TYPE = ?"
					+ "          and IL.EXTEND = 'N'"
					+ "          and IH.DELTOCUSTOMER_LINK_ID = ?"
					+ "          and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID"
					+ "          and PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID"
					+ "          and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID" + (hasAUSCUSTOM ?
					// With AUSCUSTOM every status except cancelled counts
					"   and IH.STATUS_ID <> " + cancelledStatusID :
					// Otherwise only settled invoices count
					"   and IH.STATUS_ID = " + settledStatusID)
					// Limits the search to the 30 days before the invoice date
					+ "   \t\t\t\tand IH.INVOICEDATE > ?" +
						"    \t\t\t\tand IH.INVOICEDATE < ?" +
								"        and (NVL(ILP.WEAREREMPLOYMENT_LINK_ID, 0) = 0 or" +
									"        (WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID and" +
											"       WE.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID)))";

			stmt = con.prepareStatement(sqlStatement);

			int count = 0;
			int countCOG = 0;
			int idx = 1;
			stmt.setLong(idx++, productID);
			// Bound only when the size clause was added to the statement, so the parameter
			// positions after it depend on the same comparison made while building the SQL.
			if (sizeID != pdProductListPerCustomer.getSpecialSizeID())
				stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, delToCustomer);
			
			// The window is open on both ends: dates exactly 30 days before or equal to
			// invoiceDate are excluded, e.g. invoice date 31 March covers 2 to 30 March only.
			stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(invoiceDate, -30));
			stmt.setDate(idx++, invoiceDate);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				count = rs.getInt(1);
				countCOG = rs.getInt(2);
			}

			// The first sum already excludes the COG quantity, so checkCOG 1 gives the non-COG
			// part and any value other than 1 or 2 adds both back; with no matching rows both sums
			// are SQL null and read as 0.
			return checkCOG == 1 ? count : (checkCOG == 2) ? countCOG
					: count + countCOG;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after the exception handler returns without throwing, which marks an error
		// apart from a real zero total.
		return -1;
	}


	@Override
	public Map<String, Integer> getSumOfDeliveredQtysForWashProductGroupedByProductSizeWearerEmployment(long delToCustomer,
			long productID, long sizeID, long fmID, Date invoiceDate, int checkCOG) throws ServerArchipelException {
		// Like sumOfDeliveredQtysForGarmentWash, but returns a Map keyed
		// by wearer employment and size with the quantity as value

		Map<String, Integer> qtyPerWearerEmployment = new HashMap<String, Integer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			long wearerEmploymentID = -1;

			long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);

			long specialSizeID = pdProductListPerCustomer.getSpecialSizeID();

			String sqlStatement = "  select ILP.WEAREREMPLOYMENT_LINK_ID,"
					+ "          ILP.PRODUCT_LINK_ID, \r\n"
					+ "         ILP.SIZEDEFINITION_LINK_ID, \r\n"
					+ "         sum(ILP.DELIVEREDQTY) \r\n"
					+ "  from INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH \r\n"
					+ " where IL.INVOICELINETYPE_ID = 2\r\n"
					+ "   and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
					+ "   and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "   and IL.EXTEND = 'N'\r\n"
					+ "   and IH.DELTOCUSTOMER_LINK_ID = ? "
					+ "\r\n" + (hasAUSCUSTOM ? "   and IH.STATUS_ID <> " + cancelledStatusID : "   and IH.STATUS_ID = " + settledStatusID)
					+ " \r\n"
					// Limits the search to the 30 days before the invoice date
					+ "   and IH.INVOICEDATE > ? "
					+ "\r\n"
					+ "    and IH.INVOICEDATE < ? "
					+ "\r\n"
					+ "    and ILP.PRODUCT_LINK_ID = ? "
					+ "\r\n";

			if (checkCOG == 2)
				sqlStatement += "and IL.INVOICELINESUBTYPE = 15\r\n ";
			else if (checkCOG == 1)

				sqlStatement += "and (ILP.WEAREREMPLOYMENT_LINK_ID is not null and IL.INVOICELINESUBTYPE = 1"
						+ "\r\n or ILP.WEAREREMPLOYMENT_LINK_ID is null and IL.INVOICELINESUBTYPE = 0"
						+ ")\r\n";

			// This size filter and its bind below must agree on the same specialSizeID comparison,
			// or the parameter indexes shift and every later bind lands on the wrong placeholder.
			sqlStatement += (sizeID != specialSizeID ? "   and ILP.SIZEDEFINITION_LINK_ID = ? " + "\r\n" : "")
					+ "   and ILP.FINISHINGMETHOD_ID =  ? "
					+ "\r\n"
					+ "  and exists"
					+ "\r\n"
					+ "   (select * from PACKINGNOTELINE PNL, PACKINGNOTE PN, PACKINGNOTELINEDELIVINV PLD "
					+ "\r\n"
					+ "     where PNL.PACKINGNOTELINE_ID = PLD.PACKINGNOTELINE_ID "
					+ "\r\n"
					+ "       and PLD.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
					+ "\r\n"
					+ "       and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
					+ "\r\n"
					+ "       and PNL.INVOICEHEADER_ID is null "
					+ "\r\n"
					+ "       and ILP.PRODUCT_LINK_ID = PNL.PRODUCT_ID"
					+ "\r\n"
					+ "       and ILP.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID "
					+ "\r\n"
					+ "       and ILP.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) "
					+ "\r\n   group by \n          ILP.WEAREREMPLOYMENT_LINK_ID, \r\n          ILP.PRODUCT_LINK_ID, \r\n          ILP.SIZEDEFINITION_LINK_ID ";

			stmt = con.prepareStatement(sqlStatement);

			int count = 0;

			int idx = 1;

			// Bind order follows the text order of the statement: customer, the two dates,
			// product, then the optional size and finishing method; the COG subtype clauses above
			// add no parameters.
			stmt.setLong(idx++, delToCustomer);
			stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(invoiceDate, -30));
			stmt.setDate(idx++, invoiceDate);
			stmt.setLong(idx++, productID);

			if (sizeID != specialSizeID)
				stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, fmID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				wearerEmploymentID = rs.getLong(1);
				long concreteSizeID = rs.getLong(3);
				count = rs.getInt(4);
				// Key is made of the wearer employment ID and the size ID
				String key = String.valueOf(wearerEmploymentID) + "*" + concreteSizeID;
				qtyPerWearerEmployment.put(key, count);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qtyPerWearerEmployment;
	}

	@Override
	public Map<Date, Integer> countQuantitiesPerDeliveredDay(long delToCustomer, long productID, long sizeID, long fmID,
			Date invoiceDate, Date lastBilledDate, long wearerInventoryID) throws ServerArchipelException {
		// Returns a Map of quantities per delivery day.
		Map<Date, Integer> qtyPerDeliveryDay = new HashMap<Date, Integer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);

		try {
			long settledStatusID = appServerCache.getStatusID("IN", "2", getSession()
					.getLocale());
			long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession()
					.getLocale());

			String sqlStatement = "select IH.INVOICEDATE, ILP.DELIVEREDQTY"
					+ " from INVOICEHEADER IH "
					+ " join INVOICELINE IL on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
					+ " join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
					+ " join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
					+ " join WEARERINVENTORY WI on WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID"
					+ " where ILT.TYPE = ? "
					+ " and IL.EXTEND = 'N' "
					+ (hasAUSCUSTOM ? "and IH.STATUS_ID <> ? " : " and IH.STATUS_ID = ? \n")
					+ " and IH.DELTOCUSTOMER_LINK_ID = ? "
					+ " and IH.INVOICEDATE < ? "
					+ (lastBilledDate != null ? " and IH.INVOICEDATE > ?" : " ")
					+ " and WI.WEARERINVENTORY_ID = ? "
					+ " and ILP.PRODUCT_LINK_ID = ? "
					+ " and ILP.SIZEDEFINITION_LINK_ID = ? "
					+ " and ILP.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, 1L);
			// The same placeholder carries the cancelled status with AUSCUSTOM, where it is
			// excluded, and the settled status otherwise, where it is required; the comparison
			// operator is chosen in the SQL text.
			if (!hasAUSCUSTOM)
				stmt.setLong(idx++, settledStatusID); // All other customers only the
										// "Settled" status
			else
				stmt.setLong(idx++, cancelledStatusID);
			stmt.setLong(idx++, delToCustomer);

			stmt.setDate(idx++, invoiceDate);
			// Bound only when the lower-bound clause exists in the statement; with a null
			// lastBilledDate every earlier invoice before invoiceDate is counted.
			if (lastBilledDate != null)
				stmt.setDate(idx++, lastBilledDate);

			stmt.setLong(idx++, wearerInventoryID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, fmID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Lines from the same invoice date overwrite each other, so only one quantity per
				// day survives in the map.
				qtyPerDeliveryDay.put(rs.getDate(1), rs.getInt(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qtyPerDeliveryDay;
	}

	@Override
	public void removeCreditInvoiceLineIDFromOriginalLines(long creditInvoiceheaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Clears the back-reference on every original line whose credit line belongs to the
			// given credit invoice, so the originals no longer point at it.
			String sqlStatement = " update INVOICELINE " + " set CREDITINVOICELINE_ID = null " + " where CREDITINVOICELINE_ID in "
					+ " (select IL.INVOICELINE_ID from INVOICELINE IL where IL.INVOICEHEADER_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, creditInvoiceheaderID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select count(*) " +
					"  from INVOICEHEADER IH " +
					"  join INVOICELINE IL " +
					"    on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
					" where IL.CONTRACTPURCHASEORDER_ID = ? " +
					"   and IH.STATUS_ID != ?  " ; 
			
			stmt = con.prepareStatement(sqlStatement);
			long invoiceStatusIdCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			stmt.setLong(1, contractPurchaseOrderId);
			stmt.setLong(2, invoiceStatusIdCancelled);

			rs = stmt.executeQuery();

			int count = 0;
			
			if (rs.next())
				count = rs.getInt(1);

			// Any non-cancelled invoice with a line on this purchase order counts as linked.
			return count > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public boolean isWeeklySpecialChargeAlreadyBilled(long delToCustomerID, String specialChargeCode, Date startDate, Date endDate) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn
					.prepareStatement("select IL.INVOICELINE_ID"
							+ " from INVOICELINE IL,"
							+ "  INVOICEHEADER IH"
							+ " where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
							+ "   and IH.DOCUMENTTYPE = 1 "
							+ " and IH.INVOICETYPE = 1 "
							+ " and IH.STATUS_ID <> ? "
							+ "   and IL.INVOICELINETYPE_ID = 16 "
							+ " and IL.EXTEND = 'Y' "
							+ " and IL.CODE = ? "
							+ "  and IH.DELTOCUSTOMER_LINK_ID = ? "
							+ "  and IH.INVOICEDATE >= ? "
							+ "  and IH.INVOICEDATE <= ? "
					);

			int idx = 1;

			// Every status except cancelled counts
			stmt.setLong(idx++, getCancelledInvoiceStatusID());
			stmt.setString(idx++, specialChargeCode);
			stmt.setLong(idx++, delToCustomerID);


			stmt.setDate(idx++, startDate);
			stmt.setDate(idx++, endDate);

			rs = stmt.executeQuery();

			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	@Override
	public InvoiceLine getInvoiceLine(long id) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLine invoiceLine = null;
		try {

			// The where clause on ILP turns the outer join into an inner one: a row comes back
			// only when a product line exists, and that decides the subclass created below.
			String sqlStatement = "select ILP.PRODUCT_LINK_ID from INVOICELINE IL left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"\nwhere ILP.INVOICELINE_ID = ? " ;
			
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			if(rs.next()){
				invoiceLine = new InvoiceLineProduct(id);
			}else{
				invoiceLine = new InvoiceLineVarious(id);
			}
			// Loading happens for both subclasses, so a line id with no product row is loaded as a
			// various line even if no such line exists.
			load(invoiceLine);

			return invoiceLine;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// After a handled error this returns null if the failure came before the subclass was
			// chosen, or a possibly partly loaded line otherwise.
			return invoiceLine;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
