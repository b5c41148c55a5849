package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public List<DTOWearerInventoryForInvoiceLine> getWearerInventoryIDForInvoiceLineTypeLoss(
			List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// Returns one entry per matching pair of a loss invoice line and a wearer inventory row.
		// Each entry holds the invoice line ID, the wearer inventory ID and the invoice header ID.
		// A line that matches several inventory rows appears once per row.
		List<DTOWearerInventoryForInvoiceLine> dtoWearerInventoryForInvoiceLines = new ArrayList<DTOWearerInventoryForInvoiceLine>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The header ID filter is built as SQL text, not bound, so it is the only variable part of
		// the statement besides the line type parameter.
		final String invoiceHeaderIDstmt = getEquivalentINStatement("IL.INVOICEHEADER_ID", invoiceHeaderIDs, false);

		try {
			// 9 == INVOICELINETYPE_ID LOSS
			final String stmtString_USU = "select IL.INVOICELINE_ID, WI.WEARERINVENTORY_ID, IL.INVOICEHEADER_ID\r\n"
					+ "  from INVOICELINE IL, INVOICELINEPRODUCT ILP, WEARERINVENTORY WI\r\n"
					+ " where IL.INVOICELINE_ID = ILP.INVOICELINE_ID\r\n"
					+ "   and WI.PRODUCT_ID = ILP.PRODUCT_LINK_ID\r\n"
					+ "   and WI.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\r\n"
					+ "   and WI.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID\r\n"
					+ "   and WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\r\n"
					+ "   and IL.INVOICELINETYPE_ID = ?\r\n" + "   and " + invoiceHeaderIDstmt;
			final String stmtString = stmtString_USU;

			stmt = con.prepareStatement(stmtString);
			// Binds the invoice line type for loss, as the comment in the statement notes.
			stmt.setLong(1, 9);

			rs = stmt.executeQuery();
			while (rs.next()) {
				dtoWearerInventoryForInvoiceLines
						.add(new DTOWearerInventoryForInvoiceLine(rs.getLong(1), rs.getLong(2), rs.getLong(3)));
			}
		} catch (Exception e) {
			// Errors go to the shared handler, and the rows collected so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dtoWearerInventoryForInvoiceLines;
	}

	/**
	 * Loads all invoice lines of a route control, ordered by invoice header. Descriptions are
	 * resolved in the given language and fall back to the factory description. Which columns are
	 * selected depends on three module and setting flags, so the read loop below must skip or read
	 * exactly the same columns in the same order.
	 */
	@Override
	public List<InvoiceLine> getInvoiceLinesByRouteControlForRA(long routeControlID, long languageID)
			throws ServerArchipelException {
		List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();

		final boolean isTaxDefinitionUS = this.systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());

		// Per-line tax attributes add three columns, amount, percentage and tax group description,
		// plus the INVOICELINETAX join. They are used only with the INVOICELINETAX module and a
		// non-US tax definition.
		final boolean shouldInvoiceLineTaxAttributesAppear = this.systemSettingsAndModulesMgr
				.hasModule(ABSModules.INVOICELINETAX) && isTaxDefinitionUS == false;

		final boolean showTotalTaxInvoiceLineExtraInfo = this.systemSettingsAndModulesMgr
				.hasModule(ABSModules.VERTEXTAX);

		// With RADATAINTEGRITYCHECKS = 1, five trailing columns are added, and a join to PRODUCT
		// on the line code.
		final boolean isDataIntegrityChecks = this.systemSettingsAndModulesMgr
				.getIntSettingValue("RADATAINTEGRITYCHECKS") == 1;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select ILP.INVOICELINE_ID,\r\n" + "       ILV.INVOICELINE_ID,\r\n"
					+ "\t\t\t\tIL.INVOICEHEADER_ID,\r\n" + "       IL.CODE,\r\n" + "       IL.DESCRIPTION,\r\n"
					+ "       IL.LINENUMBER,\r\n" + "       ILT.INVOICELINETYPE_ID,\r\n" + "       ILT.TYPE,\r\n"
					+ "       NVL((select ILTD.DESCRIPTION\r\n" + "             from INVOICELINETYPE_DESC ILTD\r\n"
					+ "            where ILTD.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\r\n"
					+ "              and ILTD.LANGUAGE_ID = ?),\r\n" + "           ILT.FACTORYDESCRIPTION) INVOICELINESUBTYPEDESCRIPTION,\r\n"
					+ "       ILT.TAXTYPE,\r\n" + "       IL.INVOICELINESUBTYPE,\r\n"
					+ "       NVL((select ILS_D.DESCRIPTION\r\n"
					+ "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS\r\n"
					+ "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID\r\n"
					+ "              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\r\n"
					+ "              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE\r\n"
					+ "              and ILS_D.LANGUAGE_ID = ?),\r\n" + "           (select ILS.FACTORYDESCRIPTION\r\n"
					+ "              from INVOICELINESUBTYPE ILS\r\n"
					+ "             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\r\n"
					+ "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) INVOICELINESUBTYPEDESCRIPTION,\r\n"
					+ "       IL.TAXTYPE,\r\n" + "       IL.BILLEDQTY,\r\n" + "       IL.ADJUSTMENTBILLEDQTY,\r\n"
					+ "       IL.PRICE,\r\n" + "       IL.DISCOUNTPERCENTAGE,\r\n" + "       IL.AMOUNT,\r\n"
					+ "       IL.ADJUSTMENTREASON_ID,\r\n" + "       IL.ADJUSTEDAMOUNT,\r\n"
					+ "       IL.EXTEND,\r\n" + "       IL.SUBJECTTOMINIMUM,\r\n" + "       IL.TAXGROUPCODE,\r\n"
					+ "       IL.LOSSWEEKSTOGO,\r\n"
					+ (shouldInvoiceLineTaxAttributesAppear
							? "       ILTA.AMOUNT,\r\n" + "       ILTA.PERCENTAGE,\r\n"
									+ "\t\t\t\t(select TG.DESCRIPTION\r\n" + "          from TAXGROUP TG\r\n"
									+ "         where TG.CODE = IL.TAXGROUPCODE\r\n"
									+ "           and TG.COUNTRY_ID = (select C.COUNTRY_ID from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)),"
							: "")
					+ (showTotalTaxInvoiceLineExtraInfo ? "\t\t\t\tILEXI.TOTALTAX,\r\n"
							+ "       ILEXI.TOTALTAXPERCENTAGE,\r\n" : "")
					+ "       ILV.PERCENTAGE,\r\n" + "       ILV.OVERAMOUNT,\r\n" + "       ILV.TRANSACTIONDATE,\r\n"
					+ "       ILV.TRANSACTIONTYPE,\r\n" + "       ILV.MINIMUMAMOUNT,\r\n"
					+ "       ILV.MAXIMUMAMOUNT,\r\n" + "       ILP.BILLINGMETHOD,\r\n"
					+ "       ILP.DELIVERYSCHEMECODE,\r\n" + "       ILP.DELIVEREDQTY,\r\n"
					+ "       ILP.INVENTORYQTY,\r\n" + "       ILP.ADJUSTMENTDELIVEREDQTY,\r\n"
					+ "       ILP.MINIMUMPERCENTAGE,\r\n" + "       ILP.MINIMUMQUANTITY,\r\n"
					+ "       ILP.PRODUCT_LINK_ID,\r\n" + "\t\t\t\tILP.PRODUCTSHORTDESCRIPTION,\r\n"
					+ "       SD.SIZEDEFINITION_ID,\r\n" + "       SD.CODE,\r\n"
					+ "       FM.FINISHINGMETHOD_ID,\r\n" + "       FM.CODE,\r\n"
					+ "       ILP.WEAREREMPLOYMENT_LINK_ID,\r\n"
					+ "       W.WEARER_ID,\r\n" + "       W.FULLNAME,\r\n" + "       W.WEARERNUMBER,\r\n"
					+ "       L.LOCKER_ID,\r\n" + "       L.BANK,\r\n"
					+ "       L.LOCKER,\r\n" + "       ILP.WEARERNAME,\r\n"
					+ "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + "       PLPC.MINIMUMFREQUENCY,\r\n"
					+ "       PLPC.SOILCOUNTMETHOD,\r\n" + "       PLPC.STRAIGHTEVENEXCHANGE,\r\n"
					+ "       PLPC.SRCMETHOD,\r\n" + "\t\t\t\tcase PLPC.SRCMETHOD\r\n"
					+ "         when 1 then\r\n" + "          PLPC.SRCPERCENTAGESOILCOUNT\r\n"
					+ "         when 2 then\r\n" + "          PLPC.SRCPERCENTAGEINVENTORY\r\n"
					+ "         when 4 then\r\n" + "          PLPC.SRCPERCENTAGEBILLEDQTY\r\n"
					+ "         else\r\n" + "          0\r\n" + "       end\r\n" +

					(isDataIntegrityChecks
							? "       , P.TYPEOFMERCHANDISE,\r\n"
									+ "       PLPC.SOILCOUNTMETHOD,\r\n"
									+ "       IH.INVOICETYPE,\r\n"
									+ "       IH.DELTOCUSTOMER_LINK_ID,\r\n"
									+ "       IH.INVOICEDATE"
							: "")

					+ "  from INVOICELINE IL\r\n" + "  join INVOICEHEADER IH\r\n"
					+ "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" + "  join INVOICELINETYPE ILT\r\n"
					+ "    on IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\r\n" + "  left join INVOICELINEPRODUCT ILP\r\n"
					+ "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\r\n" + "  left join WEAREREMPLOYMENT WEMP\r\n"
					+ "    on ILP.WEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + "  left join WEARER W\r\n"
					+ "    on WEMP.WEARER_ID = W.WEARER_ID\r\n" + "  left join SIZEDEFINITION SD\r\n"
					+ "    on ILP.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\r\n"
					+ "  left join FINISHINGMETHOD FM\r\n" + "    on ILP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n"
					+ "  left join LOCKER L\r\n" + "    on WEMP.LOCKER_ID = L.LOCKER_ID\r\n"
					+ "  left join PRODUCTLISTPERCUSTOMER PLPC\r\n"
					+ "    on ILP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n"
					+ "  left join INVOICELINEVARIOUS ILV\r\n" + "    on ILV.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
					+ (shouldInvoiceLineTaxAttributesAppear
							? "  left join INVOICELINETAX ILTA\r\n"
									+ "    on ILTA.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
							: "")
					+ (showTotalTaxInvoiceLineExtraInfo
							? "  left join INVOICELINEEXTRAINFO ILEXI\r\n"
									+ "    on ILEXI.INVOICELINE_ID = IL.INVOICELINE_ID"
							: "")
					+ (isDataIntegrityChecks ? "  left join PRODUCT P on P.CODE = IL.CODE" : "")+ " where IH.ROUTECONTROL_ID = ?\t"
			+ "ORDER BY IH.INVOICEHEADER_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// Parameter order follows the statement text: the type description language, the
			// subtype description language, then the route control.
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index, routeControlID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				InvoiceLine invoiceLine = null;
				// The kind of line depends on which left join matched. A product row gives an
				// InvoiceLineProduct, a various row gives an InvoiceLineVarious, and a various
				// match replaces a product match.
				long invoiceLineProductID = rs.getLong(index++);
				if (rs.wasNull() == false) {
					invoiceLine = new InvoiceLineProduct(invoiceLineProductID);
				}
				long invoiceLineVariousID = rs.getLong(index++);
				if (rs.wasNull() == false) {
					invoiceLine = new InvoiceLineVarious(invoiceLineVariousID);
				}
				invoiceLine.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
				invoiceLine.setCode(rs.getString(index++));
				invoiceLine.setDescription(rs.getString(index++));
				invoiceLine.setLineNumber(rs.getInt(index++));
				invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
				invoiceLine.getInvoiceLineType().setType(rs.getInt(index++));
				invoiceLine.getInvoiceLineType().setDescription(rs.getString(index++));
				// The line type carries a one-element description list holding only the resolved
				// text for the requested language.
				DescriptionObject descriptionObject = new DescriptionObject('X', new Language(languageID),
						invoiceLine.getInvoiceLineType().getDescription());
				invoiceLine.getInvoiceLineType().setAllDescriptions(new ArrayList<DescriptionObject>());
				invoiceLine.getInvoiceLineType().getAllDescriptions().add(descriptionObject);
				invoiceLine.getInvoiceLineType().setTaxType(rs.getInt(index++));
				invoiceLine.setInvoiceLineSubType(rs.getLong(index++));
				invoiceLine.setInvoicelineSubTypeDescription(rs.getString(index++));
				invoiceLine.setTaxType(rs.getInt(index++));
				invoiceLine.setBilledQty(rs.getDouble(index++));
				invoiceLine.setAdjustmentBilledQty(rs.getDouble(index++));
				invoiceLine.setPrice(rs.getDouble(index++));
				// A NULL price is stored as -999, so it stays distinct from a real price of 0.
				if (rs.wasNull()) {
					invoiceLine.setPrice(-999);
				}
				invoiceLine.setDiscountPercentage(rs.getDouble(index++));
				invoiceLine.setAmount(rs.getDouble(index++));
				long reasonCodeID = rs.getLong(index++);
				if (rs.wasNull() == false) {
					invoiceLine.setAdjustmentReason(new ReasonCode(reasonCodeID));
				}
				invoiceLine.setAdjustmentAmount(rs.getDouble(index++));
				invoiceLine.setExtend("Y".equals(rs.getString(index++)));
				invoiceLine.setSubjectToMinimum("Y".equals(rs.getString(index++)));

				final String taxGroupCode = rs.getString(index++);

				// With a US tax definition and a line type tax type of 0, the line gets no tax
				// group even when a code is stored.
				if (isTaxDefinitionUS && invoiceLine.getInvoiceLineType().getTaxType() == 0) {
					invoiceLine.setTaxGroup(null);
				} else if (taxGroupCode == null) {
					invoiceLine.setTaxGroup(null);
				} else {
					invoiceLine.setTaxGroup(new TaxGroup());
					invoiceLine.getTaxGroup().setCode(taxGroupCode);
				}

				invoiceLine.setLossWeeksToGo(rs.getInt(index++));

				if (shouldInvoiceLineTaxAttributesAppear) {
					List<InvoiceLineTax> taxList = new ArrayList<InvoiceLineTax>();
					InvoiceLineTax ilt = new InvoiceLineTax();
					ilt.setAmount(rs.getDouble(index++));
					ilt.setPercentage(rs.getDouble(index++));
					// The tax group description column is read only when a tax group object exists
					// to hold it. Otherwise the cursor still advances past it, so later columns
					// stay aligned.
					if (invoiceLine.getTaxGroup() != null) {
						invoiceLine.getTaxGroup().setDescription(rs.getString(index++));
					} else {
						index++;
					}
					taxList.add(ilt);

					invoiceLine.setInvoiceLineTaxes(taxList);
				}

				if (showTotalTaxInvoiceLineExtraInfo) {
					invoiceLine.setTotalTaxInvoiceLineExtraInfo(rs.getDouble(index++));
					invoiceLine.setTotalTaxPercentageInvoiceLineExtraInfo(rs.getDouble(index++));
				}

				// The various block is always six columns: percentage, over amount, transaction
				// date, transaction type, minimum and maximum. Non-various lines skip all six.
				if (invoiceLine instanceof InvoiceLineVarious) {
					((InvoiceLineVarious) invoiceLine).setPercentage(rs.getDouble(index++));
					((InvoiceLineVarious) invoiceLine).setOverAmount(rs.getDouble(index++));
					((InvoiceLineVarious) invoiceLine).setTransactionDate(rs.getDate(index++));
					int transactionType = rs.getInt(index++);
					// A NULL transaction type becomes -999, like the price above.
					if (rs.wasNull()) {
						((InvoiceLineVarious) invoiceLine).setTransactionType(-999);
					} else {
						((InvoiceLineVarious) invoiceLine).setTransactionType(transactionType);
					}
					((InvoiceLineVarious) invoiceLine).setMinimumAmount(rs.getDouble(index++));
					((InvoiceLineVarious) invoiceLine).setMaximumAmount(rs.getDouble(index++));
				} else {
					index += 6;
				}

				if (invoiceLine instanceof InvoiceLineProduct) {
					((InvoiceLineProduct) invoiceLine).setBillingMethod(rs.getInt(index++));
					((InvoiceLineProduct) invoiceLine).setDeliverySchemeCode(rs.getString(index++));
					((InvoiceLineProduct) invoiceLine).setDeliveredQty(rs.getDouble(index++));
					((InvoiceLineProduct) invoiceLine).setInventoryQty(rs.getDouble(index++));
					((InvoiceLineProduct) invoiceLine).setAdjustmentDeliveredQty(rs.getDouble(index++));
					((InvoiceLineProduct) invoiceLine).setMinPercentage(rs.getDouble(index++));
					((InvoiceLineProduct) invoiceLine).setMinQuantity(rs.getLong(index++));
					// Product, size and finishing method each take an ID column followed by a code
					// or description column. The second column is skipped when the ID is NULL.
					long productID = rs.getLong(index++);
					if (rs.wasNull() == false) {
						((InvoiceLineProduct) invoiceLine).setProduct(new Product(productID));
						((InvoiceLineProduct) invoiceLine).getProduct().setShortDescription(rs.getString(index++));
					} else {
						index++;
					}

					long sizeID = rs.getLong(index++);
					if (rs.wasNull() == false) {
						((InvoiceLineProduct) invoiceLine).setSizeDefinition(new SizeDefinition(sizeID));
						((InvoiceLineProduct) invoiceLine).getSizeDefinition().setCode(rs.getString(index++));
					} else {
						index++;
					}
					long finishingMethodID = rs.getLong(index++);
					if (rs.wasNull() == false) {
						((InvoiceLineProduct) invoiceLine).setFinishingMethod(new FinishingMethod(finishingMethodID));
						((InvoiceLineProduct) invoiceLine).getFinishingMethod().setCode(rs.getString(index++));
					} else {
						index++;
					}
					// The wearer block is seven columns: six wearer and locker columns followed by
					// ILP.WEARERNAME. A line with a wearer employment skips the stored name. A
					// line without one skips the six and keeps the name as the sales wearer name.
					long wearerEmploymentID = rs.getLong(index++);
					if (rs.wasNull() == false) {
						((InvoiceLineProduct) invoiceLine)
								.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment()
								.setWearer(new Wearer(rs.getLong(index++)));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment().getWearer()
								.setFullName(rs.getString(index++));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment().getWearer()
								.setWearerNumber(rs.getLong(index++));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment()
								.setLocker(new Locker(rs.getLong(index++)));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment().getLocker()
								.setBank(rs.getString(index++));
						((InvoiceLineProduct) invoiceLine).getWearerEmployment().getLocker()
								.setLocker(rs.getString(index++));
						index++;
					} else {
						index += 6;
						((InvoiceLineProduct) invoiceLine).setSalesWearerName(rs.getString(index++));
					}
					// The product list block is six columns: the ID, four attributes and the CASE
					// column. The CASE column yields the percentage matching SRCMETHOD 1, 2 or 4,
					// and 0 otherwise.
					long productListPerCustomerID = rs.getLong(index++);
					if (rs.wasNull() == false) {
						((InvoiceLineProduct) invoiceLine)
								.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
						((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
								.setMinFrequency(rs.getInt(index++));
						((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
								.setSoilCountMethod(rs.getInt(index++));
						((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
								.setStraightEvenExchange("Y".equals(rs.getString(index++)));
						((InvoiceLineProduct) invoiceLine).getProductListPerCustomer().setSrcMethod(rs.getInt(index++));
						// The CASE column is consumed in every branch. For methods 1, 2 and 4 it
						// sets the matching percentage, and for any other method it is skipped.
						switch (((InvoiceLineProduct) invoiceLine).getProductListPerCustomer().getSrcMethod()) {
							case 1 :
								((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
										.setSrcPercentageSoilCount(rs.getFloat(index++));
								break;
							case 2 :
								((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
										.setSrcPercentageInventory(rs.getFloat(index++));
								break;
							case 4 :
								((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
										.setSrcPercentageBilledQty(rs.getFloat(index++));
								break;
							default :
								++index;
								break;
						}
					} else {
						// With no product list, the five columns after the ID are skipped.
						index += 5;
					}

					// These trailing columns are read only for product lines. For various lines
					// they are the last columns of the row, so leaving them unread shifts nothing.
					if (isDataIntegrityChecks) {
						invoiceLine.setTypeOfMerchandise(rs.getInt(index++));
						final int soilCountMethod = rs.getInt(index++);
						// The soil count method read here overwrites the earlier value only when a
						// product list exists and the column is not NULL.
						if (((InvoiceLineProduct) invoiceLine).getProductListPerCustomer() != null
								&& rs.wasNull() == false) {
							((InvoiceLineProduct) invoiceLine).getProductListPerCustomer()
									.setSoilCountMethod(soilCountMethod);
						}

						invoiceLine.getInvoiceHeader().setInvoiceType(rs.getInt(index++));
						invoiceLine.getInvoiceHeader().setDelToCustomerID(rs.getLong(index++));
						// This is the last column, so the index is not advanced.
						invoiceLine.getInvoiceHeader().setInvoiceDate(rs.getDate(index));
					}
				}

				invoiceLines.add(invoiceLine);
			}
		} catch (Exception e) {
			// As above, a failure hands the exception to the shared handler and returns whatever
			// lines were already built.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceLines;
	}

}
