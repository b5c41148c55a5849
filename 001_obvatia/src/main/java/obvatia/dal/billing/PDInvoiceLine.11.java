package obvatia.dal.billing;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	/**
		 This method returns a list of different invoicelines, which will all be
		 combined in one invoiceline on the consolidated invoice. Every invoiceline
		 is a representation for all the identical invoicelines from the deliveries
		 that belong to the same consolidated invoice.
	 */
	@Override
	public ArrayList getAllLinesForConsolidatedVolvoExport(long parentInvoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try {
			// Lines are grouped on every non-summed column, so identical lines from the child
			// invoices collapse into one row with summed quantity and amount. For example, two
			// deliveries with 3 and 5 of the same code at 2.0 give one row with quantity 8 and
			// amount 16.0.
			String sqlStatement = "select il.code, il.description, il.price, il.discountpercentage, \n" +
					"        sum(il.billedqty), sum(il.amount), \n" +
					"        il.taxgroupcode \n" +
					" from invoiceheader ih, invoiceline il, invoicelinetype ilt \n" +
					" where ih.invoiceheader_id = il.invoiceheader_id \n" +
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n" +
					"       and ilt.type <> ? \n" +
					"       and il.extend = 'Y' \n" +
					"       and ih.parentinvoiceheader_id = ? group by il.invoicelinetype_id, il.invoicelinesubtype, il.code, il.description, il.taxgroupcode, il.price, il.discountpercentage ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			double price = 0.0;
			String str = null;
			// Type 18 is left out here; getAllTaxLinesForVolvoExport reads only that type, so the
			// two exports never pick up the same line.
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, parentInvoiceHeaderID);

			InvoiceLineProduct line = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				//create all the lines for each query
				idx = 1;
				line = new InvoiceLineProduct();

				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));

				price = rs.getDouble(idx++);
				// getDouble returns 0 for SQL NULL, so wasNull is checked right after the read and
				// before the next column is read.
				if (!rs.wasNull())
					line.setPrice(price);
				else
					line.setPrice(0.0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));

				str = rs.getString(idx++);
				// str != null already covers the SQL NULL case; a null tax group code leaves the
				// line with no TaxGroup instead of one with an empty code.
				if (!rs.wasNull() && str != null) {
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				} else
					line.setTaxGroup(null);
				lines.add(line);
			}
		}
		catch (Exception e) {
			// Errors are passed to the handler and are not rethrown here, so the caller may get
			// the lines read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	@Override
	public ArrayList getAllLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try {
			String sqlStatement = "select ilp.invoiceline_id, ilp.product_link_ID, ilp.sizedefinition_link_id, ilp.finishingmethod_id, il.code, il.description, il.price, il.discountpercentage, \n" +
					"        il.billedqty, il.amount, \n" +
					"        il.taxgroupcode \n" +
					" from invoiceheader ih, invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id, invoicelinetype ilt \n" +
					" where ih.invoiceheader_id = il.invoiceheader_id \n" +
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n" +
					"       and ilt.type <> ? \n" +
					"       and il.extend = 'Y' \n" +
					"       and ih.invoiceheader_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			double price = 0.0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);

			InvoiceLineProduct line = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				//create all the lines for each query
				idx = 1;
				// The invoiceline_id from the outer join decides whether product links are set; a
				// null here means a plain invoice line without product data.
				if (rs.getString(idx) != null) {
					line = new InvoiceLineProduct(Integer.parseInt(rs.getString(idx++)));
					line.setProduct(new Product(rs.getLong(idx++)));
					line.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					line.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				}
				else {
					line = new InvoiceLineProduct();
					// Product columns are null for lines with no invoicelineproduct row (left
					// outer join), so the four product columns are skipped to keep idx aligned
					// with code, description and the rest.
					idx += 4;
				}

				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));

				price = rs.getDouble(idx++);
				if (!rs.wasNull())
					line.setPrice(price);
				else
					line.setPrice(0.0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));

				str = rs.getString(idx++);
				if (!rs.wasNull() && str != null) {
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				} else
					line.setTaxGroup(null);
				lines.add(line);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	@Override
	public ArrayList getAllTaxLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try {
			String sqlStatement = "select il.code, il.description, il.amount, ilv.overamount, ilv.percentage \n" +
					" from invoiceheader ih, invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n" +
					" where ih.invoiceheader_id = il.invoiceheader_id \n" +
					"       and il.invoiceline_id = ilv.invoiceline_id \n" +
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n" +
					"       and ilt.type = ? \n" +
					"       and ih.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			double price = 0.0;
			String str = null;
			// Same type value that the line exports exclude, so every non-extended type 18 line of
			// the header is returned here as a tax line.
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);

			InvoiceLineVarious line = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				//create all the lines for each query
				idx = 1;
				line = new InvoiceLineVarious();

				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setAmount(rs.getDouble(idx++));

				// A NULL overamount or percentage becomes 0.0, as price does in the line exports.
				price = rs.getDouble(idx++);
				if (!rs.wasNull())
					line.setOverAmount(price);
				else
					line.setOverAmount(0.0);

				price = rs.getDouble(idx++);
				if (!rs.wasNull())
					line.setPercentage(price);
				else
					line.setPercentage(0.0);
				lines.add(line);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 Retreive the ID of the invoiceline of a unique item or a raggeditem of a wearerInventory
	 @param wiID - wearerInventoryID
	 @return the ID of the invoiceline, -1 if there are multiple instances of this
	 wearerinventory, 0 if no loss charge is streamed to invoicing
	 @exception ServerArchipelException
	 */
	@Override
	public long getInvoiceLineForLossCharge(long wiID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long invoiceID = 0;

		try {
			String sqlStatement = " select  uifi.losschargeinvoiceline_id from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi " +
					" where uinp.wearerinventory_id = ? and" +
					"   uinp.uniqueitem_id = uifi.uniqueitem_id and uifi.losschargeinvoiceline_id > 0 \n" +
					"UNION \n" +
					" select nu.losschargeinvoiceline_id from nonuniqueitem nu where nu.wearerinventory_id = ? and nu.losschargeinvoiceline_id > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
			stmt.setLong(2, wiID);

			rs = stmt.executeQuery();
			// The UNION removes duplicate IDs, so a second row means the unique and non-unique
			// items were charged on different invoice lines, and -1 is returned before the ragged
			// items are checked.
			if (rs.next()) {
				invoiceID = rs.getLong(1);
				//Check if there are more rows after this
				if (rs.next()) {
					return -1;
				}
			}
			// Closed here because rs and stmt are reassigned for the second query; the finally
			// block only closes the last pair.
			rs.close();
			stmt.close();

			//get the ID of the invoice from the items that are inside of garments
			sqlStatement = " select distinct ri.losschargeinvoiceline_id from raggeditem ri, weareremployment_link wel, wearerinventory wi " +
					"  where ri.losschargeinvoiceline_id <> 0 and ri.weareremployment_link_id = wel.weareremployment_link_id and " +
					" wel.weareremployment_id = wi.weareremployment_id " +
					" and  wi.wearerinventory_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
			rs = stmt.executeQuery();
			// Ragged items only count when no unique or non-unique item already gave an ID; if
			// both sources have one, the result is -1 even when the IDs are equal.
			if (rs.next()) {
				//woops, cannot have uniqueitems that have been streamed in more than only one invoice and that also
				// have raggeditems that were streamed in more than only one invoice
				if (invoiceID > 0)
					return -1;

				invoiceID = rs.getLong(1);
				if (rs.next()) {
					//woops, this cannot be from more than one invoice
					return -1;
				}
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Stays 0 when no row in either query has a loss charge line. The early returns of -1
		// still pass through the finally block, so the open result set and statement are closed.
		return invoiceID;
	}


	/**
	 * Get the product invoice lines of the settled correction invoices for the customer,
	 * business unit and period of the given invoice header.
	 */
	@Override
	public ArrayList getInvoiceLinesCorrection(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();
		// Status "IN"/"2" is looked up outside the try block, so a failure there is not passed to
		// ExceptionHandlerServer.
		long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());

		try {
			// Rows are summed per product, size, finishing, delivery scheme, cost center, year,
			// week and price. Correction invoices whose credited invoice is itself credited for
			// the same customer and period are left out by the NOT EXISTS.
			String sqlStatement = "select ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
					"       ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price, SUM(CRI.QUANTITY)\n" +
					"from INVOICELINEPRODUCT ILP, INVOICELINE IL, COSTREPORTINFO CRI, INVOICEHEADER correctionIH\n" +
					"WHERE IL.INVOICEHEADER_ID  = correctionIH.INVOICEHEADER_ID AND \n" +
					"      correctionIH.INVOICETYPE = ? AND correctionIH.DELTOCUSTOMER_LINK_ID = ? AND\n" +
					"      correctionIH.INVOICEBUSINESSUNIT_ID = ? AND correctionIH.STATUS_ID = ? AND\n" +
					"      correctionIH.STARTDATE = ? AND correctionIH.ENDDATE = ? AND\n" +
					"      not EXISTS (select finalCreditedIH.INVOICEHEADER_ID from INVOICEHEADER finalCreditedIH \n" +
					"              where finalCreditedIH.INVOICEHEADER_ID = correctionIH.creditedINVOICEHEADER_ID AND finalCreditedIH.CREDITED > 0 AND \n" +
					"              finalCreditedIH.DELTOCUSTOMER_LINK_ID = correctionIH.DELTOCUSTOMER_LINK_ID and\n" +
					"              finalCreditedIH.startdate  = correctionIH.startdate and finalCreditedIH.enddate = correctionIH.enddate) AND\n" +
					"     \n" +
					"     ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND \n" +
					"     CRI.INVOICELINE_ID = IL.INVOICELINE_ID AND IL.INVOICELINETYPE_ID = ? \n" +
					"    -- AND IL.INVOICELINESUBTYPE = 7 \n" +
					"          \n" +
					"\n" +
					"GROUP BY ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
					"ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price\n" +
					"ORDER BY ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
					"ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price";

			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is the invoice type, 7 the invoice line type; the order must match the
			// placeholders in the query above.
			stmt.setInt(1, 6);
			stmt.setLong(2, invoiceHeader.getCustomer().getID());
			stmt.setLong(3, invoiceHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(4, settledStatusID);
			stmt.setDate(5, invoiceHeader.getStartDate());
			stmt.setDate(6, invoiceHeader.getEndDate());
			stmt.setInt(7, 1);

			rs = stmt.executeQuery();

			while (rs.next()) {

				InvoiceLineProduct line = new InvoiceLineProduct();
				line.setProduct(new Product(rs.getLong(1)));
				line.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
				line.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				line.setDeliverySchemeCode(rs.getString(4));

				CostCenterReport ccr = new CostCenterReport();
				ccr.setCostCenter(new CostCenter(rs.getLong(5)));
				ccr.setYear(rs.getInt(6));
				ccr.setWeek(rs.getInt(7));
				line.setPrice(rs.getDouble(8));

				ccr.setQuantity(rs.getLong(9));

				// Every returned line holds exactly one cost center report, so lines for the same
				// product in different weeks or cost centers stay separate, in the ORDER BY order.
				line.setAllCostCenterReportLines(new ArrayList());
				line.getAllCostCenterReportLines().add(ccr);

				lines.add(line);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lines;
	}

	@Override
	public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long parentInvoiceHeaderID,
																												boolean isLayout2, int selectType,
																												Language lang, boolean loadCostReportLines)
			throws ServerArchipelException {
		// Overload that passes false for the extra trailing flag.
		return getAllInvoiceLinesForStralforsExport(invoiceHeaderID, parentInvoiceHeaderID,
				isLayout2, selectType, lang, loadCostReportLines, false);
	}
}
