package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.rentbm1cpwmax.InvoiceLineRent;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
final public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
	
	private IPDWeighingCategory pdWeighingCategory;
	private IPDRegistrationUnit pdRegistrationUnit;
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine,
			boolean loadFoapalCode, boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities,
			boolean loadPlpcMinInfo, boolean isSpecial, boolean loadAllDescriptions) throws ServerArchipelException {

		// InvoiceLineTax attributes are only shown when the module is active and the tax definition is not US
		final boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		// These module flags decide both the SQL's optional columns and the later column reads.
		// Both must use the same values, or every index after the first optional group shifts.
		final boolean shouldInvoiceLineTaxAttributesAppear = systemSettingsAndModulesMgr
				.hasModule(ABSModules.INVOICELINETAX) && !isTaxDefinitionUS;
		final boolean showTotalTaxInvoiceLineExtraInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
		final boolean showInvoiceLineRebilledInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null, stmtAdjust = null;
		ResultSet rs = null, rsAdjust = null;
		ArrayList al = null;
		String sqlStatement;
		try {
			// The four " ? " placeholders in the select list are the current language id, bound in
			// order: invoice line type, reason code, subtype and product descriptions. Any added
			// select-list parameter must be bound before the selection-criteria variables.
			sqlStatement = "select A.INVOICELINE_ID, A.INVOICEHEADER_ID, A.LINENUMBER, "
					+ " A.INVOICELINETYPE_ID, A.CODE, A.DESCRIPTION, A.ADJUSTEDAMOUNT, A.ADJUSTEDPRICE, "
					+ " A.ADJUSTMENTBILLEDQTY, A.EXTEND, A.AMOUNT, A.DISCOUNTPERCENTAGE, A.PRICE, A.BILLEDQTY, "
					+ " A.ADJUSTMENTREASON_ID, A.TAXGROUPCODE, A.TAXTYPE, "
					+ " A.SUBJECTTOMINIMUM, A.TURNOVERGROUP_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, " + " "
					+ getCFsDescriptionSubSelect("A.INVOICELINETYPE_ID", "INVOICELINETYPE", " ? ")
					+ ", D.TYPE, B.INVOICELINE_ID, C.INVOICELINE_ID, "
					+ " A.INVOICELINESUBTYPE, B.PRODUCT_LINK_ID, B.SIZEDEFINITION_LINK_ID, "
					+ " B.FINISHINGMETHOD_ID, B.WEIGHINGCATEGORY_LINK_ID, B.PRODUCTSHORTDESCRIPTION, "
					+ " B.WEAREREMPLOYMENT_LINK_ID, B.WEARERNAME, B.WEARERLOCKER, B.WEARERBANK, "
					+ " B.WEARERADMINNR, B.WEARERNUMBER, B.SIZECODE, B.FINISHINGMETHODDESCRIPTION, "
					+ " B.FINISHINGMETHODCODE, B.SIZEDESCRIPTION, B.INVOICEQTYCOLUMN, B.INVENTORYQTY, "
					+ " B.DELIVEREDQTY, B.PRODUCTGROUPDESCRIPTION, B.PRODUCTGROUPCODE, "
					+ " B.ABUSEDQUANTITY, B.SOILQUANTITY, B.SOILCOUNTMETHOD, B.BILLINGMETHOD, "
					+ " C.TRANSACTIONTYPE, C.TRANSACTIONDATE, A.REMARK, C.PERCENTAGE, "
					+ " (select e.typeofmerchandise from product e where b.product_link_id = e.product_id) as typeofmerchandise"
					+ ", "
					+ " B.DELAYEDEVENEXCHANGE, " + " F.CODE, F.INVENTORYTRIGGER, "
					+ " "
					+ getCFsDescriptionSubSelect("A.ADJUSTMENTREASON_ID", "REASONCODE", " ? ")
					+ ", "
					+ " C.OVERAMOUNT, B.RELATEDPRODUCT, D.TAXTYPE, B.DELIVERYSCHEMECODE, "
					+ " D.DEFINESPECIALCHARGE, D.INCLUDEINMINIMUMCALC ,B.ADJUSTMENTDELIVEREDQTY ,B.MINIMUMQUANTITY, B.MINIMUMPERCENTAGE, A.CREDIT, B.PRICEFACTOR "
					+ (loadFoapalCode ? " , (select fm.creditfoapalcode from finishingmethod fm "
							+ "    where fm.finishingmethod_id = B.finishingmethod_id) "
							: ", ' ' ")
					+ ", (select ds.frequency from deliveryscheme ds where ds.code = b.deliveryschemecode) frequency ,"
					+ "  nvl((select ils_d.description\n"
					+ "             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils\n"
					+ "            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n"
					+ "              and ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "              and ils.subtype = A.invoicelinesubtype\n" + "              and ils_d.language_id = ?),\n"
					+ "           (select ils.factorydescription\n" + "              from invoicelinesubtype ils\n"
					+ "             where ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "               and ils.subtype = A.invoicelinesubtype)) InvoicelinesubtypeDescription " + "\n"
					+ "," + "B.STARTDATE" + ", " + "B.ENDDATE" + ", " + "B.BASEPRICE"
					+ ", " + "B.CORRECTIONTYPE_ID" + ", " + "B.CORRECTED_INVOICEHEADER_ID" + " "
					+ ","
					+ "A.PROCESSINGBUSINESSUNIT_ID , A.creditinvoiceline_id, "
					+ "(select ihh.invoicenumber from invoiceheader ihh, invoiceline ill where ihh.invoiceheader_id = ill.invoiceheader_id\n"
					+ "          and ill.invoiceline_id = A.creditinvoiceline_id) ,"
					+ "BU.CODE ,IH.DELTOCUSTOMER_LINK_ID, ST.STATES_ID, ST.CODE,"
					+ "(select e.maxcartqty from product e where b.product_link_id = e.product_id) as maxcartqty" + " ,"
					+ "(select e.packinggroup from product e where b.product_link_id = e.product_id) as packinggroup"
					+ " ,"
					+ " ilea.invoiceline_id, ilea.invoiceto, ilea.invoicecustomer_link_id, ilea.insurancepolicynumber, ilea.cappedamount, "
					+ "A.budgetcode, A.originalamount, " + " BU.DESCRIPTION"
					+ " , b.PRODUCTLISTPERCUSTOMER_ID "
					+ (loadPlpcMinInfo ? " , plpc.productlistpercustomer_id"
							+ "       , plpc.minimumfrequency"
							+ "       , plpc.soilcountmethod"
							+ "       , plpc.straightevenexchange"
							+ "       , plpc.srcmethod"
							+ "       , case plpc.srcmethod\n"
							+ "         when 1 then\n"
							+ "          plpc.srcpercentagesoilcount\n"
							+ "         when 2 then\n"
							+ "          plpc.srcpercentageinventory\n"
							+ "         when 4 then\n"
							+ "          plpc.srcpercentagebilledqty\n"
							+ "        else\n"
							+ "          0\n" + "       end " : " ")
					+ ", A.CONTRACTPURCHASEORDER_ID, (select CPO.PURCHASEORDERNUMBER from "
					   + "CONTRACTPURCHASEORDER CPO \r\n                                where CPO.CONTRACTPURCHASEORDER_ID = A.CONTRACTPURCHASEORDER_ID) \r\n"
					+ ", IH.PURCHASEORDER, D.INCLUDEPOCHECK, A.CONTRACTPURCHASEORDERLINE_ID ,"
					+ "(select e.code from product e where b.product_link_id = e.product_id) as productcode" + ", "
					+getCFsDescriptionSubSelect("b.product_link_id", "PRODUCT", " ? ")
					+", B.NUMBEROFWEEKS, A.LOSSWEEKSTOGO, IH.ENDDATE, A.GENERATED "
					+ ", IH.INVOICEDATE "
					+ (shouldInvoiceLineTaxAttributesAppear ? " ,(select ILT.AMOUNT from INVOICELINETAX ILT where ILT.INVOICELINE_ID = A.INVOICELINE_ID)\n"
					   + "       ,(select ILT.PERCENTAGE from INVOICELINETAX ILT where ILT.INVOICELINE_ID = A.INVOICELINE_ID)\n"
					   + "       ,(select TG.DESCRIPTION from TAXGROUP TG where TG.CODE = A.TAXGROUPCODE \t\t\t\tand TG.COUNTRY_ID = CU.COUNTRY_ID)" : "")
	                + (showTotalTaxInvoiceLineExtraInfo ? " ,(select ILEXI.TOTALTAX from INVOICELINEEXTRAINFO ILEXI where ILEXI.INVOICELINE_ID = A.INVOICELINE_ID), (select ILEXI.TOTALTAXPERCENTAGE from INVOICELINEEXTRAINFO ILEXI where ILEXI.INVOICELINE_ID = A.INVOICELINE_ID)\n " : "")
					+" , ILR.INVOICELINE_ID, A.CONTRACTCOEFFICIENT, "
					+ (showInvoiceLineRebilledInfo ? "(case\r\n" + 
							"         when exists (select 1\r\n" + 
							"                 from INVOICELINEREBILL ILRA\r\n" + 
							"                where ILRA.ADJUSTEDINVOICELINE_ID = A.INVOICELINE_ID\r\n" + 
							"                  and ILRA.REBILLEDINVOICELINE_ID is not null) then\r\n" + 
							"          (select IH.INVOICENUMBER\r\n" + 
							"             from INVOICEHEADER IH\r\n" + 
							"             join INVOICELINE IL\r\n" + 
							"               on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" + 
							"             where IL.INVOICELINE_ID =\r\n" + 
							"                   (select REBILLEDINVOICELINE_ID\r\n" + 
							"                      from INVOICELINEREBILL ILRA1\r\n" + 
							"                     where ILRA1.ADJUSTEDINVOICELINE_ID = A.INVOICELINE_ID)) " +
							"        when exists (select 1\r\n" + 
							"                 from INVOICELINEREBILL ILRA\r\n" + 
							"                where ILRA.ADJUSTEDINVOICELINE_ID = A.INVOICELINE_ID\r\n" + 
							"                  and ILRA.REBILLEDINVOICELINE_ID is null) then\r\n" + 
							"          -1\r\n" + 
							"         else\r\n-999 "+
							"      end) AdjustmentRebilled, "
					+ "(case\r\n" + 
							"         when exists\r\n" + 
							"          (select 1\r\n" + 
							"                 from INVOICELINEREBILL ILRB\r\n" + 
							"                where ILRB.REBILLEDINVOICELINE_ID = A.INVOICELINE_ID) then\r\n" + 
							"          (select IH.INVOICENUMBER\r\n" + 
							"             from INVOICEHEADER IH\r\n" + 
							"             join INVOICELINE IVL\r\n" + 
							"               on IH.INVOICEHEADER_ID = IVL.INVOICEHEADER_ID\r\n" + 
							"             where IVL.INVOICELINE_ID =\r\n" + 
							"                   (select ADJUSTEDINVOICELINE_ID\r\n" + 
							"                      from INVOICELINEREBILL ILRB\r\n" + 
							"                     where ILRB.REBILLEDINVOICELINE_ID = A.INVOICELINE_ID)) " + 
							"        else\r\n" + 
							"-999 " + 
							"      end) RebilledFromInvoice, D.REBILLADJUSTMENT," : "")
					+ " A.LOSSRECHARGECANCELUSER_ID, A.LOSSRECHARGECANCELTIMESTAMP, "
					+ " (select min(SW.NAME) from GARMENTSALESHISTORY GSH, SALESWEARER SW\r\n"
					+ "   where GSH.INVOICELINE_ID = A.INVOICELINE_ID and GSH.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n"
					+ "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) "
					+ " FROM "
					+ "INVOICELINE A "
					+ "      left outer join invoicelineproduct b on a.invoiceline_id = b.invoiceline_id "
					+ (loadPlpcMinInfo ? " left outer join productlistpercustomer plpc\n    on b.productlistpercustomer_id = plpc.productlistpercustomer_id "
							: " ")
					+ "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID "
					+ "      left outer join invoicelineexcessamount ilea on a.invoiceline_id = ilea.invoiceline_id "
					+ "      left outer join REASONCODE F on F.REASONCODE_ID = A.ADJUSTMENTREASON_ID "
					+ "       left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = A.PROCESSINGBUSINESSUNIT_ID "
					+ "      left outer join INVOICELINERENT ILR on ILR.INVOICELINE_ID = A.INVOICELINE_ID "
					+ "    , "
					+ "INVOICELINETYPE D "
					+ "     , "
					+ "INVOICEHEADER IH "
					+ " left outer join CUSTOMER CU left outer join STATES ST on CU.STATES_ID = ST.STATES_ID "
					+ "                                          on IH.DELTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID " +

					" WHERE " + " A.INVOICELINETYPE_ID = D.INVOICELINETYPE_ID " + " AND "
					+ "A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID";

			// A null where clause means no extra filter, and then no criteria variables are bound.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");
			stmt = con.prepareStatement(sqlStatement);

			// Adjustments
			String sqlStatementAdjust;
			sqlStatementAdjust = "select reasoncode_id, quantity, startdate, enddate from invoicelineadjust where invoiceline_id = ?";
			stmtAdjust = con.prepareStatement(sqlStatementAdjust);

			int i = 1;
			// Parameter order has to match the placeholders' order in the select list.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID()); // invoicelineTypedescription
			stmt.setLong(i++, getSession().getCurrentLanguage().getID()); // ReasonCodeDescription
			stmt.setLong(i++, getSession().getCurrentLanguage().getID()); // invoicelinesubtype description
			stmt.setLong(i++, getSession().getCurrentLanguage().getID()); // product description
			if (sqlWhere != null)
				doBindVariables(i, stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint, and the list grows past it as needed.
			al = new ArrayList(rs.getFetchSize());
			long id;
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			InvoiceLineVarious invoicelineV = null;
			InvoiceLineExcessAmount invoicelineE = null;

			while (rs.next()) {
				// invoicelineP is reset for each row and tells later code whether this row is a
				// product line. invoicelineV and invoicelineE are not reset, but they are only
				// used for assignment.
				invoicelineP = null;
				id = rs.getLong(1); // InvoiceLine ID
				// This overwrites the header id read just above, which is why only the subtype ids
				// set id. The subtype is picked by which outer-joined table has a row; when more
				// than one matches, the later one wins (various over product, excess amount over
				// both).
				id = rs.getLong(24); // InvoicelineProduct ID
				if (!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}
				id = rs.getLong(25); // InvoicelineVarious ID
				if (!rs.wasNull()) {
					invoicelineV = new InvoiceLineVarious(id);
					invoiceline = invoicelineV;
				}
				// Invoiceline excess Amount
				id = rs.getLong(88); // InvoicelineExcessAmount ID
				if (!rs.wasNull()) {
					invoicelineE = new InvoiceLineExcessAmount(id);
					invoiceline = invoicelineE;

				}

				// If none of the product, various or excess rows exist, invoiceline still holds
				// the previous row's object, or null on the first row.
				invoiceline.setInvoiceHeader(new InvoiceHeader(rs.getLong(2))); // InvoiceHeader
				// ID
				invoiceline.setLineNumber(rs.getInt(3)); // LineNumber
				InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(4)); // InvoicelineType
				// ID
				invoiceLineType.setType(rs.getInt(23)); // Type

				if (loadAllDescriptions) {
					invoiceLineType.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoiceLineType.getID()));
				}
				// Column 62 is the type's tax type (D.TAXTYPE). Column 17 below is the line's own
				// tax type.
				invoiceLineType.setTaxType(rs.getInt(62));
				invoiceLineType.setDefineSpecialCharge("Y".equals(rs.getString(64))); // D.DefineSpecialCharge
				invoiceLineType.setIncludeInMinimumCalc("Y".equals(rs.getString(65))); // D.IncludeInMinimumCalc
				invoiceline.setInvoiceLineType(invoiceLineType);
				invoiceline.setCode(rs.getString(5)); // Code
				invoiceline.setDescription(rs.getString(6)); // Description
				invoiceline.setAdjustmentAmount(rs.getDouble(7)); // AdjustedAmount
				invoiceline.setAdjustmentPrice(rs.getDouble(8)); // AdjustedPrice
				invoiceline.setAdjustmentBilledQty(rs.getDouble(9)); // AdjustmentBilledQty
				invoiceline.setExtend("Y".equals(rs.getString(10))); // Extend
				invoiceline.setAmount(rs.getDouble(11)); // Amount
				invoiceline.setDiscountPercentage(rs.getDouble(12)); // DiscountPercentage
				invoiceline.setPrice(rs.getDouble(13)); // Price
				// A null price becomes -999.0 so it can be told apart from a real zero price.
				if (rs.wasNull()) {
					invoiceline.setPrice(-999.0);
				}
				invoiceline.setRemark(rs.getString(53)); // remark
				invoiceline.setBilledQty(rs.getDouble(14)); // BilledQty
				long id15 = rs.getLong(15); // ReasonCode_ID
				if (rs.wasNull()) {
					invoiceline.setAdjustmentReason(null);
				} else {
				    ReasonCode rc = new ReasonCode(id15);
				    rc.setCode(rs.getString(57));
				    rc.setInventoryTrigger(rs.getInt(58));
				    rc.addDescription(new DescriptionObject(' ', getSession()
						    .getCurrentLanguage(), rs.getString(59)));
				    invoiceline.setAdjustmentReason(rc);
				}
				invoiceline.setTaxType(rs.getInt(17)); // TaxType
				int taxType = rs.getInt(62);
				String taxGroupCode = rs.getString(16); // TaxGroup_Code
				// wasNull below refers to the last read, TAXGROUPCODE, because the tax type was
				// read before it. Under US tax definitions a type tax type of 0 means no tax
				// group, whatever the code holds.
				if (isTaxDefinitionUS && (taxType == 0)) {
					invoiceline.setTaxGroup(null);
				} else if (rs.wasNull()) {
					invoiceline.setTaxGroup(null);
				} else {
					invoiceline.setTaxGroup(new TaxGroup());
					invoiceline.getTaxGroup().setCode(taxGroupCode);
				}
				invoiceline.setSubjectToMinimum("Y".equals(rs.getString(18))); // SubjectToMinimum
				long id20 = rs.getLong(19); // TurnOverGroup_ID
				if (rs.wasNull()) {
					invoiceline.setTurnoverGroup(null);
				} else {
					invoiceline.setTurnoverGroup(new TurnoverGroup(id20));
				}
				// The turnover group's full data is loaded only when its id is present.
				if (invoiceline.getTurnoverGroup() != null) {
					genericLoadInfo(invoiceline.getTurnoverGroup());
				}
				invoiceline.setSystemUserID(rs.getLong(20)); // SystemUserID
				invoiceline.setTimestamp(rs.getTimestamp(21)); // Timestamp
				invoiceline.setInvoiceLineSubType(rs.getLong(26)); // InvoicelineSubType
				invoiceline.setInvoicelineSubTypeDescription(rs.getString(73)); // InvoicelineSubTypeDescription

				// Business unit code and description come from the same outer join, so they are
				// only read when the id is not null.
				long procBUID = rs.getLong(79); // ProcessingBusinessUnit_ID
				if (!rs.wasNull()) {
					invoiceline.setProcessingBusinessUnit(new BusinessUnit(procBUID));
					invoiceline.getProcessingBusinessUnit().setCode(rs.getString(82)); // Code
					invoiceline.getProcessingBusinessUnit().setDescription(rs.getString(95)); // ProcessingBusinessUnitDescription
				} else {
					invoiceline.setProcessingBusinessUnit(null);
				}

				// The customer is the header's deliver-to customer. States are only attached when
				// the customer join matched and has a state.
				long custId = rs.getLong(83);// CUSTOMER_ID
				if (!rs.wasNull()) {
					invoiceline.getInvoiceHeader().setCustomer(new Customer(custId));

					long statesId = rs.getLong(84);// STATES_ID
					if (!rs.wasNull()) {
						invoiceline.getInvoiceHeader().getCustomer().setStates(new States(statesId));
						invoiceline.getInvoiceHeader().getCustomer().getStates().setCode(rs.getString(85)); // STATES.CODE
					}
				}

				// Product-only columns are read only for product lines. For other lines their
				// values are left unread.
				if (invoiceline instanceof InvoiceLineProduct) {
					long idProduct = rs.getLong(27);// Product Link ID
					if (rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setProduct(null);
					} else {
						((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));
						((InvoiceLineProduct) invoiceline).getProduct().setShortDescription(rs.getString(31)); // ProductShortDescription
						((InvoiceLineProduct) invoiceline).getProduct().setCode(
								((InvoiceLineProduct) invoiceline).getCode());
						((InvoiceLineProduct) invoiceline).getProduct().addDescription(
								new DescriptionObject('X', getSession()
										.getCurrentLanguage(), ((InvoiceLineProduct) invoiceline).getDescription()));
						((InvoiceLineProduct) invoiceline).getProduct().setTypeOfMerchandise(rs.getInt(55)); // Product
						// TypeOfMerchandise
					}

					long idSizeDefinition = rs.getLong(28);// SizeDefinition Link ID
					if (rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
					} else {
						((InvoiceLineProduct) invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
						((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(38)); // SizeCode
						((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(
								new DescriptionObject('X', null, rs.getString(41))); // SizeDescription
					}

					long idFinMeth = rs.getLong(29);// FinishingMethod ID
					if (rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
					} else {
						((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(40)); // FinishingMethodCode
						((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(
								new DescriptionObject('X', null, rs.getString(39))); // FinishingMethodDescription
					}

					long idWeighCateg = rs.getLong(30);// WeighingCategory ID
					if (rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setWeighingCategory(null);
					} else {
						((InvoiceLineProduct) invoiceline).setWeighingCategory(new WeighingCategory(idWeighCateg));
						// Each weighing category triggers further per-row loads, and its
						// registration unit is loaded only when one is set.
						pdWeighingCategory.loadInfo(((InvoiceLineProduct) invoiceline).getWeighingCategory());
						if (((InvoiceLineProduct) invoiceline).getWeighingCategory().getRegistrationUnit() != null) {
							pdRegistrationUnit.loadInfo(((InvoiceLineProduct) invoiceline).getWeighingCategory()
									.getRegistrationUnit());
						}
					}

					// The name is read before the employment id so that wasNull below tests the
					// employment id. Without an employment, the name is kept as a sales wearer
					// name.
					String wearerNameOnInvoiceLine = rs.getString(33);
					long idWearerEmp = rs.getLong(32);// WearerEmployment ID
					if (rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
						((InvoiceLineProduct) invoiceline).setSalesWearerName(wearerNameOnInvoiceLine);
					} else {
						((InvoiceLineProduct) invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
						((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer()
								.setWearerNumber(rs.getLong(37)); // WearerNumber
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer()
								.setFullName(wearerNameOnInvoiceLine); // Full Name
						((InvoiceLineProduct) invoiceline).getWearerEmployment().setLocker(new Locker());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker()
								.setLocker(rs.getString(34)); // Locker
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker().setBank(rs.getString(35)); // Bank
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer()
								.setCustomerEmployeeNumber(rs.getString(36)); // CustomerEmployeeNumber
					}
					((InvoiceLineProduct) invoiceline).setInvoiceQtyColumn(rs.getLong(42));
					((InvoiceLineProduct) invoiceline).setInventoryQty(rs.getDouble(43));
					((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(44));
					((InvoiceLineProduct) invoiceline).setProductGroup(new ProductGroup());
					((InvoiceLineProduct) invoiceline).getProductGroup().setCode(rs.getString(46)); // ProductGroupCode
					((InvoiceLineProduct) invoiceline).getProductGroup().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(),
									rs.getString(45))); // ProductGroupDescription
					((InvoiceLineProduct) invoiceline).setAbusedQuantity(rs.getLong(47));
					((InvoiceLineProduct) invoiceline).setSoilQuantity(rs.getLong(48));
					((InvoiceLineProduct) invoiceline).setSoilCountMethod(rs.getInt(49));
					((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(50));
					((InvoiceLineProduct) invoiceline).setDelayedEvenExchange(rs.getInt(56));
					((InvoiceLineProduct) invoiceline).setRelatedProduct(rs.getInt(61));
					((InvoiceLineProduct) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());
					((InvoiceLineProduct) invoiceline).setDeliverySchemeCode(rs.getString(63));
					((InvoiceLineProduct) invoiceline).setAdjustmentDeliveredQty(rs.getDouble(66));
					((InvoiceLineProduct) invoiceline).setMinQuantity(rs.getLong(67));
					((InvoiceLineProduct) invoiceline).setMinPercentage(rs.getDouble(68));
					((InvoiceLineProduct) invoiceline).setPriceFactor(rs.getInt(70));

					// Column 71 holds a blank placeholder unless loadFoapalCode is set, and it is
					// only applied when a finishing method exists.
					if (loadFoapalCode
							&& ((InvoiceLineProduct) invoiceline).getFinishingMethod() != null) {
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCreditFoapalCode(rs.getString(71));
					}

					// A null frequency leaves the line's default frequency untouched.
					int dsFrequency = rs.getInt(72);
					if (!rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setDeliverySchemeFrequency(dsFrequency);
					}

					((InvoiceLineProduct) invoiceline).setStartdate(rs.getDate(74));
					((InvoiceLineProduct) invoiceline).setEnddate(rs.getDate(75));
					((InvoiceLineProduct) invoiceline).setBasePrice(rs.getDouble(76));

					long invoiceCorrectionType = rs.getLong(77); // Correctiontype
					if (!rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setInvoiceCorrectionType(new InvoiceCorrectionType(
								invoiceCorrectionType));
					}

					long correctedInvoiceHeader = rs.getLong(78); // Corrected Invoiceheader
					if (!rs.wasNull()) {
						((InvoiceLineProduct) invoiceline).setCorrectedInvoiceHeader(new InvoiceHeader(
								correctedInvoiceHeader));
					}

					// Each detail and activity load runs one more query per line.
					if (loadInvoiceLineDetails) {
						// Build sc to fetch InvoiceLine details
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline
								.getID()), 9);
						invoiceline.setAllInvoiceLineDetails(genericGetAll(sc1, InvoiceLineDetail.class));

					}
					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).getProduct().setMaxCartQty(rs.getInt(86));
						((InvoiceLineProduct) invoiceline).getProduct().setPackingGroup(rs.getInt(87));
					}

				}

				if (loadInvoiceLineActivities) {
					// Build sc to fetch InvoiceLine Activities
					SelectionCriteria sc1 = new SelectionCriteria();
					sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline
							.getID()), 9);

					// Business Units
					ArrayList<InvoiceLineActivity> allInvoiceLineActivities = genericGetAll(sc1,
							InvoiceLineActivity.class);
					invoiceline.setAllInvoiceLineActivities(allInvoiceLineActivities);
					// Business units are collected without duplicates in first-seen order, and
					// null units are skipped. Deduplication relies on BusinessUnit.equals.
					ArrayList allBusinessUnitsForInvoiceLineActivities = new ArrayList();
					Iterator<InvoiceLineActivity> it = allInvoiceLineActivities.iterator();
					while (it.hasNext()) {
						InvoiceLineActivity ila = it.next();
						BusinessUnit bu = ila.getProcessingBusinessUnit();
						if (bu != null && !allBusinessUnitsForInvoiceLineActivities.contains(bu)) {
							allBusinessUnitsForInvoiceLineActivities.add(bu);
						}
					}
					invoiceline.setAllBusinessUnitsForInvoiceLineActivities(allBusinessUnitsForInvoiceLineActivities);

				}

				// Invoiceline Excess Amount
				if (invoiceline instanceof InvoiceLineExcessAmount) {
					// Excess-amount columns follow the excess id at 88: invoiceto, customer,
					// policy number and capped amount.
					int index = 89;
					((InvoiceLineExcessAmount) invoiceline).setInvoiceTo(rs.getByte(index++));
					((InvoiceLineExcessAmount) invoiceline).setInvoiceCustomer(new Customer(rs.getLong(index++)));
					((InvoiceLineExcessAmount) invoiceline).setInsurancePolicyNumber(rs.getString(index++));
					((InvoiceLineExcessAmount) invoiceline)
							.setCustomerInvoiceLineID(-999L);
					((InvoiceLineExcessAmount) invoiceline).setInvoicedToCustomer(false);
					((InvoiceLineExcessAmount) invoiceline).setCappedAmount(rs.getDouble(index++));
				}

				// The credited line gets the same subtype as this row. Only its invoice number is
				// filled from the subselect.
				long creditInvLineID = rs.getLong(80);// CreditedInvoiceLine_ID
				if (!rs.wasNull()) {
					invoiceline.setCreditedInvoiceLine(invoicelineP != null ? new InvoiceLineProduct(creditInvLineID)
							: new InvoiceLineVarious(creditInvLineID));
					invoiceline.getCreditedInvoiceLine().setInvoiceHeader(new InvoiceHeader());
					invoiceline.getCreditedInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(81)); // InvoiceNumber
				} else {
					invoiceline.setCreditedInvoiceLine(null);
				}
				// BudgetCode
				String bugetCode = rs.getString(93);
				if (rs.wasNull()) {
					invoiceline.setBudgetCode(null);
				} else {
					invoiceline.setBudgetCode(bugetCode);
				}
				// OriginalAmount
				invoiceline.setOriginalAmount(rs.getDouble(94));

				// Transaction type uses -999 for null, in line with the other "not set" markers.
				if (invoiceline instanceof InvoiceLineVarious) {
					int transType = rs.getInt(51);
					if (rs.wasNull()) {
						((InvoiceLineVarious) invoiceline).setTransactionType(-999);
					} else {
						((InvoiceLineVarious) invoiceline).setTransactionType(transType); // TransactionType
					}
					((InvoiceLineVarious) invoiceline).setTransactionDate(rs.getDate(52)); // TransactionDate
					((InvoiceLineVarious) invoiceline).setRemark(rs.getString(53)); // Remark
					((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(54)); // Percentage
					((InvoiceLineVarious) invoiceline).setOverAmount(rs.getDouble(60));
					((InvoiceLineVarious) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());
				}

				invoiceline.setCredit("Y".equals(rs.getString(69)));

				// The adjust statement is prepared once and run again per line. Each new execute
				// closes the previous result set, so only the last one is closed in finally.
				stmtAdjust.setLong(1, invoiceline.getID());

				rsAdjust = stmtAdjust.executeQuery();
				ArrayList alAdjustments = new ArrayList(rsAdjust.getFetchSize());
				while (rsAdjust.next()) {
					InvoiceLineAdjust invoicelineA = new InvoiceLineAdjust(rsAdjust.getLong(1));
					invoicelineA.setDbFlag('X');
					// The reason code is built from the adjust row's id (invoicelineA.getID(),
					// column 1), so its full data is loaded only when loadAdjustments is set.
					invoicelineA.setReasonCode(new ReasonCode(invoicelineA.getID()));
					invoicelineA.setQuantity(rsAdjust.getLong(2));
					invoicelineA.setStartDate(rsAdjust.getDate(3));
					invoicelineA.setEndDate(rsAdjust.getDate(4));
					if (loadAdjustments) {
						genericLoadInfo(invoicelineA.getReasonCode());
					}
					alAdjustments.add(invoicelineA);
				}
				invoiceline.setAllAdjustments(alAdjustments);

				// PLPC - Minimum Info
				long idPLPC = rs.getLong(96); // PLPC_ID
				// The cast assumes any line with a PLPC id is a product line. Column 96 comes from
				// the product join, so a non-null value implies a product row matched.
				if (!rs.wasNull()) {
					((InvoiceLineProduct) invoiceline).setProductListPerCustomer(new ProductListPerCustomer(idPLPC));
				}

				// Columns from 97 on shift with the optional selects, so each branch must advance
				// index by exactly the columns it owns. With loadPlpcMinInfo the PLPC block is six
				// columns: id, min frequency, soil count method, straight even exchange, src
				// method and the single src percentage. Without it no columns are added and index
				// stays at 97.
				int index = 97;
				if (loadPlpcMinInfo) {
					id = rs.getLong(index++);
					if (!rs.wasNull() && invoicelineP != null) {
						invoicelineP.setProductListPerCustomer(new ProductListPerCustomer(id));
						invoicelineP.getProductListPerCustomer().setMinFrequency(rs.getInt(index++));
						invoicelineP.getProductListPerCustomer().setSoilCountMethod(rs.getInt(index++));
						invoicelineP.getProductListPerCustomer().setStraightEvenExchange("Y".equals(rs.getString(index++)));
						invoicelineP.getProductListPerCustomer().setSrcMethod(rs.getInt(index++));
						switch (invoicelineP.getProductListPerCustomer().getSrcMethod()) {
						case 1:
							invoicelineP.getProductListPerCustomer().setSrcPercentageSoilCount(rs.getFloat(index++));
							break;
						case 2:
							invoicelineP.getProductListPerCustomer().setSrcPercentageInventory(rs.getFloat(index++));
							break;
						case 4:
							invoicelineP.getProductListPerCustomer().setSrcPercentageBilledQty(rs.getFloat(index++));
							break;
						default:
							// The SQL CASE yields 0 for any other src method, but the column is
							// still present and must be stepped over.
							index++;
							break;
						}
					} else {
						// Skips the five columns after the PLPC id (frequency, soil count method,
						// even exchange, src method, percentage), so the next read lands on
						// CONTRACTPURCHASEORDER_ID. For example, the id is read at 97 and index
						// becomes 98; adding 5 gives 103, the same as the matched path.
						index += 5;
					}
				}

				long contractPOID = rs.getLong(index++); // CONTRACTPURCHASEORDER_ID
				String purchaseorderNumber;
				if (rs.wasNull()) {
					invoiceline.setContractPO(null);
					// The purchase order number column follows even when the contract PO id is
					// null, so it is skipped to keep later reads aligned.
					index++;
				} else {
					invoiceline.setContractPO(new ContractPurchaseOrder(contractPOID));
					purchaseorderNumber = rs.getString(index++);
					invoiceline.getContractPO().setPurchaseOrderNumber(purchaseorderNumber);
				}
				invoiceline.getInvoiceHeader().setPurchaseOrder(rs.getString(index++));
				
				invoiceline.getInvoiceLineType().setIncludePOCheck("Y".equals(rs.getString(index++))); // INCLUDEPOCHECK

				contractPOID = rs.getLong(index++); // CONTRACTPURCHASEORDERLINE_ID
				if (rs.wasNull()) {
					invoiceline.setContractPOLine(null);
				} else {
					invoiceline.setContractPOLine(new ContractPurchaseOrderLine(contractPOID));
					genericLoad(invoiceline.getContractPOLine());
				}
				if (invoiceline instanceof InvoiceLineProduct) {
					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).setLaundryProductCode(rs.getString(index++));
						((InvoiceLineProduct) invoiceline).setLaundryProductDescription(rs.getString(index++));
					} else {
						// Product code and product description are always selected. They are
						// skipped when the line has no product so NUMBEROFWEEKS is still read from
						// the right column.
						index += 2;
					}
					((InvoiceLineProduct) invoiceline).setNumberOfWeeks(rs.getInt(index++));
				} else {
					// Non-product lines skip product code, product description and number of
					// weeks, three columns in all.
					index += 3;
				}
				invoiceline.setLossWeeksToGo(rs.getInt(index++));
				invoiceline.getInvoiceHeader().setEndDate(rs.getDate(index++));
				invoiceline.setGenerated("Y".equals(rs.getString(index++)));
				invoiceline.getInvoiceHeader().setInvoiceDate(rs.getDate(index++));
				// Invoiceline Taxes
				 if (shouldInvoiceLineTaxAttributesAppear) {

					 List<InvoiceLineTax> taxList = new ArrayList<>();
					 InvoiceLineTax ilt = new InvoiceLineTax();
					 ilt.setAmount(rs.getDouble(index++));
					 ilt.setPercentage(rs.getDouble(index++));
					 // The tax group description column exists whenever tax attributes are
					 // selected. It is only consumed when a tax group is set, so a null tax group
					 // leaves index one short for every later column.
					 if(invoiceline.getTaxGroup() != null) {
						 invoiceline.getTaxGroup().setDescription(rs.getString(index++));
					 }
					 taxList.add(ilt);
					 invoiceline.setInvoiceLineTaxes(taxList);

				}
				// Total Tax Invoiceline Extra Info
				if(showTotalTaxInvoiceLineExtraInfo) {
					invoiceline.setTotalTaxInvoiceLineExtraInfo(rs.getDouble(index++));
					invoiceline.setTotalTaxPercentageInvoiceLineExtraInfo(rs.getDouble(index++));
				}
				
				// Invoiceline Rent ID
				long invoiceLineRentID = rs.getLong(index++);
				if (!rs.wasNull()) {
				   InvoiceLineRent invoiceLineRent = new InvoiceLineRent(invoiceLineRentID);
				   genericLoad(invoiceLineRent);
				   invoiceline.setInvoiceLineRent(invoiceLineRent);
				}
				
				// Contract Coefficient
				double contractCoefficient = rs.getDouble(index++);
				// A null coefficient becomes -999.0 to keep it distinct from zero.
				invoiceline.setContractCoefficient(rs.wasNull() ? -999.0
						: contractCoefficient);
				
				// Special Charge Invoice Line
				if (loadSpecialChargeInvLine) {
					// Special-charge loading runs after the rent and coefficient reads but before
					// the rebill columns. It must not read from rs.
					loadAllSpecialCharge(invoiceline, isSpecial);
				}
				
				//RebillAdjustment
				if(showInvoiceLineRebilledInfo) {
					invoiceline.setInvoiceNumberForRebilledInvoiceLineID(rs.getLong(index++));
					invoiceline.setInvoiceNumberForAdjustedInvoiceLineID(rs.getLong(index++));
					invoiceline.getInvoiceLineType().setRebillAdjustment("Y".equals(rs.getString(index++) ));
				}
				
				invoiceline.setLossRechargeCancelUserID(rs.getLong(index++));
				invoiceline.setLossRechargeCancelTimestamp(rs.getTimestamp(index++));
				
				// The sales wearer name column is the last one selected, so it is read at index
				// without incrementing. It only fills the name when the product block left it
				// empty.
				if(ABSStringUtils.isEmpty(invoiceline.getSalesWearerName())) {
					invoiceline.setSalesWearerName(rs.getString(index));
				}
			
				
				al.add(invoiceline);
			}

		} catch (SQLException e) {
			// SQL errors are handed to the server handler. If it returns, al may be null or only
			// partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing happens in one try, so a failure in one close skips the closes after it.
			try {
				DbUtils.close(rs);
				DbUtils.close(rsAdjust);
				DbUtils.close(stmt);
				DbUtils.close(stmtAdjust);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

}
