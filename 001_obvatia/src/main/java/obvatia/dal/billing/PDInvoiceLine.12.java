package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	@Override
	public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long parentInvoiceHeaderID, boolean isLayout2, int selectType, Language lang, boolean loadCostReportLines, boolean sumUpLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();

		long prevCustID = -1;

		try {
			String sqlStatement = "select ilp.invoiceline_id, ilv.invoiceline_id, ih.invoiceheader_id, \n" +
					"       il.code, il.description, ilt.invoicelinetype_id, ilt.type, il.invoicelinesubtype, " +
					" il.billedqty, il.price, il.discountpercentage, il.amount " +
					" , (case when il.invoicelinetype_id = 12 " +
					" or il.invoicelinetype_id = 6 then \n" +
					"           (select coalesce(ilstd.description, ilst.factorydescription)\n" +
					"                   from  invoicelinesubtype ilst, invoicelinesubtype_desc ilstd\n" +
					"                   where il.invoicelinesubtype = ilst.subtype\n" +
					"                         and ilst.invoicelinesubtype_id = ilstd.invoicelinesubtype_id\n" +
					"			 			 and il.invoicelinetype_id = ilst.invoicelinetype_id\n" +
					"                         and ilstd.Language_Id = ? )\n" +
					"           else (select iltd.description from invoicelinetype_desc iltd \n" +
					"                           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?) " +
					" \n          end) " +
					" \n       , (select iltd.description from invoicelinetype_desc iltd \n" +
					"                                   where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)"+
					"       , ilv.percentage " +
					" \n      , ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod " +
					" \n      , ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription " +
					" \n      , ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription " +
					" \n      , ilp.deliveryschemecode \n" +
					" , (select MAX(tiv.percentage) from invoiceheader tih, invoiceline til, invoicelinevarious tiv \n " +
					" where " + (invoiceHeaderID > 0 ? "                tih.invoiceheader_id = " + invoiceHeaderID + " and \n " : "                tih.parentinvoiceheader_id = " + parentInvoiceHeaderID + " and \n ") + "                tih.invoiceheader_id = til.invoiceheader_id " +
					"and \n                 til.invoiceline_id = tiv.invoiceline_id and \n" +
					" \n                 til.code = il.taxgroupcode and \n" +
					" \n                 til.invoicelinetype_id = 18 ) \t\t\t\t" +
					" , delto.customer_id " +
					" from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
					"                     left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id \n" +
					"      , invoiceheader ih, businessunit ibu \n" +
					"      , plantinvoicelinetype pilt, invoicelinetype ilt \n" +
					"      , customer delto, businessunit bu \n" +
					" where il.invoiceheader_id = ih.invoiceheader_id \n" +
					"       and ih.invoicebusinessunit_id = ibu.businessunit_id \n" +
					"       and ibu.plant_id = pilt.plant_id \n" +
					"       and pilt.invoicelinetype_id = il.invoicelinetype_id \n" +
					"       and ilt.invoicelinetype_id = il.invoicelinetype_id \n" +
					"       and delto.customer_id = ih.deltocustomer_link_id \n" +
					"       and delto.defaultbusinessunit_id = bu.businessunit_id \n ";

			// Each appended "?" must match the binding order further down: three language ids,
			// then the header id, then selectType only when it is non-zero.
			if (invoiceHeaderID > 0) {
				sqlStatement = sqlStatement + " and ih.invoiceheader_id = ? ";
				// A positive selectType keeps only that line type and a negative one excludes it.
				// Zero adds no type filter and binds no extra parameter.
				if (selectType > 0) {
					sqlStatement = sqlStatement + "      and ilt.type = ? \n ";
				}
				if (selectType < 0) {
					sqlStatement = sqlStatement + "      and ilt.type <> ? \n ";

				}
			} else if (selectType == 18) {
				// With no header id and selectType 18, the header filter binds
				// parentInvoiceHeaderID to ih.invoiceheader_id, so the parent header itself is
				// read, restricted to type 18.
				sqlStatement = sqlStatement + " and ih.invoiceheader_id = ? and ilt.type = ? \n ";

			} else {

				// Without a header id, the children of the parent are read; the parent row itself
				// is excluded by the <> condition.
				sqlStatement = sqlStatement + " and ih.parentinvoiceheader_id = ? and ih.invoiceheader_id <> ih.parentinvoiceheader_id ";
				if (selectType > 0) {
					sqlStatement = sqlStatement + "      and ilt.type = ? \n ";
				}
				if (selectType < 0) {
					sqlStatement = sqlStatement + "      and ilt.type <> ? \n ";
				}
			}


			// Summing up further down only merges adjacent rows, so this order is what brings
			// similar product lines of one delivery customer together.
			sqlStatement = sqlStatement +
					"order by " + (isLayout2 ? " ih.invoicenumber, " : " ") + "   bu.code, ih.deltocustomernumber,"+
					(invoiceHeaderID < 0 ? "ih.splitupcode," : "") +

					" pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode" +

					" , (select min(cri.year*100 + cri.week) from costreportinfo cri where cri.invoiceline_id = il.invoiceline_id) ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// The three language ids fill the placeholders in the order they appear in the select
			// list.
			stmt.setLong(idx++, lang.getID());	//subtype description (type 12 or 6)
			stmt.setLong(idx++, lang.getID());	//type description (other types)
			stmt.setLong(idx++, lang.getID());	//type description column

			if (invoiceHeaderID > 0) {
				stmt.setLong(idx++, invoiceHeaderID);
			} else {
				stmt.setLong(idx++, parentInvoiceHeaderID);
			}

			if (selectType != 0) {
				stmt.setInt(idx++, selectType);
			}

			InvoiceLine line = null;
			InvoiceLine prevLine = null;
			long id = -1;
			double price = 0;

			// The column index is reset for every row and advanced once per select column, so
			// every read or skip below must keep it in step with the select list.
			for (rs = stmt.executeQuery(); rs.next();) {
				idx = 1;
				id = rs.getLong(idx++);	//invoiceline_id

				// A non-null invoicelineproduct id marks a product line; otherwise the
				// invoicelinevarious id is taken as the line id.
				if (!rs.wasNull()) {
					line = new InvoiceLineProduct(id);
					idx++;	//from invoicevarious
				} else {
					id = rs.getLong(idx++);	//invoicevarious invoiceline_id
					line = new InvoiceLineVarious(id);
				}

				line.setInvoiceHeader(new InvoiceHeader(rs.getLong(idx++)));
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				line.getInvoiceLineType().setType(rs.getInt(idx++));
				line.setInvoiceLineSubType(rs.getLong(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				price = rs.getDouble(idx++);

				// wasNull refers to the last getDouble, so a null price is stored as 0 rather than
				// left unset.
				if (!rs.wasNull()) {
					line.setPrice(price);
				} else {
					line.setPrice(0d);
				}

				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				// The first description column is the subtype text for types 12 and 6, else the
				// type text. It is stored on the line type, and the plain type text goes to the
				// subtype description.
				line.getInvoiceLineType().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));//invoiceline_type_desc
				line.setInvoicelineSubTypeDescription(rs.getString(idx++));


				if (line instanceof InvoiceLineVarious) {
					((InvoiceLineVarious) line).setPercentage(rs.getDouble(idx++));
				} else {
					idx++;
				}

				if (line instanceof InvoiceLineProduct) {
					id = rs.getLong(idx++);	//product_link_id
					if (!rs.wasNull()) {
						((InvoiceLineProduct) line).setProduct(new Product(id));
					} else {
						((InvoiceLineProduct) line).setProduct(null);
					}

					((InvoiceLineProduct) line).setProductGroup(new ProductGroup());
					((InvoiceLineProduct) line).getProductGroup().setCode(rs.getString(idx++));	//ilp.productgroupcode
					((InvoiceLineProduct) line).getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));	//ilp.productgroupdescription
					((InvoiceLineProduct) line).setBillingMethod(rs.getInt(idx++));

					id = rs.getLong(idx++);	//sizedefinition_link_id
					if (!rs.wasNull()) {
						((InvoiceLineProduct) line).setSizeDefinition(new SizeDefinition(id));
						((InvoiceLineProduct) line).getSizeDefinition().setCode(rs.getString(idx++));	//sizecode
						((InvoiceLineProduct) line).getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));	//sizedescription
					} else {
						// With no size definition, its code and description columns are skipped to
						// keep the index aligned.
						idx++;
						idx++;
					}

					id = rs.getLong(idx++);	//finishingmethod_id
					if (!rs.wasNull()) {
						((InvoiceLineProduct) line).setFinishingMethod(new FinishingMethod(id));
						((InvoiceLineProduct) line).getFinishingMethod().setCode(rs.getString(idx++));	//finishingmethodcode
						((InvoiceLineProduct) line).getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));	//finishingmethoddescription
					} else {
						idx++;
						idx++;
					}

					((InvoiceLineProduct) line).setDeliverySchemeCode(rs.getString(idx++));	//deliveryschemecode
				}

				// The highest percentage of the type 18 lines whose code equals this line's tax
				// group code is stored as the adjustment billed quantity; no match gives 0.
				double prc = rs.getDouble(idx++);	//tax%
				if (rs.wasNull()) {
					line.setAdjustmentBilledQty(0);
				} else {
					line.setAdjustmentBilledQty(prc);
				}

				long custID = rs.getLong(idx++);

				if (loadCostReportLines) {
					// One extra query runs per line, giving one cost report entry per year and
					// week.
					line.setAllCostCenterReportLines(getCostReportInfoInvoiceLineRecordsForStralforsExport(line.getID()));
				} else {
					line.setAllCostCenterReportLines(null);
				}


				boolean changed = true;

				//Sum up all similar prd-lines
				if (sumUpLines) {
					// Only consecutive product lines can merge. prevLine stays on the first line
					// of a run, so any number of matching followers fold into it.
					if (prevLine != null && prevLine instanceof InvoiceLineProduct && line instanceof InvoiceLineProduct) {
						InvoiceLineProduct prevILP = (InvoiceLineProduct) prevLine;
						InvoiceLineProduct nowILP = (InvoiceLineProduct) line;

						// Lines merge only when the delivery customer, line type, product,
						// delivery scheme code, price and discount are all equal and non-null.
						// Price and discount are compared with exact double equality.
						if (prevCustID == custID &&
								prevILP.getInvoiceLineType().getID() == nowILP.getInvoiceLineType().getID() &&
								prevILP.getProduct() != null && nowILP.getProduct() != null &&
								prevILP.getProduct().getID() == nowILP.getProduct().getID() &&
								prevILP.getDeliverySchemeCode() != null && nowILP.getDeliverySchemeCode() != null &&
								prevILP.getDeliverySchemeCode().equals(nowILP.getDeliverySchemeCode()) &&
								prevILP.getPrice() == nowILP.getPrice() &&
								prevILP.getDiscountPercentage() == nowILP.getDiscountPercentage()) {

							prevLine.setBilledQty(prevLine.getBilledQty() + line.getBilledQty());
							prevLine.setAmount(prevLine.getAmount() + line.getAmount());

							prevLine.getAllCostCenterReportLines().addAll(line.getAllCostCenterReportLines());

							// A merged line is still added to the result but carries id -1, so
							// callers have to skip lines with that id. Its quantity and amount now
							// live in prevLine.
							line.setID(-1L);
							changed = false;
						}
					}
				}

				// Only an unmerged line becomes the new comparison base together with its
				// customer.
				if (changed) {
					prevLine = line;
					prevCustID = custID;
				}

				lines.add(line);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lines;
	}


	/**
	 * Returns the cost report figures of one invoice line, summed per year and week and ordered by
	 * year, then week. A line with no records gives an empty list.
	 */
	private ArrayList getCostReportInfoInvoiceLineRecordsForStralforsExport(long invoicelineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try {
			String sqlStatement = "select cri.year, cri.week, sum(cri.quantity), sum(cri.amount) \n" +
					" from costreportinfo cri \n" +
					" where cri.invoiceline_id = ? \n" +
					" group by cri.year, cri.week \n" +
					" order by cri.year, cri.week ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoicelineID);

			CostCenterReport ccr = null;

			for (rs = stmt.executeQuery(); rs.next();) {
				idx = 1;

				ccr = new CostCenterReport();
				ccr.setYear(rs.getInt(idx++));
				ccr.setWeek(rs.getInt(idx++));
				ccr.setQuantity(rs.getDouble(idx++));
				ccr.setAmount(rs.getDouble(idx++));

				lines.add(ccr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lines;
	}
}
