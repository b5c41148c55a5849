package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(final SelectionCriteria conditions)
			throws ServerArchipelException {
		ArrayList<RouteTransaction> ret = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// This module adds the INVOICELINETYPE_REBILLADJUSTMENT column to the SELECT, so every
		// column after INVOICELINE_SUB_TYPE_DESC sits one position later when it is on. The reader
		// only consumes that column under the same flag.
		final boolean hasUNFCUSTOM= systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		
		final String salesWearerName = " (select min(SW.NAME)" +
								 " from GARMENTSALESHISTORY GSH, SALESWEARER SW   " +
								 " where GSH.INVOICELINE_ID = IL.INVOICELINE_ID " +
								 "and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
								 "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
		try {
			// Without at least one condition the query would read every adjustment transaction, so
			// an empty or missing selection is rejected.
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}

			con = Transaction.getConnection();
			String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
					"       RTT.FACTORYDESCRIPTION, " +
					"      RTT.APPROVEMANUALLY_YN,\n" +
					"       RT.APPROVALSTATUS,\n" +
					"       RT.MOBILEDEVICE_ID,\n" +
					"       RT.INVOICEHEADER_ID,\n" +
					"       (select IH.INVOICENUMBER\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_NUM,\n" +
					"       (select IH.INVOICETYPE\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_TYPE,\n" +
					"       (select IH.ADJUSTMENTREASON_ID\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ADJUSTMENTREASON_ID,\n" + 
					"				(select IH.INVOICEDATE\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_DATE,\n" + 
					"				(select IH.ROUTECONTROL_ID \n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ROUTECONTROL_ID,\n" +
					"				(select CURRENCY.INVOICEAMOUNTDECIMALS\n" +
					"          from INVOICEHEADER IH, CURRENCY \n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IH.CURRENCY_ID = CURRENCY.CURRENCY_ID) INV_AMT_DECIMALS,\n" +
					"       RT.STRINGVALUE10,\n" +
					"       NVL((select IHE.LOCKANDAUTOSETTLEONRA\n" +
					"             from INVOICEHEADEREXTRAINFO IHE\n" +
					"            where IHE.INVOICEHEADER_ID = RT.INVOICEHEADER_ID),\n" +
					"           'N') LOCKANDAUTOSETTLEONRA,\n " +
					"			NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC, \n" +
					"       S.STOP_ID,\n" +
					"       S.STOPNUMBER,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" + 
					"       C.MINIMUMINVOICEAMOUNT,\n" +
					"       RCODE.REASONCODE_ID,\n" +
					"       RCODE.CODE,\n" +
					getCFsDescriptionSubSelect("rcode.REASONCODE_ID", "REASONCODE", " ? ") + " REASONCODE_DESC, \n" + 
					"       DP.DELIVERYPOINT_ID,\n" +
					"       DP.CODE,\n" +
					"       DP.DESCRIPTION,\n" +
					"       RT.NUMBERVALUE1 ADJQTY,\n" +
					"       RT.NUMBERVALUE2 ADJUSTMENTDELQTY,\n" +
					"       RT.DOUBLEVALUE1 ADJAMT,\n" +
					"       RT.DOUBLEVALUE11 as ORIGADJAMN,\n" +
					"        RT.NUMBERVALUE11 as ORIGADJQTY,\n" +
					"        RT.NUMBERVALUE12 as ORIGADJDELQTY,\n" +
					"       case when RT.INVOICELINE_ID is null then -1 else ILP.INVOICELINE_ID end INVOICELINEPRODUCT_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then -1 else ILV.INVOICELINE_ID end INVOICELINEVARIOUS_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE1 else IL.CODE end INVOICELINE_CODE,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE2 else IL.DESCRIPTION end INVOICELINE_DESCRIPTION,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE3 else IL.PRICE end INVOICELINE_PRICE,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end INVOICELINE_TYPE_ID,\n" +
					"       (select DESCRIPTION\n" +
					"          from INVOICELINETYPE_DESC\n" +
					"         where INVOICELINETYPE_DESC.INVOICELINETYPE_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)\n" +
					"           and LANGUAGE_ID = ?) INVOICELINETYPE_DESC,\n" +
					"       NVL((select ILS_D.DESCRIPTION\n" +
					"             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS\n" +
					"            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID\n" +
					"              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
					"              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE\n" +
					"              and ILS_D.LANGUAGE_ID = ?),\n" +
					"           (select ILS.FACTORYDESCRIPTION\n" +
					"              from INVOICELINESUBTYPE ILS\n" +
					"             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
					"               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) INVOICELINE_SUB_TYPE_DESC,\n" + 
					((hasUNFCUSTOM )?
							("(select REBILLADJUSTMENT\n" +
							"          from INVOICELINETYPE ILT\n" +
							"         where ILT.INVOICELINETYPE_ID =\n" +
							"               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)) INVOICELINETYPE_REBILLADJUSTMENT,\n")
							: "") +
					"       IL.LINENUMBER,\n" +
					"       case when RT.INVOICELINE_ID is null then (select ILT.INCLUDEINMINIMUMCALC from INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10) else IL.SUBJECTTOMINIMUM end SUBJ_TO_MIN,\n" +
					"       (select count(1) from INVOICELINE IL where IL.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = 17 ) MIN_INV_AMT_LINKED_TO_IH,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE1 else IL.BILLEDQTY end INVOICELINE_BILLED_QTY,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE1 else IL.AMOUNT end INVOICELINE_AMOUNT,\n" +
					"       case when RT.INVOICELINE_ID is null then 'Y' else IL.EXTEND end INVOICELINE_EXTEND,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.PRODUCT_ID else ILP.PRODUCT_LINK_ID end INVOICELINE_PRODUCT_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end SIZEDEFINITION_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then SD.CODE else ILP.SIZECODE end SIZE_CODE,\n" +
					"       (select DESCRIPTION\n" +
					"          from SIZEDEFINITION_DESC\n" +
					"         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end)\n" +
					"           and LANGUAGE_ID = ?) SIZE_DESC,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end FINISHINGM_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then FM.CODE else ILP.FINISHINGMETHODCODE end FINISHINGM_CODE,\n" +
					"       (select DESCRIPTION\n" +
					"          from FINISHINGMETHOD_DESC\n" +
					"         where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end)\n" +
					"           and LANGUAGE_ID = ?) FINISHINGM_DESC,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.WEAREREMPLOYMENT_ID else ILP.WEAREREMPLOYMENT_LINK_ID end WEAREREMPL_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.WEARER_ID else (select WE.WEARER_ID" +
					" from WEAREREMPLOYMENT WE         " +
					" where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) end WEARER_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE3 else nvl(ILP.WEARERNAME, " + salesWearerName + ") end WEARER_NAME,\n" +
					"       case when RT.INVOICELINE_ID is null then W.WEARERNUMBER else ILP.WEARERNUMBER end WEARER_NUMBER,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE2 else ILP.DELIVEREDQTY end DELIVER_QTY,\n" +
					"       case when RT.INVOICELINE_ID is null then " +
					"NVL(" + getSQLForBillingMethod("SD.SIZEDEFINITION_ID") + ", " + 	getSQLForBillingMethod("(select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')")+ ") " +
					"else ILP.BILLINGMETHOD end BILLING_METHOD,\n" +
					"       case when RT.INVOICELINE_ID is null then null else ILV.PERCENTAGE end INVOICE_LINE_PERCENTAGE,\n" +
					"       RT.WEARERINVENTORY_ID,\n" +
					"       RT.SYSTEMUSER_ID,\n" +
					"       RT.TIMESTAMP,\n" +
					"       RT.NUMBERVALUE9,\n" +
					"       RT.NUMBERVALUE10,\n" +
					"       RT.PROCESSEDSTATUS\n" +
					"  from ROUTETRANSACTION RT\n" +
					"  left outer join REASONCODE RCODE\n" +
					"    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" +
					"  join ROUTETRANSACTIONTYPE RTT\n" +
					"    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
					"  join STOP S\n" +
					"    on RT.STOP_ID = S.STOP_ID\n" +
					"  join CUSTOMER C\n" +
					"    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"  left outer join DELIVERYPOINT DP\n" +
					"    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
					"  left outer join INVOICELINE IL\n" +
					"    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
					"  left outer join INVOICELINEPRODUCT ILP\n" +
					"    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
					"  left outer join INVOICELINEVARIOUS ILV\n" +
					"    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
					"  left outer join WEARER W\n" +
					"    on RT.WEARER_ID = W.WEARER_ID\n" +
					"  left outer join WEARERINVENTORY WI\n" +
					"    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
					"  left outer join SIZEDEFINITION SD\n" +
					"    on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
					"  left outer join FINISHINGMETHOD FM\n" +
					"    on WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
					" where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 " +
					" and RT.ROUTETRANSACTIONTYPE_ID != 707";

			SelectionCriteria.ConditionObject co;

			// These options are taken out of the criteria before getSQLWhere runs, so only real
			// column conditions reach the generic where clause and its bind variables.
			co = conditions.getAndRemoveCondition("showAdjustedSpecialChargeLines");
			// Special charge lines are hidden unless the caller asks for them. Transactions
			// without an invoice line always pass, since IL columns are null for them.
			if (co == null || !(Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 16 or RT.INVOICELINE_ID is null) ");
			}

			co = conditions.getAndRemoveCondition("showAdjustedTaxLines");
			if (co == null || !(Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 18 or RT.INVOICELINE_ID is null) ");
			}

			co = conditions.getAndRemoveCondition("showPendingAdjustmentsOnly");
			if (co != null && (Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and RT.APPROVALSTATUS = 0  ");
			}

			final String sqlWhere = getSQLWhere(conditions);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Ordering by stop, then invoice number, then device transaction keeps rows of one
			// stop and invoice together in the order the device produced them.
			sqlStatement = sqlStatement + " order by S.STOPNUMBER, INV_NUM, RT.DEVICETRANSACTION_ID ";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Exactly six placeholders in the SELECT list take the current language ID, in this
			// order: the two description sub-selects for the transaction type and the reason code,
			// then INVOICELINETYPE_DESC, INVOICELINE_SUB_TYPE_DESC, SIZE_DESC and FINISHINGM_DESC.
			// Adding or removing a "?" in the column list means changing this count, or the bind
			// positions of the where clause shift.
			for (int i = 0; i < 6; i++) {
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}

			// Binds for the caller's conditions start at position 7, right after the six language
			// parameters.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, conditions);
			}

			rs = stmt.executeQuery();

			int idx = 1;
			RouteTransaction rt = null;
			ret = new ArrayList<RouteTransaction>();
			long id;
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			InvoiceLineVarious invoicelineV = null;
			while (rs.next()) {
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));

				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().setDescription(rs.getString(idx++));
				rt.getRouteTransactionType().setApproveManually_YN("Y".equals(rs.getString(idx++)));
				rt.setApprovalStatus(rs.getInt(idx++));
				// The status read from the database is also kept as the old status, so the loaded
				// value stays available after the current status is changed.
				rt.setOldApprovalStatus(rt.getApprovalStatus());
				final long mobileDeviceId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setMobileDevice(new MobileDevice(mobileDeviceId));
				}

				final InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setInvoiceType(rs.getInt(idx++));

				final long reasonCodeId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setAdjustmentReason(new ReasonCode(reasonCodeId));
				}
				ih.setInvoiceDate(rs.getDate(idx++));

				// ROUTECONTROL_ID may be null; getLong would return 0, so the placeholder object
				// is dropped again in that case.
				ih.setRouteControl(new RouteControl(rs.getLong(idx++))); if (rs.wasNull()) { ih.setRouteControl(null); } 
				ih.setCurrency(new Currency());
				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				rt.setInvoiceHeader(ih);
				rt.setStringValue10(rs.getString(idx++));
				rt.setLockAndAutoSettleOnRA("Y".equals(rs.getString(idx++)));

				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));
				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));
				rt.getStop().getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
				// The invoice header shares the same Customer and Stop instances as the
				// transaction rather than separate copies.
				rt.getInvoiceHeader().setCustomer(rt.getStop().getCustomer());
				rt.getInvoiceHeader().setStop(rt.getStop());

				final long reasonCodeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeID));
					rt.getReasonCode().setCode(rs.getString(idx++));
					rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				}
				else {
					// Skip the reason code's code and description so the following columns stay
					// aligned.
					idx++; idx++;
				}
				final long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				}
				else {
					// Skip the delivery point's code and description so the following columns stay
					// aligned.
					idx++; idx++;
				}
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue11(rs.getDouble(idx++));
				rt.setNumberValue11(rs.getLong(idx++));
				rt.setNumberValue12(rs.getLong(idx++));

            	// The CASE in the query yields -1, not null, when the transaction has no invoice
            	// line. So a free-standing transaction still builds an InvoiceLineProduct, with ID
            	// -1, to carry the values taken from the transaction's own columns.
            	id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}

            	// The -1 test keeps free-standing transactions from being turned into
            	// InvoiceLineVarious. A real various line replaces the product line built just
            	// above.
            	id = rs.getLong(idx++);
				if (!rs.wasNull() && id > -1) {
					invoicelineV = new InvoiceLineVarious(id);
					invoiceline = invoicelineV;
				}
				rt.setInvoiceLine(invoiceline);
				rt.getInvoiceLine().setCode(rs.getString(idx++));
				rt.getInvoiceLine().setDescription(rs.getString(idx++));
				double price = rs.getDouble(idx++);
				if (rs.wasNull()) {
					// A null price is marked with -999 instead of 0, so that "no price" can be
					// told apart from a zero price.
					rt.getInvoiceLine().setPrice(-999d);
				}
				else{
					rt.getInvoiceLine().setPrice(price);
				}
            	rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
            	String description = rs.getString(idx++);
            	rt.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
            	invoiceline.getInvoiceLineType().setDescription(description);
            	invoiceline.setInvoicelineSubTypeDescription(rs.getString(idx++));
            	if (hasUNFCUSTOM) {
            		invoiceline.getInvoiceLineType().setRebillAdjustment("Y".equals(rs.getString(idx++)));
            	}
            	invoiceline.setLineNumber(rs.getInt(idx++));

            	// LINENUMBER is null only when no INVOICELINE row was joined. Its null flag
            	// therefore tells whether the transaction points at an existing invoice line.
            	rt.setRouteTransactionLinkedToExistingInvoiceLine(!rs.wasNull());
            	rt.getInvoiceLine().setSubjectToMinimum("Y".equals(rs.getString(idx++)));
            	// MIN_INV_AMT_LINKED_TO_IH counts the header's lines of type 17. Any count above
            	// zero sets the flag.
            	rt.setInvoiceHasMinInvLinesLinked(rs.getInt(idx++) > 0);
            	rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
            	rt.getInvoiceLine().setAmount(rs.getDouble(idx++));
            	rt.getInvoiceLine().setExtend("Y".equals(rs.getString(idx++)));

            	// Lines with ID -1 are read the product way, because for them the product, size,
            	// finishing and wearer columns come from the wearer inventory and the transaction
            	// itself.
            	if (invoiceline instanceof InvoiceLineProduct || invoiceline.getID() == -1) {
            		final long idProduct = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setProduct(null);
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setProduct(new Product(idProduct));
            		}

                	final long idSizeDefinition = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setSizeDefinition(null);
            			// Skip size code and size description to keep the column positions
            			// aligned.
            			idx++; idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
            			((InvoiceLineProduct)invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            		}

                	final long idFinMeth = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setFinishingMethod(null);
            			// Skip finishing method code and description to keep the column positions
            			// aligned.
            			idx++; idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
            			((InvoiceLineProduct)invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            		}

            		final long idWearerEmp = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setWearerEmployment(null);
            			// Without a wearer employment, WEARER_ID and WEARER_NUMBER are skipped.
            			// Only WEARER_NAME is read, as the sales wearer name, which for existing
            			// lines may come from the sales history sub-select.
            			idx++;((InvoiceLineProduct)invoiceline).setSalesWearerName(rs.getString(idx++));idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
            		}
            		((InvoiceLineProduct)invoiceline).setDeliveredQty(rs.getDouble(idx++));
            		((InvoiceLineProduct)invoiceline).setBillingMethod(rs.getInt(idx++));
            		idx++; // INVOICE_LINE_PERCENTAGE esta en null
				}
            	else {
            		// Various lines have null in the 13 product columns: product, size ID, code
            		// and description, finishing ID, code and description, employment, wearer ID,
            		// name and number, delivered qty and billing method. These are stepped over to
            		// reach INVOICE_LINE_PERCENTAGE, so any column added in that range must change
            		// the count.
            		if (invoiceline instanceof InvoiceLineVarious) {
            			// skip the product-related columns up to INVOICE_LINE_PERCENTAGE
            			idx += 13;
                		((InvoiceLineVarious)invoiceline).setPercentage(rs.getDouble(idx++));
            		}
            	}


				final long wearerInventoryId = rs.getLong(idx++);
				if (rs.wasNull()) {
					rt.setWearerInventory(null);
				} else {
					rt.setWearerInventory(new WearerInventory(wearerInventoryId));
				}

				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				rt.setNumberValue10(rs.getLong(idx++));
				// This is the last column, so the index is not advanced.
				rt.setProcessStatus(rs.getInt(idx));

            	ret.add(rt);
			}
		}
		catch (final SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		// ret stays null if the SQL failed before the list was created and the exception handler
		// returned without throwing.
		return ret;
	}
}
