package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceAmounts;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineClient;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TaxLinesInVertexDTO;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.rentbm1cpwmax.InvoiceLineRent;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDCustomerSpecialChargeTogDef;
import obvatia.dal.customer.IPDCustomerWeighingCategTogDef;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import com.freedompay.types.Item;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for invoice lines. Each line is stored in INVOICELINE, and product, various
 * and excess amount lines each add one row with the same INVOICELINE_ID in their own table.
 * Special charges go to SPECIALCHARGEPERINVLINE.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine{

    /**
     * Statement texts for the product, various and excess amount subtables. They are final and
     * built once in the constructor; every subtable row is keyed by INVOICELINE_ID.
     */
    private final String CREATE_PRODUCT_LINE;
    private final String STORE_PRODUCT_LINE;
    private final String LOAD_PRODUCT_LINE_SELECT;
    private final String LOAD_PRODUCT_LINE_LAUNDRY;

    private final String LOAD_PRODUCT_LINE;

    /**
     * Insert statement for various lines. The key comes first in the insert but last in the
     * update, which has eight set columns and then the key.
     */
    private final String CREATE_VAR_LINE;
    private final String STORE_VAR_LINE;
    private final String LOAD_VAR_LINE;

    /**
     * Adds one special charge code to an invoice line; an invoice line can have several rows in
     * this table.
     */
    private final String ADD_SPEC_CHARGE;

    /**
     * Insert statement for excess amount lines. getParams(9) gives the placeholders: one for the
     * key plus eight for the other columns.
     */
    private final String CREATE_EXCESS_AMOUNT_LINE;
    private final String STORE_EXCESS_AMOUNT_LINE;
    private final String LOAD_EXCESS_AMOUNT_LINE;

    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerEmploymentLink pdWearerEmploymentLink;
    private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
    private IPDCustomerProductTogDef pdCustomerProductTogDef;
    private IPDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef;
    private IPDCustomerWeighingCategTogDef pdCustomerWeighingCategTogDef;
    private IPDRegistrationUnit pdRegistrationUnit;
    private IPDCustomer pdCustomer;
    private IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDInvoiceLineTax pdInvoiceLineTax;
    private PDInvoiceLineDetail pdInvoiceLineDetail;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;

    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Autowired
    public PDInvoiceLine(DescriptionObjectPDHelper pdDescriptionObject){
    // Every SQL string below is composed here once. The product description sub-select is built
    // with getCFsDescriptionSubSelect at construction time, not per query.
    this.pdDescriptionObject = pdDescriptionObject;

// -- statements for table INVOICELINE --
  CREATE = "insert into INVOICELINE (invoiceline_id, invoiceheader_id, linenumber, invoicelinetype_id, code, description \t, adjustedamount, adjustedprice, adjustmentbilledqty, extend, amount, discountpercentage \t, price, billedqty, adjustmentreason_id, taxgroupcode, taxtype \t, subjecttominimum, turnovergroup_id, systemuser_id, timestamp, remark, generated, INVOICELINESUBTYPE  , LOSSWEEKSTOGO, Credit, processingbusinessunit_id, creditinvoiceline_id, inventorycategory_id, inventorycategorycode, budgetcode, originalamount , contractpurchaseorder_id, contractpurchaseorderline_id, repairnumberofminutes, repairpriceperminute, contractcoefficient)  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  // Sets 36 columns in the same order as the insert after invoiceline_id, and binds the key last.
  // The binding is the insert order shifted by one with the id moved to the end.
  STORE = "update INVOICELINE set invoiceheader_id = ?, linenumber = ?, invoicelinetype_id = ?, code = ?,  \tdescription = ?, adjustedamount = ?, adjustedprice = ?, adjustmentbilledqty = ?, extend = ?, amount = ?,  \tdiscountpercentage = ?, price = ?, billedqty = ?, adjustmentreason_id = ?, taxgroupcode = ?,  \ttaxtype = ?, subjecttominimum = ?, turnovergroup_id = ?, systemuser_id = ?, timestamp = ?, remark = ?,  \tgenerated = ?, INVOICELINESUBTYPE = ?, LOSSWEEKSTOGO = ?, Credit = ?, processingbusinessunit_id = ?, creditinvoiceline_id = ?,  inventorycategory_id = ?, inventorycategorycode = ?, budgetcode = ?, originalamount = ?,  contractpurchaseorder_id = ?, contractpurchaseorderline_id = ? , repairnumberofminutes = ?, repairpriceperminute = ?, contractcoefficient = ?  where invoiceline_id = ?";
  REMOVE = "delete from INVOICELINE where invoiceline_id = ?";
  // Selects the same 37 columns in the same order as the insert, so the same index mapping serves
  // both.
  LOAD = "select invoiceline_id, invoiceheader_id, linenumber, invoicelinetype_id, code, description \t, adjustedamount, adjustedprice, adjustmentbilledqty, extend, amount, discountpercentage \t, price, billedqty, adjustmentreason_id, taxgroupcode, taxtype \t, subjecttominimum, turnovergroup_id, systemuser_id, timestamp, remark, generated, INVOICELINESUBTYPE, LOSSWEEKSTOGO, Credit  , processingbusinessunit_id, creditinvoiceline_id, inventorycategory_id, inventorycategorycode, budgetcode, originalamount , contractpurchaseorder_id, contractpurchaseorderline_id , repairnumberofminutes, repairpriceperminute, contractcoefficient  from INVOICELINE where invoiceline_id = ? ";

// -- INSERT Template -- 
// create canonical INSERT statement
  CREATE_PRODUCT_LINE = "insert into INVOICELINEPRODUCT ("

// list of columns to be inserted
  + "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, " + "WEIGHINGCATEGORY_LINK_ID, "
  + "PRODUCTSHORTDESCRIPTION, " + "WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERLOCKER, WEARERBANK, WEARERADMINNR, WEARERNUMBER, "
  + "SIZECODE, FINISHINGMETHODDESCRIPTION, FINISHINGMETHODCODE, SIZEDESCRIPTION, " + "INVOICEQTYCOLUMN, INVENTORYQTY, DELIVEREDQTY, "
  + "PRODUCTGROUPDESCRIPTION, PRODUCTGROUPCODE, " + "ABUSEDQUANTITY, SOILQUANTITY, SOILCOUNTMETHOD, BILLINGMETHOD, "
  + "SYSTEMUSER_ID, TIMESTAMP, " + "DELAYEDEVENEXCHANGE, REPLACEMENTPRICE, RELATEDPRODUCT, "
  + "DELIVERYSCHEMECODE, SOIL1, SOIL2, SOILAVERAGE, MINIMUMQUANTITY, " + "MINIMUMPERCENTAGE, QTYOVERUNDERUSE, "
  + "ADJUSTMENTDELIVEREDQTY, "
  + "PRICEFACTOR, " + "STARTDATE, ENDDATE, " + "BASEPRICE, " + "CORRECTIONTYPE_ID, " + "CORRECTED_INVOICEHEADER_ID, " + "NUMBEROFWEEKS, "
  + "PRODUCTLISTPERCUSTOMER_ID, " + "SWINGSUITBILLEDQTY, " + "SPECIALSIZEGROUPPRICE, " + "INVOICELINE_ID) "

  // set placeholders
  + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

// -- UPDATE Template -- 
// create canonical UPDATE statement to STORE existing records of this table
  STORE_PRODUCT_LINE = "update INVOICELINEPRODUCT set " + "PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?,"
  + "   WEIGHINGCATEGORY_LINK_ID = ?, "
  // other columns
  + "PRODUCTSHORTDESCRIPTION = ?, " + "WEAREREMPLOYMENT_LINK_ID = ?, WEARERNAME = ?, WEARERLOCKER = ?, WEARERBANK = ?, WEARERADMINNR = ?,"
  + "   WEARERNUMBER = ?, " + "SIZECODE = ?, FINISHINGMETHODDESCRIPTION = ?, FINISHINGMETHODCODE = ?, SIZEDESCRIPTION = ?, "
  + "INVOICEQTYCOLUMN = ?, INVENTORYQTY = ?, DELIVEREDQTY = ?, " + "PRODUCTGROUPDESCRIPTION = ?, PRODUCTGROUPCODE = ?, "
  + "ABUSEDQUANTITY = ?, SOILQUANTITY = ?, SOILCOUNTMETHOD = ?, BILLINGMETHOD = ?, " + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
  + "DELAYEDEVENEXCHANGE = ?, REPLACEMENTPRICE = ?, RELATEDPRODUCT = ?, " + "DELIVERYSCHEMECODE = ?, SOIL1 = ?, SOIL2 = ?, "
  + "SOILAVERAGE = ?, MINIMUMQUANTITY = ?, " + "MINIMUMPERCENTAGE = ?, QTYOVERUNDERUSE = ? , " + "ADJUSTMENTDELIVEREDQTY = ?, "
  + "PRICEFACTOR = ?, " +
  "STARTDATE = ?, ENDDATE = ?, " +
  "BASEPRICE = ?, " +
  "CORRECTIONTYPE_ID = ?, " +
  "CORRECTED_INVOICEHEADER_ID = ?, " +
  "NUMBEROFWEEKS = ?, " +
  "PRODUCTLISTPERCUSTOMER_ID = ?, " +
  "SWINGSUITBILLEDQTY = ? " +

  " where INVOICELINE_ID = ? ";

  // Unlike the insert, the select lists INVOICELINE_ID first. Column positions in the result set
  // differ from positions in the insert statement, so reading by index must follow this order.
  LOAD_PRODUCT_LINE_SELECT = " select " +
  // full list of columns
  " INVOICELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, " + "WEIGHINGCATEGORY_LINK_ID, "
  // other columns
  + "PRODUCTSHORTDESCRIPTION, " + "WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERLOCKER, WEARERBANK, WEARERADMINNR, WEARERNUMBER, "
  + "SIZECODE, FINISHINGMETHODDESCRIPTION, FINISHINGMETHODCODE, SIZEDESCRIPTION," + " INVOICEQTYCOLUMN, INVENTORYQTY, DELIVEREDQTY, "
  + "PRODUCTGROUPDESCRIPTION, PRODUCTGROUPCODE, " + "ABUSEDQUANTITY, SOILQUANTITY, SOILCOUNTMETHOD, BILLINGMETHOD, "
  + "SYSTEMUSER_ID, TIMESTAMP, " + "DELAYEDEVENEXCHANGE, REPLACEMENTPRICE, RELATEDPRODUCT, "
  + "DELIVERYSCHEMECODE, SOIL1, SOIL2, SOILAVERAGE, MINIMUMQUANTITY, " + "MINIMUMPERCENTAGE, QTYOVERUNDERUSE, "
  + "ADJUSTMENTDELIVEREDQTY, "
  + "PRICEFACTOR, " + "STARTDATE, ENDDATE, " + "BASEPRICE, " + "CORRECTIONTYPE_ID, " + "CORRECTED_INVOICEHEADER_ID, " + "NUMBEROFWEEKS, "
  + "PRODUCTLISTPERCUSTOMER_ID, " + "SWINGSUITBILLEDQTY " +
  " ";

  // laundry: product code and description sub-selects
  LOAD_PRODUCT_LINE_LAUNDRY =
  "(select e.code from product e where product_link_id = e.product_id) as productcode, "
  + getCFsDescriptionSubSelect("PRODUCT_LINK_ID", "PRODUCT", " ? ");
  // The product line query puts the plain column list first, then the laundry sub-selects. The
  // description sub-select holds a " ? " placeholder that comes before the INVOICELINE_ID
  // placeholder in the where clause, so that parameter must be bound first.
  LOAD_PRODUCT_LINE = LOAD_PRODUCT_LINE_SELECT + ", " + LOAD_PRODUCT_LINE_LAUNDRY + " from INVOICELINEPRODUCT where INVOICELINE_ID = ? ";

// CREATE VARIOUS LINE
  CREATE_VAR_LINE = "insert into INVOICELINEVARIOUS ("

// list of columns to be inserted
// -- PK column -- (1)
  + "INVOICELINE_ID, "
// -- other columns --
  + "TRANSACTIONTYPE, TRANSACTIONDATE, PERCENTAGE, OVERAMOUNT, " + "SYSTEMUSER_ID, TIMESTAMP, " +
  "MINIMUMAMOUNT, MAXIMUMAMOUNT) "

  // set placeholders
  + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

// STORE VAR
// -- UPDATE Template -- 
// create canonical UPDATE statement to STORE existing records of this table
  STORE_VAR_LINE = "update INVOICELINEVARIOUS set " + "TRANSACTIONTYPE = ?, TRANSACTIONDATE = ?, "
  + "   PERCENTAGE = ?, OVERAMOUNT = ?, " + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, " + "MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ? " +
  " where INVOICELINE_ID = ? ";

// LOAD VAR...
  LOAD_VAR_LINE = "select "

  + "INVOICELINE_ID, TRANSACTIONTYPE, TRANSACTIONDATE, PERCENTAGE, OVERAMOUNT, " + "SYSTEMUSER_ID, TIMESTAMP, " +
  "MINIMUMAMOUNT, MAXIMUMAMOUNT " +
  " from INVOICELINEVARIOUS where INVOICELINE_ID = ? ";

// -- INSERT Template for ExcessAmountLine -- 
  CREATE_EXCESS_AMOUNT_LINE = "insert into INVOICELINEEXCESSAMOUNT ("

// list of columns to be inserted
// -- PK columns -- (1)
  + "INVOICELINE_ID, "

// -- other columns -- 
  + "INVOICETO, INVOICECUSTOMER_LINK_ID, INSURANCEPOLICYNUMBER, CUSTOMERINVOICELINE_ID, INVOICEDTOCUSTOMER_YN, CAPPEDAMOUNT,\n"
  + "SYSTEMUSER_ID, TIMESTAMP) " + // end of other columns
  " values ( " + getParams(9) + " )";

// -- UPDATE Template for ExcessAmountLine -- 
  STORE_EXCESS_AMOUNT_LINE = "update INVOICELINEEXCESSAMOUNT "

  // other columns
  + " set INVOICETO = ?, INVOICECUSTOMER_LINK_ID = ?, INSURANCEPOLICYNUMBER = ?, "
  + "    CUSTOMERINVOICELINE_ID = ?, INVOICEDTOCUSTOMER_YN = ?, CAPPEDAMOUNT = ?,\n" + "    SYSTEMUSER_ID = ?, TIMESTAMP = ?"
  + // end of other columns

  " where INVOICELINE_ID = ?";

  // Lists INVOICELINE_ID first, then the eight columns in the same order as the store statement's
  // set clause.
  LOAD_EXCESS_AMOUNT_LINE = "select " +
  // full list of columns
  "INVOICELINE_ID, INVOICETO, INVOICECUSTOMER_LINK_ID, INSURANCEPOLICYNUMBER, CUSTOMERINVOICELINE_ID, INVOICEDTOCUSTOMER_YN, CAPPEDAMOUNT,\n"
  + "       SYSTEMUSER_ID, TIMESTAMP" +
  " from INVOICELINEEXCESSAMOUNT where invoiceline_id = ? ";

//  ADD SPECIAL CHARGECODE
  ADD_SPEC_CHARGE = "insert into SPECIALCHARGEPERINVLINE (INVOICELINE_ID, SPECIALCHARGECODE, SYSTEMUSER_ID, TIMESTAMP) " + "values (?, ?, ?, ?)";

  }

    @PostConstruct
    public void initialize(){
        // Runs after construction and injection, so the description helper is tied to
        // INVOICELINETYPE_DESC before any query can use it.
        pdDescriptionObject.initialize("INVOICELINETYPE_DESC");
    }

    // Status id of a cancelled invoice; 0 when it cannot be resolved.
    private long getCancelledInvoiceStatusID() {
        // Stays 0 if the lookup throws, so callers get 0 rather than an exception and must treat 0
        // as "no cancelled status known".
        long invoiceStatusID_Cancelled = 0L;
        try {
            // Resolves the status id for type "IN" with code "3" in the locale of the current
            // session.
            invoiceStatusID_Cancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
        } catch (Exception ex) {
            // Failure is only logged; the method still returns the 0 set above.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return invoiceStatusID_Cancelled;
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Shortest form: only the selection criteria are given; every optional part takes its
        // default from the chain below.
        return getCollection(sc, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments) throws ServerArchipelException {
        // Adjustments are off by default.
        return getCollection(sc, loadAdjustments, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine) throws ServerArchipelException {
        // Special charges per invoice line are not loaded unless asked for.
        return getCollection(sc, loadAdjustments, loadSpecialChargeInvLine, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode)
            throws ServerArchipelException {
        // Each overload adds one flag with its default and delegates to the next, so the defaults
        // of every shorter form are set by this chain. Reordering a flag here changes what every
        // shorter overload loads.
        return getCollection(sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode,
            boolean loadInvoiceLineDetails) throws ServerArchipelException {
        // Invoice line activities are loaded by default (true), unlike the other optional parts,
        // which default to false.
        return getCollection(sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, loadInvoiceLineDetails, true);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode,
            boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities) throws ServerArchipelException {
        // Passes false for loadPlpcMinInfo and isSpecial, so the fixed true is added only at the
        // next step down.
        return getCollection(sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, loadInvoiceLineDetails, loadInvoiceLineActivities, false,
                false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode,
            boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities, boolean loadPlpcMinInfo, boolean isSpecial)
            throws ServerArchipelException {
        // Fills the last three flags with fixed values: loadPlpcMinInfo and isSpecial are passed
        // as false whatever the caller gives, and the trailing argument as true. A caller that
        // sets either flag here gets the same result as with false.
        return getCollection(sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, loadInvoiceLineDetails, loadInvoiceLineActivities, false,
                false, true);
    }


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


    /**
     * Load all the Special Charges for this Invoice Line
     */
    public void loadAllSpecialCharge(InvoiceLine invoiceline, boolean isSpecial) throws ServerArchipelException {
        ResultSet rsSpecialCharge = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSpecialCharge = null;
        try {
            // The query below loads all the special charges for a particular invoice line,
            // with the customer's own minimum and maximum amounts where they exist.
            String sqlStatementSpecialCharge = "select SPECIALCHARGECODE,\n" +
                    "       SC.SPECIALCHARGE_ID,\n" +
                    "       COALESCE(CSCP.MINIMUMAMOUNT, SC.MINIMUMAMOUNT),\n" +
                    "       COALESCE(CSCP.MAXIMUMAMOUNT, SC.MAXIMUMAMOUNT)\n" +
                    "  from SPECIALCHARGEPERINVLINE SCINV\n" +
                    "  left outer join SPECIALCHARGE SC\n" +
                    "    on SCINV.SPECIALCHARGECODE = SC.CODE\n" +
                    "  left outer join CUSTOMERSPECIALCHARGEPRICE CSCP\n" +
                    "    on CSCP.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\n" +
                    "    and CSCP.STARTDATE <= ? \n" +
                    "    and CSCP.CUSTOMER_ID = ? \n" + // fix the date and the customer code
                    "  where SCINV.INVOICELINE_ID = ? \n" +
                    "  order by SC.SPECIALCHARGE_ID asc, CSCP.STARTDATE desc";

            stmtSpecialCharge = con.prepareStatement(sqlStatementSpecialCharge);
            // The first parameter is the cut-off date for customer prices: the invoice date for
            // special lines, otherwise the period end date of the header.
            if (isSpecial) // use the invoicedate
                stmtSpecialCharge.setDate(1, invoiceline.getInvoiceHeader().getInvoiceDate());
            else // use the enddate
                stmtSpecialCharge.setDate(1, invoiceline.getInvoiceHeader().getEndDate());
            stmtSpecialCharge.setLong(2, invoiceline.getInvoiceHeader().getCustomer().getID());
            stmtSpecialCharge.setLong(3, invoiceline.getID());
            rsSpecialCharge = stmtSpecialCharge.executeQuery();
            // The row ordering by SPECIALCHARGE_ID then newest STARTDATE puts the most recent
            // customer price first for each charge, but every row still becomes its own object;
            // the set only collapses rows whose SpecialCharge objects compare equal.
            Set<SpecialCharge> allSpecialCharges = new HashSet<>(rsSpecialCharge.getFetchSize());
            while (rsSpecialCharge.next()) {
                SpecialCharge specialCharge = new SpecialCharge();
                specialCharge.setCode(rsSpecialCharge.getString(1));
                specialCharge.setFixedAmount(false);
                long scID = rsSpecialCharge.getLong(2);
                // SC.SPECIALCHARGE_ID is null when the code on the line has no matching
                // SPECIALCHARGE row (left outer join); the ID is then left as the object's
                // default.
                if (!rsSpecialCharge.wasNull()) {
                    specialCharge.setID(scID);
                }

                double min = rsSpecialCharge.getDouble(3);
                // A null minimum means neither the customer price nor the charge defines one; the
                // flag records that, so the stored 0 is not read as a real minimum of zero.
                if (rsSpecialCharge.wasNull()) {
                    specialCharge.setHasMinim(false);
                    specialCharge.setMinimumAmount(0);
                } else {
                    specialCharge.setHasMinim(true);
                    specialCharge.setMinimumAmount(min);
                }

                double max = rsSpecialCharge.getDouble(4);
                // Same rule as the minimum: a null maximum clears the flag and stores 0, which
                // must not be taken as a cap of zero.
                if (rsSpecialCharge.wasNull()) {
                    specialCharge.setHasMaxim(false);
                    specialCharge.setMaximumAmount(0);
                } else {
                    specialCharge.setHasMaxim(true);
                    specialCharge.setMaximumAmount(max);
                }

                allSpecialCharges.add(specialCharge);
            }

            // The list order follows the set's iteration order, not the query's ORDER BY.
            invoiceline.setAllSpecialCharges(new ArrayList<>(allSpecialCharges));
        } catch (Exception e) {
            // Any failure, including a missing header or customer, is passed to the handler
            // instead of propagating directly; the result set and statement are closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rsSpecialCharge, stmtSpecialCharge);
        }
    }

    /**
     * Loads the information of the persistent class (father) and of its subtype
     */
    @Override
    public void loadInfo(InvoiceLine obj) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);

            // The base row is loaded first; each subtype block below then closes the previous
            // statement before preparing its own query on the same connection, so only one
            // statement is open at a time.
            loadInfo(stmt, obj);

            // If the obj is a Product line, loads the info of the son
            if (obj instanceof InvoiceLineProduct) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_PRODUCT_LINE);
                loadProductInfo(stmt, obj);
            }
            // If the obj is a Various line, loads the info of the son
            if (obj instanceof InvoiceLineVarious) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_VAR_LINE);
                loadVarInfo(stmt, obj);
            }

            // if the obj is ExcessAmount line, loads the info of the son
            if (obj instanceof InvoiceLineExcessAmount) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_EXCESS_AMOUNT_LINE);
                loadExcesssAmountInfo(stmt, obj);
            }


        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    @Override
    public void loadInfo(PreparedStatement stmt, InvoiceLine po) throws Exception {
        ResultSet rs = null;
        try {
            InvoiceLine invoiceline = (InvoiceLine) po;

            // Sets the parameters to the query
            stmt.setLong(1, invoiceline.getID());
            // Executes the query
            rs = stmt.executeQuery();

            //Check to see if there is a row
            if (!rs.next()) {
                // An ID with no INVOICELINE row is reported as NoDataFoundException rather than
                // leaving the object half filled.
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            // Loads the invoice line
            loadInvoiceLine(rs, 2, invoiceline);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    private void loadProductInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        Language currentLanguage = getSession().getCurrentLanguage();
        ResultSet rs = null;
        try {
            InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;

            // Sets the parameters to the query
            stmt.setLong(1, currentLanguage.getID());
            stmt.setLong(2, invoicelineproduct.getID());

            // Executes the query
            rs = stmt.executeQuery();
            //Check to see if there is a row
            if (!rs.next()) {
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            // The product query is read from offset 0, unlike the base and various queries, which
            // start at 2.
            loadInvoiceLineProduct(rs, 0, invoicelineproduct, currentLanguage);
            // Columns 48 and 49 are only copied when a product was loaded onto the line.
            if (invoicelineproduct.getProduct() != null) {
                invoicelineproduct.setLaundryProductCode(rs.getString(48));
                invoicelineproduct.setLaundryProductDescription(rs.getString(49));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    private void loadVarInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try {
            InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;

            // Sets the parameters to the query
            stmt.setLong(1, invoicelinevarious.getID());

            // Executes the query
            rs = stmt.executeQuery();
            //Check to see if there is a row
            if (!rs.next()) {
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            loadInvoiceLineVarious(rs, 2, invoicelinevarious);
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(InvoiceLine po) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) po;

        // The line type is always loaded, so a line without a type fails here; the business unit
        // is optional.
        genericLoadInfo(invoiceLine.getInvoiceLineType());
        if (invoiceLine.getProcessingBusinessUnit() != null) {
            genericLoadInfo(invoiceLine.getProcessingBusinessUnit());
        }
        invoiceLine.setAllAdjustments(
                genericLoadAll(
                        po.getID(),
                        InvoiceLineAdjust.class
                )
        );
        if (invoiceLine.getContractPO() != null) {
            // Only a positive ID means the purchase order reference points at a stored row; other
            // IDs are skipped.
            if (invoiceLine.getContractPO().getID() > 0) {
                genericLoad(invoiceLine.getContractPO()); // ID is known; attributes should be loaded
            }
        }

        if (invoiceLine.getContractPOLine() != null) {
            if (invoiceLine.getContractPOLine().getID() > 0) {
                genericLoad(invoiceLine.getContractPOLine());// ID is known; attributes should be loaded
            }
        }

        // Client rest amounts are only loaded for excess amount lines whose invoice customer has a
        // positive ID.
        if (invoiceLine instanceof InvoiceLineExcessAmount && ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer() != null && ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID() > 0) {
            SelectionCriteria scr = new SelectionCriteria();
            scr.addCondition("invoicecustomer_link_id", 1, Long.valueOf(((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID()), 9);
            ((InvoiceLineExcessAmount) invoiceLine).setAllClientRestAmounts(getCollectionForClientRestExcessAmounts(scr));
        }

        // Currency rows are fetched only when invoice currency is in use.
        if (hasInvoiceCurrency()) {
            invoiceLine.setAllInvoiceLineCurrency(
                    pdInvoiceLineCurrency.getCollectionWithInvoiceHeaderCurrency(invoiceLine.getID())
            );
        }
    }

    /**
     * Creates a new InvoiceLine
     * In case of integrity violation, throws an IntegrityConstraintException
     * whose message is extended with details of the invoice line
     */
    @Override
    public long createInfo(InvoiceLine obj) throws ServerArchipelException {

        try {
            // Only integrity violations are caught; the rethrown exception keeps the original
            // database message and appends line details to the user message.
            return super.createInfo(obj);
        } catch (IntegrityConstraintException ice) {
            String addMessage = "";
            if (obj instanceof InvoiceLineProduct) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) obj;
                // Each optional part prints "null" when absent so the message still builds; a
                // wearer employment without a wearer would still fail here.
                addMessage = getServerResourceBundle().getString("msgProduct") + " " +
                        (ilp.getProduct() != null ? ilp.getProduct().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Size") + " " +
                        (ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Fin_Meth") + " " +
                        (ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Weighing_Category") + " " +
                        (ilp.getWeighingCategory() != null ? ilp.getWeighingCategory().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Wearer_Employment") + " " +
                        (ilp.getWearerEmployment() != null ? String.valueOf(ilp.getWearerEmployment().getWearer().getWearerNumber()) : "null");
            }
            // A various line replaces the message suffix with a fixed text.
            if (obj instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) obj;
                addMessage = getServerResourceBundle().getString("msgVarious_invoice_line");
            }

            throw new IntegrityConstraintException(ice.getMessage() + addMessage, ice.getOriginalMessage());
        }
    }

    @Override
    protected void actionsAfterStorePO(InvoiceLine obj) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) obj;
        // Adjustments are stored after every store of the line, keyed by the line ID.
        genericStoreAll(
                invoiceLine.getID(),
                invoiceLine.getAllAdjustments()
        );
    }

    @Override
    protected void actionsAfterCreatePO(InvoiceLine obj) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) obj;
        List<InvoiceLineTax> invoiceLineTaxes = invoiceLine.getInvoiceLineTaxes();
        boolean hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
        if (hasInvoiceLineTax && invoiceLineTaxes != null) {
            for (InvoiceLineTax invoiceLineTax : invoiceLineTaxes) {
                // Each tax is pointed at this line before creation, because the line ID is only
                // known after the insert.
                invoiceLineTax.setInvoiceLine(obj);
                pdInvoiceLineTax.create(invoiceLineTax);
            }
        }
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX) && invoiceLine.getInvoiceLineRent() != null) {
            InvoiceLineRent invoiceLineRent = invoiceLine.getInvoiceLineRent();
            // Rent, extra info and detail rows reuse the invoice line ID as their own ID, so they
            // must be created after the line.
            invoiceLineRent.setID(invoiceLine.getID());
            genericCreate(invoiceLineRent);
        }
        if (includeRebill(invoiceLine) && invoiceLine.getInvoiceLineExtraInfo() != null) {
            InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLine.getInvoiceLineExtraInfo();
            invoiceLineExtraInfo.setID(invoiceLine.getID());
            genericCreate(invoiceLineExtraInfo);
        }
        if (includeRebill(invoiceLine) && invoiceLine.getInvoiceLineDetail() != null) {
            InvoiceLineDetail invoiceLineDetail = invoiceLine.getInvoiceLineDetail();
            invoiceLineDetail.setID(invoiceLine.getID());
            genericCreate(invoiceLineDetail);
        }
        // The rebill link row is updated to point at the new line; this needs both the UNFCUSTOM
        // module and a rebill line.
        if (includeRebill(invoiceLine)) {
            updateColumn("INVOICELINEREBILL", "ADJUSTEDINVOICELINE_ID", Long.valueOf(invoiceLine.getAdjustedInvoiceLineID()), "REBILLEDINVOICELINE_ID", Long.valueOf(invoiceLine.getID()), Types.NUMERIC);
        }
    }

    private boolean includeRebill(InvoiceLine invoiceLine) {
        return (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && invoiceLine.isReBill());
    }


    // The boolean parameter tells whether this is a create operation (true) or a store
    // operation (false).

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
        long id = 0;

        InvoiceLine invoiceline = (InvoiceLine) po;

        // Code and Description must not be empty
        if ((invoiceline.getCode() == null) || ((invoiceline.getCode()).trim()).equals("")) {
            invoiceline.setCode("-");
        }
        if ((invoiceline.getDescription() == null) || ((invoiceline.getDescription()).trim()).equals("")) {
            invoiceline.setDescription("-");
        }

        // The tax type is left unchanged for invoice line type 18
        if (invoiceline.getInvoiceLineType().getType() != 18) {
            if (invoiceline.getTaxGroup() != null && isTaxDefinitionUS) {
                // Tax type 3 applies only for AMM with US tax definition, customer state codes
                // starting with "AL", tax groups 05, 09 or 11, line type ID 1 and subtypes 0 to 5;
                // all other cases take the line type's tax type.
                if (isAMM) // in AL no tax is due on these discount lines
                {
                    if (invoiceline.getInvoiceHeader().getCustomer().getStates() != null
                            && invoiceline.getInvoiceHeader().getCustomer().getStates().getCode() != null
                            && invoiceline.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")
                            && invoiceline.getTaxGroup() != null
                            && ("05".equals(invoiceline.getTaxGroup().getCode())
                            || "09".equals(invoiceline.getTaxGroup().getCode())
                            || "11".equals(invoiceline.getTaxGroup().getCode()))) {

                        if ((invoiceline.getInvoiceLineType().getID() == 1L)
                                && (invoiceline.getInvoiceLineSubType() == 0L
                                || invoiceline.getInvoiceLineSubType() == 1L
                                || invoiceline.getInvoiceLineSubType() == 2L
                                || invoiceline.getInvoiceLineSubType() == 3L
                                || invoiceline.getInvoiceLineSubType() == 4L
                                || invoiceline.getInvoiceLineSubType() == 5L))
                        {
                            invoiceline.setTaxType(3);
                        } else {
                            invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                        }
                    } else {
                        invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                    }

                } else {
                    invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                }
            } else {
                // Without a tax group or without US tax definition the tax type is 0.
                invoiceline.setTaxType(0);
            }
        }
        // Sets the Parameters of the Statement
        int index = 1;
        // On create the new ID is the first parameter and is also set on the object; on store the
        // ID is bound last instead, so parameter order differs between the two statements.
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "INVOICELINE"); //Function in PersistenceDelegate for getting the next ID
            stmt.setLong(index++, id);
            po.setID(id);
        }


        stmt.setLong(index++, invoiceline.getInvoiceHeader().getID());
        stmt.setLong(index++, invoiceline.getLineNumber());
        stmt.setLong(index++, invoiceline.getInvoiceLineType().getID());

        // the code is cut to 16 characters
        if ((invoiceline.getCode() != null) && (invoiceline.getCode()).length() > 16) {
            invoiceline.setCode((invoiceline.getCode()).substring(0, 16));
        }
        stmt.setString(index++, invoiceline.getCode());
        // the description is cut to 40 characters
        if ((invoiceline.getDescription() != null) && (invoiceline.getDescription()).length() > 40) {
            invoiceline.setDescription((invoiceline.getDescription()).substring(0, 40));
        }
        stmt.setString(index++, invoiceline.getDescription());

        stmt.setDouble(index++, invoiceline.getAdjustmentAmount());
        stmt.setDouble(index++, invoiceline.getAdjustmentPrice());
        stmt.setDouble(index++, invoiceline.getAdjustmentBilledQty());
        stmt.setString(index++, invoiceline.isExtend() ? "Y" : "N");
        // Amount of the invoice line
        stmt.setDouble(index++, invoiceline.getAmount());
        stmt.setDouble(index++, invoiceline.getDiscountPercentage());
        // There is a possibility that the invoice line does not have Price
        if (invoiceline.getPrice() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, invoiceline.getPrice());
        }

        stmt.setDouble(index++, invoiceline.getBilledQty());
        if (invoiceline.getAdjustmentReason() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getAdjustmentReason().getID());
        }
        if ((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode() != null) &&
                ((invoiceline.getTaxGroup().getCode()).length() > 6)) {
            invoiceline.getTaxGroup().setCode((invoiceline.getTaxGroup().getCode()).substring(0, 6));
        }
        stmt.setString(index++, invoiceline.getTaxGroup() == null ? null : invoiceline.getTaxGroup().getCode());
        stmt.setInt(index++, invoiceline.getTaxType());
        stmt.setString(index++, invoiceline.isSubjectToMinimum() ? "Y" : "N");

        if (invoiceline.getTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getTurnoverGroup().getID());
        }

        stmt.setLong(index++, sysUserID);
        // The timestamp is the application server clock at binding time.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));


        if ((invoiceline.getRemark() != null) && (invoiceline.getRemark()).length() > 300) {
            invoiceline.setRemark((invoiceline.getRemark()).substring(0, 300));
        }
        stmt.setString(index++, invoiceline.getRemark());

        stmt.setString(index++, invoiceline.isGenerated() ? "Y" : "N");

        stmt.setLong(index++, invoiceline.getInvoiceLineSubType());
        stmt.setInt(index++, invoiceline.getLossWeeksToGo());

        stmt.setString(index++, invoiceline.isCredit() ? "Y" : "N");

        // Set the business unit
        if (invoiceline.getProcessingBusinessUnit() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            // A business unit ID of -1 stands for the session's current business unit.
            if (invoiceline.getProcessingBusinessUnit().getID() == -1) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmt.setLong(index++, invoiceline.getProcessingBusinessUnit().getID());
            }
        }

        if (invoiceline.getCreditedInvoiceLine() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getCreditedInvoiceLine().getID());
        }

        stmt.setLong(index++, invoiceline.getInventoryCategoryID());
        stmt.setString(index++, invoiceline.getInventoryCategoryCode());
        if (invoiceline.getBudgetCode() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, invoiceline.getBudgetCode());
        }
        stmt.setDouble(index++, invoiceline.getOriginalAmount());

        // A purchase order ID of -1 is stored as NULL, as is a missing one; otherwise its minimal
        // info is loaded for the check below.
        if (invoiceline.getContractPO() == null || invoiceline.getContractPO().getID() == -1) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getContractPO().getID());
            pdContractPurchaseOrder.loadMinimalInfo(invoiceline.getContractPO());
        }

        // Assumes the contract PO is set when a contract PO line is given
        if (invoiceline.getContractPOLine() == null || invoiceline.getContractPO().getContract().getPurchaseOrderType() == 0 || invoiceline.getContractPO().getContract().getPurchaseOrderType() == 3) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getContractPOLine().getID());
        }

        // Sets the Item Repair Information
        stmt.setInt(index++, invoiceline.getRepairNumberOfMinutes());
        stmt.setDouble(index++, invoiceline.getRepairPricePerMinute());
        if (invoiceline.getContractCoefficient() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, invoiceline.getContractCoefficient());
        }

        if (!createOperation) { // Makes the extra parameter and executes the query
            stmt.setLong(index++, po.getID());
            int rows = stmt.executeUpdate();
            // A store that updates no row means the line no longer exists and raises
            // NoDataFoundException.
            if (rows == 0) {
                throw new NoDataFoundException("Error", "");
            }
        } else {
            stmt.execute();
        }
        // Store operations return 0; only creates return the new ID.
        return id;
    }

	
	/**
	 * Binds the product-line statement by fixed position: 1-15 are set out of order below, 16
	 * onwards through a running index, so inserting a parameter shifts every later position and
	 * must match the SQL text.
	 */
	private long createOrStoreProductInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		
		long id = 0;
		InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)po;
		
		if (invoiceLineProduct.getProduct() == null) {
			stmt.setNull(1, Types.NUMERIC);
			stmt.setNull(5, Types.VARCHAR); // PRODUCT_SHORTDESC (PRODUCT_CODE)
		}
		else {
			stmt.setLong(1, invoiceLineProduct.getProduct().getID());
			String productShortDescr = invoiceLineProduct.getProduct().getShortDescription();
			// Strings are cut to the column widths before binding; for example a 9-character short
			// description keeps only its first 6 characters.
			if (productShortDescr != null && productShortDescr.length() > 6) {
				productShortDescr = productShortDescr.substring(0, 6);
			}
			stmt.setString(5, productShortDescr);
		}
		
		if (invoiceLineProduct.getSizeDefinition() == null) {
			stmt.setNull(2, Types.NUMERIC);
			stmt.setNull(12, Types.VARCHAR); // SIZE(CODE)
			stmt.setNull(15, Types.VARCHAR); // SIZE_DESCRIPTION
		} 
		else {
			stmt.setLong(2, invoiceLineProduct.getSizeDefinition().getID());
			String sizeCode = invoiceLineProduct.getSizeDefinition().getCode();
			if (sizeCode != null && sizeCode.length() > 12) {
				sizeCode = sizeCode.substring(0, 12);
			}
			String sizeDescription = invoiceLineProduct.getSizeDefinition().getStrDescription();
			if (sizeDescription != null && sizeDescription.length() > 30) {
				sizeDescription = sizeDescription.substring(0, 30);
			}
			stmt.setString(12, sizeCode);
			stmt.setString(15, sizeDescription);
		}
		
		if (invoiceLineProduct.getFinishingMethod() == null) {
			stmt.setNull(3, Types.NUMERIC);
			stmt.setNull(14, Types.VARCHAR); // FINISHING_METHOD_CODE
			stmt.setNull(13, Types.VARCHAR); // FINISHING_METHOD_DESCRIPTION
		}
		else {
			stmt.setLong(3, invoiceLineProduct.getFinishingMethod().getID());
			String fmCode = invoiceLineProduct.getFinishingMethod().getCode();
			if (fmCode != null && fmCode.length() > 6) {
				fmCode = fmCode.substring(0, 6);
			}
			String fmDescription = invoiceLineProduct.getFinishingMethod().getStrDescription();
			if (fmDescription != null && fmDescription.length() > 30) {
				fmDescription = fmDescription.substring(0, 30);
			}
			stmt.setString(14, fmCode);
			stmt.setString(13, fmDescription);
		}
		
		if (invoiceLineProduct.getWeighingCategory() == null) {
			stmt.setNull(4, Types.NUMERIC);
		}
		else {				
			stmt.setLong(4, invoiceLineProduct.getWeighingCategory().getID());
		}		

		if (invoiceLineProduct.getWearerEmployment() == null) {
			stmt.setNull(6, Types.NUMERIC);
			stmt.setNull(11, Types.NUMERIC);
			stmt.setNull(7, Types.VARCHAR); // WEARER_NAME
			stmt.setNull(8, Types.VARCHAR); // Locker
			stmt.setNull(9, Types.VARCHAR); // Bank
			stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
		}
		else {
			// An ID of zero or below means the employment was never persisted, so the foreign key
			// is written as NULL instead of a non-existent reference.
			if (invoiceLineProduct.getWearerEmployment().getID() <= 0) {
				stmt.setNull(6,  Types.NUMERIC);
			}
			else {
				stmt.setLong(6, invoiceLineProduct.getWearerEmployment().getID());
			}
			
			if (invoiceLineProduct.getWearerEmployment().getWearer() == null) {
				ExceptionHandlerServer.addToLogOnly("WearerEmplyment should not be null during this invoice generation. LineType = "+(invoiceLineProduct.getInvoiceLineType() != null ? invoiceLineProduct.getInvoiceLineType().getID() : -1)+
						"weEmploymentID = "+invoiceLineProduct.getWearerEmployment().getID());
				// This repeats the test of the enclosing if, so only the lookup branch runs; the
				// wearer number and name come from loading the employment link by its ID.
				if (invoiceLineProduct.getWearerEmployment().getWearer() == null) {
					WearerEmploymentLink wlink = new WearerEmploymentLink(invoiceLineProduct.getWearerEmployment().getID());
					pdWearerEmploymentLink.loadRelatedInfo(stmt.getConnection(), wlink);		
					stmt.setLong(11, wlink.getWearerNumber());
					stmt.setString(7, wlink.getWearerName()); // WEARER_NAME
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
					stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
				}
				else {
					stmt.setNull(11, Types.NUMERIC);
					stmt.setNull(7, Types.VARCHAR); // WEARER_NAME
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
					stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
				}
			}
			else {	
				if (invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber() <= 0) {
					stmt.setNull(11, Types.NUMERIC);
				}
				else {
					stmt.setLong(11, invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
				}
				String wFullName = invoiceLineProduct.getWearerEmployment().getWearer().getFullName();
				if (wFullName != null && wFullName.length() > 40) {
					wFullName = wFullName.substring(0, 40);
				}
				stmt.setString(7, wFullName); // WEARER_NAME
				if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
					String locker = invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
					if (locker != null && locker.length() > 6) {
						locker = locker.substring(0, 6);
					}
					String bank = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
					if (bank != null && bank.length() > 6) {
						bank = bank.substring(0, 6);
					}
					stmt.setString(8, locker); // Locker
					stmt.setString(9, bank); // Bank
				}
				else {
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
				}
				String adminNr = invoiceLineProduct.getWearerEmployment().getWearer().getCustomerEmployeeNumber();
				if (adminNr != null && adminNr.length() > 10) {
					adminNr = adminNr.substring(0, 10);
				}
				stmt.setString(10, adminNr); // CUSTOMER_EMPLOYEE_NUMBER
			}
		}
		
		int idx = 16;
		stmt.setLong(idx++, invoiceLineProduct.getInvoiceQtyColumn());
		
		stmt.setDouble(idx++, invoiceLineProduct.getInventoryQty());

		// -999.0 acts as an "unset" marker for delivered quantity; it is written back to the
		// object as 0.0 so both the row and the in-memory line hold 0.
		if (invoiceLineProduct.getDeliveredQty() == -999.0) {
			invoiceLineProduct.setDeliveredQty(0.0);
		}
							
		stmt.setDouble(idx++, invoiceLineProduct.getDeliveredQty());
		
		// Set Product group description if loaded - otherwise set to NULL
		if (invoiceLineProduct.getProductGroup() == null) {
			stmt.setNull(idx++, Types.VARCHAR); // PRODUCTGROUPNAME
			stmt.setNull(idx++, Types.VARCHAR); // PRODUCTGROUPCODE
		}
		else {
			String pgDescr = invoiceLineProduct.getProductGroup().getStrDescription();
			if (pgDescr != null && pgDescr.length() > 30) {
				pgDescr = pgDescr.substring(0, 30);
			}
			String pgCode = invoiceLineProduct.getProductGroup().getCode();
			if (pgCode != null && pgCode.length() > 12) {
				pgCode = pgCode.substring(0, 12);
			}
			stmt.setString(idx++, pgDescr);
			stmt.setString(idx++, pgCode);
		}
		
		stmt.setLong(idx++, invoiceLineProduct.getAbusedQuantity());
		stmt.setLong(idx++, invoiceLineProduct.getSoilQuantity());
		stmt.setInt(idx++, invoiceLineProduct.getSoilCountMethod());
		stmt.setInt(idx++, invoiceLineProduct.getBillingMethod());
		
    	// Set USERID
		stmt.setLong(idx++, sysUserID);    		    	
    	
    	stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
    	
    	// Set delayed even exchange parameter
    	stmt.setInt(idx++, invoiceLineProduct.getDelayedEvenExchange());
    	
    	// Set replacement price parameter
    	if (invoiceLineProduct.getReplacementPrice() == -999.0) {
    		stmt.setNull(idx++, Types.NUMERIC); // REPLACEMENTPRICE
    	}
    	else {
    		stmt.setDouble(idx++, invoiceLineProduct.getReplacementPrice()); // REPLACEMENTPRICE
    	}
    	
    	// Set related product parameter
    	stmt.setInt(idx++, invoiceLineProduct.getRelatedProduct()); // RELATEDPRODUCT
    	
    	// Set product delivery scheme code
    	if (invoiceLineProduct.getDeliverySchemeCode() != null &&
    		invoiceLineProduct.getDeliverySchemeCode().length() > 6) {
    		invoiceLineProduct.setDeliverySchemeCode(invoiceLineProduct.getDeliverySchemeCode().substring(0, 6));
    	}
    	stmt.setString(idx++, invoiceLineProduct.getDeliverySchemeCode()); // DELIVERYSCHEMECODE
    	
    	stmt.setLong(idx++, invoiceLineProduct.getSoil1());
    	stmt.setLong(idx++, invoiceLineProduct.getSoil2());
    	stmt.setDouble(idx++, invoiceLineProduct.getSoilAverage());
    	stmt.setLong(idx++, invoiceLineProduct.getMinQuantity());
    	stmt.setDouble(idx++, invoiceLineProduct.getMinPercentage());
		
		if (invoiceLineProduct.getQtyOverUnderUse() != null) {
			stmt.setDouble(idx++, invoiceLineProduct.getQtyOverUnderUse());
		}
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		stmt.setDouble(idx++, invoiceLineProduct.getAdjustmentDeliveredQty());
    	stmt.setInt(idx++, invoiceLineProduct.getPriceFactor());
    	
    	if (invoiceLineProduct.getStartdate() != null) {
    		stmt.setDate(idx++, invoiceLineProduct.getStartdate());
    	}
    	else {
    		stmt.setNull(idx++, Types.DATE);	
    	}
    	
    	if (invoiceLineProduct.getEnddate() != null) {
    		stmt.setDate(idx++, invoiceLineProduct.getEnddate());
    	}
    	else {
    		stmt.setNull(idx++, Types.DATE);	    	
    	}
    	
    	// Same -999.0 marker as the replacement price: an unknown base price becomes NULL.
    	if (invoiceLineProduct.getBasePrice() == -999.0) {
    		stmt.setNull(idx++, Types.NUMERIC); // BASEPRICE    		
    	}
    	else {
    		stmt.setDouble(idx++, invoiceLineProduct.getBasePrice()); // BASEPRICE
    	}

    	if (invoiceLineProduct.getInvoiceCorrectionType() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getInvoiceCorrectionType().getID()); // INVOICECORRECTIONTYPE_ID
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC); // INVOICECORRECTIONTYPE_ID
    	}
    		
    	if (invoiceLineProduct.getCorrectedInvoiceHeader() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getCorrectedInvoiceHeader().getID()); // CORRECTEDINVOICEHEADER_ID
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC); // CORRECTEDINVOICEHEADER_ID    		
    	}
    	
    	stmt.setInt(idx++, invoiceLineProduct.getNumberOfWeeks()); // SWINGSUITBILLEDWEEKS
    	
    	if (invoiceLineProduct.getProductListPerCustomer() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getProductListPerCustomer().getID()); 
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC);    		
    	}
    	
    	stmt.setLong(idx++, invoiceLineProduct.getSwingSuitBilledQty());
    	
    	// Only the insert statement has the special-size-group flag column, so on store the line
    	// ID that follows lands one position earlier.
    	if (createOperation) {
		    stmt.setString(idx++, invoiceLineProduct.isSpecialSizeGroupPrice() ? "Y" : "N");
		}
    	
    	// The line ID is the last parameter in both statements: the key value on insert and the
    	// where-clause value on update.
    	stmt.setLong(idx++, invoiceLineProduct.getID());

        stmt.execute();
        
        return invoiceLineProduct.getID();
	}
	
	/**
	 * Binds the various-line statement; on create the line ID is the first parameter, on store it
	 * is the last (where clause), and all other positions shift by one between the two.
	 */
	private long createOrStoreVarInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception  {
		
		long id = 0;
		InvoiceLineVarious invoiceLineVarious = (InvoiceLineVarious)po;
	
		int index = 1;
		
		if (createOperation) {
			// Insert invoiceLine ID
			stmt.setLong(index++, invoiceLineVarious.getID());
		}
			
		// -999 marks an absent transaction type or percentage and is written as NULL.
		if (invoiceLineVarious.getTransactionType() == -999) {
			stmt.setNull(index++, Types.NUMERIC);	
		}			
		else {
			stmt.setInt(index++, invoiceLineVarious.getTransactionType());			
		}
			
		stmt.setDate(index++, invoiceLineVarious.getTransactionDate());
			
		if (invoiceLineVarious.getPercentage() == -999) {
			stmt.setNull(index++, Types.NUMERIC);	
		}			
		else {
			stmt.setDouble(index++, invoiceLineVarious.getPercentage());			
		}
			
		stmt.setDouble(index++, invoiceLineVarious.getOverAmount());
    	// Set USERID
		stmt.setLong(index++, sysUserID);    		    	
    	
    	stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
    	
    	// Set Minimum amount
    	stmt.setDouble(index++, invoiceLineVarious.getMinimumAmount());
    	
    	// Set Maximum amount
    	stmt.setDouble(index++, invoiceLineVarious.getMaximumAmount());
    	
    	if (!createOperation) {
    		// Invoice line ID in the where clause
    		stmt.setLong(index++, invoiceLineVarious.getID());
    	}
	
    	stmt.execute();
    		
		return invoiceLineVarious.getID();
		
	}
	
	/**
	 * Inserts the shared row, then the subtype row, then one link row per special charge, all on
	 * the current transaction connection.
	 */
	@Override
	public long create(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {		
				
		long id = -1;
		try {
			// If the shared insert throws, id stays -1 and the subtype and special-charge steps
			// below still run with that value.
			id = createOrStore(stmt, po, sysUserID, true);
		}
		catch (java.sql.SQLIntegrityConstraintViolationException e) {
			// A tax line that already exists: return the ID of the existing line
			if (po instanceof InvoiceLineVarious && po.getInvoiceLineType().getID() == 18L) {
				return getInvoiceLineTaxId(po.getInvoiceHeader().getID(), po.getLineNumber(), po.getCode());
			}
		}
		
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		// One timestamp is shared by all special-charge rows of this line so they carry the same
		// change time.
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		try {		
			// Proccess in turn specific info from subClasses
			if (po instanceof InvoiceLineProduct) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, true);
			}	

			if (po instanceof InvoiceLineVarious) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, true);				
				// Only various lines get a container record, and only on create; store does not
				// call this.
				createInvoiceLineContainer((InvoiceLineVarious)po);
			}
			
			if (po instanceof InvoiceLineExcessAmount) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, true);
			}
			
			InvoiceLine invoiceLine = po;
			
			// Add special charges for this invoice line
			if (invoiceLine.getAllSpecialCharges() != null && !invoiceLine.getAllSpecialCharges().isEmpty()) {
				stmt2 = Transaction.getConnection().prepareStatement(ADD_SPEC_CHARGE);
				
				Iterator<SpecialCharge> it = invoiceLine.getAllSpecialCharges().iterator();
				while (it.hasNext()) {
					SpecialCharge sc = it.next();
					
					// Each special charge is linked to the id returned by the shared insert, not
					// read again from the object.
					stmt2.setLong(1, id); // invoiceline id
					stmt2.setString(2, sc.getCode()); // specialcharge code
					stmt2.setLong(3, sysUserID); // userid
					stmt2.setTimestamp(4, timestamp); // changedatetime
					stmt2.execute();				
				}    		
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
    		DbUtils.close(stmt1);
    		DbUtils.close(stmt2);
    	}
		return id;		
	}
	
	@Override
	public void deleteSpecialChargePerInvoiceLine(long invoiceHeaderId, String specialChargeCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	
    	try {
    		// Delete special charge per invoice line
    		stmt = con.prepareStatement("delete from SPECIALCHARGEPERINVLINE SCIL " +
									    " where (SCIL.INVOICELINE_ID, SCIL.SPECIALCHARGECODE) in " +
									    "       (select SCPIL.INVOICELINE_ID, SCPIL.SPECIALCHARGECODE " +
									    "          from SPECIALCHARGEPERINVLINE SCPIL " +
									    "          join INVOICELINE IL " +
									    "            on SCIL.INVOICELINE_ID = IL.INVOICELINE_ID " +
									    "         where IL.INVOICEHEADER_ID = ? " +
									    "           and SCIL.SPECIALCHARGECODE = ?) " + 
									    " ");

			stmt.setLong(1, invoiceHeaderId);
			stmt.setString(2, specialChargeCode);
			stmt.execute();				    		
    	}
    	catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(stmt);
    	}	
	}
	
	/**
	 * Returns -1 when no matching type-18 line exists or when the query fails.
	 */
	private long getInvoiceLineTaxId(long invoiceHeaderId, int lineNumber, String code) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		String sqlStatement =
    				"select IL.INVOICELINE_ID " +
    				"  from INVOICELINE IL " +
    				" where IL.INVOICEHEADER_ID = ? " +
    				"   and IL.LINENUMBER = ? " + 
    				"   and IL.INVOICELINETYPE_ID = ? " +
    				"   and IL.CODE = ? ";    
    		stmt = con.prepareStatement(sqlStatement);

    		int idx = 1;
    		stmt.setLong(idx++, invoiceHeaderId);
    		stmt.setInt(idx++, lineNumber);
    		stmt.setLong(idx++, 18L);
    		stmt.setString(idx, code);
    		rs = stmt.executeQuery();
    		
    		if (rs.next()) {
    			return rs.getLong(1);
    		}
    	}
    	catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(rs,stmt);
    	}
    	
    	return -1;				
	}
	
	/**
	 * Updates the shared row first, then the subtype row; special charges are left unchanged on
	 * store.
	 */
	@Override
	public void store(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
				
		createOrStore(stmt, po, sysUserID, false);	
		
		PreparedStatement stmt1 = null;
		// Proccess in turn specific info from subClasses
		try {
			if (po instanceof InvoiceLineProduct) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, false);
			}
			
			if (po instanceof InvoiceLineVarious) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, false);
			}
			
			if (po instanceof InvoiceLineExcessAmount) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, false);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
    		// Only the subtype statement is closed here; the caller owns the statement passed in.
    		if (stmt1 != null) {
    			stmt1.close();
    		}
    	}
	}
	
	@Override
	public String getDBColumnByProperty(String property) {	
		if (property.equals("invoiceHeader"))
			return "A.INVOICEHEADER_ID";
		else if (property.equals("subjectToMinimum"))
			return "A.SUBJECTTOMINIMUM";
		else if (property.equals("invoiceLineType"))
			return "D.TYPE";
		else if (property.equals("invoiceLine_id"))
			return "A.INVOICELINE_ID";
		else if (property.equals("code"))
			return "A.CODE";
		else if (property.equals("extend"))
			return "A.EXTEND";
		else if (property.equals("taxGroup"))
			return "A.TAXGROUPCODE";
		else if (property.equals("taxType"))
			return "A.TAXTYPE";
		else if (property.equals("invoiceLineType_id"))
			return "A.INVOICELINETYPE_ID";
		else if (property.equals("invoiceLineSubType"))
			return "A.INVOICELINESUBTYPE";
		else if (property.equals("invoicecustomer_link_id"))
			return "ilea.invoicecustomer_link_id";
		else
			throw new IllegalArgumentException("Wrong property : "+property);
	}
	
	/**
	 * Returns the next free line number inside [minStartRange, maxStartRange) for one header; -1
	 * if the query fails.
	 */
	@Override
	public int getMaxLineNumber(long invoiceHeaderID, int minStartRange, int maxStartRange) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int line;
		
		try {
			// The range bounds are int parameters joined into the SQL text; only the header ID is
			// bound.
			String sqlStatement = "select max(LINENUMBER) from INVOICELINE  WHERE LINENUMBER >= " + minStartRange
								+ " AND LINENUMBER < " + maxStartRange + " and INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				line = rs.getInt(1);
				// When the highest line already equals maxStartRange - 1 the range is full; for
				// example range 100-200 with line 199 present throws instead of returning 200.
				if (line == (maxStartRange - 1)) {
					throw new SeqNextValFailure(getServerResourceBundle().getString("msgInvoice_line_cannot"),
							getServerResourceBundle().getString("msgMaximum_possible"));
				}
				// max() over no rows reads as 0, so an empty range falls through and starts at
				// minStartRange + 1; with range 100-200 the first line is 101.
				if (line != 0) {
					return line + 1;
				}
			}

			return minStartRange + 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}
	
	@Override
	public InvoiceLineType getInvoiceLineTypeForInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLineType invoiceLineType = null;
		try {
			stmt = con.prepareStatement("select INVOICELINETYPE_ID from INVOICELINE where INVOICELINE_ID = ? ");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				invoiceLineType = new InvoiceLineType(rs.getLong(1));
				genericLoadInfo(invoiceLineType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceLineType;
	}
	
	@Override
	public double getSumOfInvoiceLineAmounts(SelectionCriteria sc) throws ServerArchipelException {
		  // Sums AMOUNT over invoice lines that match the given criteria.
		  return getSumAmount("A.AMOUNT", "INVOICELINE A", sc);
	}



	@Override
	public void updateAmount(long invoiceLineID, double amount) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
			{
			String sqlStatement = "UPDATE INVOICELINE SET AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// the set
			stmt.setDouble(1, amount);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// the where
			stmt.setLong(4, invoiceLineID);

			stmt.execute();
			}
		catch (Exception ex)
			{
			ExceptionHandlerServer.handle(ex);
			}
		finally
			{
			DbUtils.close(stmt);
			}
		}	

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge) throws ServerArchipelException
		{
		updateAmountForSpecialChargeInvoiceLine(invoiceLineVarious, custSpecialCharge, 0);
		}

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice) throws ServerArchipelException
		{
		updateAmountForSpecialChargeInvoiceLine(invoiceLineVarious, custSpecialCharge, roundTotalAmntInvoice, null, -1, false);
		}

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice, GenericSpecialChargePrice currentPrice, long processBUid, boolean isPartlyCredited) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int decimals = invoiceLineVarious.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		try
			{
			String sqlStatement;
			double overAmount = 0;
			double amount, spcMinAmount = 0, spcMaxAmount = 0;

			// Sums the extended lines on the same invoice header that carry this special charge
			// code; with no such lines the sum reads as 0.
			sqlStatement = " SELECT SUM(A.AMOUNT) FROM INVOICELINE A, SPECIALCHARGEPERINVLINE " + " where SPECIALCHARGEPERINVLINE.INVOICELINE_ID = A.INVOICELINE_ID AND " + " SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = ? AND A.INVOICEHEADER_ID = ? AND A.EXTEND = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, invoiceLineVarious.getCode());
			stmt.setLong(2, invoiceLineVarious.getInvoiceHeader().getID());
			rs = stmt.executeQuery();

			if (rs.next())
				{
				overAmount = rs.getDouble(1);
				}

			// The charge is the line's percentage of the summed base, e.g. 5% of 1234.56 is
			// 61.728, stored as 61.73 at 2 decimals, or as 62 when roundTotalAmntInvoice is 3.
			amount = (roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(invoiceLineVarious.getPercentage() * overAmount / 100, 0) : ABSNumberUtils.round(invoiceLineVarious.getPercentage() * overAmount / 100, decimals));

			// A price of -999 in either bound means the price sets no bound, so the bound comes
			// from the special charge itself. A bound taken from the price also switches on the
			// special charge's has-minimum or has-maximum flag.
			if (currentPrice != null)
				{
				if (currentPrice.getMinimumAmount() != -999)
					{
					spcMinAmount = currentPrice.getMinimumAmount();
					custSpecialCharge.setHasMinim(true);
					}
				else
					spcMinAmount = custSpecialCharge.getMinimumAmount();
				if (currentPrice.getMaximumAmount() != -999)
					{
					spcMaxAmount = currentPrice.getMaximumAmount();
					custSpecialCharge.setHasMaxim(true);
					}
				else
					spcMaxAmount = custSpecialCharge.getMaximumAmount();
				}
			else
				{
				if (custSpecialCharge.isHasMinim())
					spcMinAmount = custSpecialCharge.getMinimumAmount();
				if (custSpecialCharge.isHasMaxim())
					spcMaxAmount = custSpecialCharge.getMaximumAmount();
				}
			// A partly credited line keeps its plain percentage amount, with neither bound
			// applied.
			if (!isPartlyCredited)
				{
				if (custSpecialCharge.isHasMinim() && (amount < spcMinAmount) && overAmount != 0)
					{
					amount = spcMinAmount;
					}
				// The maximum is applied only when it is above the minimum, and it is applied
				// after the minimum, so it wins if both apply. For example, with minimum 10,
				// maximum 50 and an amount of 80, the amount becomes 50.
				if (custSpecialCharge.isHasMaxim() && (amount > spcMaxAmount) && spcMaxAmount > spcMinAmount && overAmount != 0)
					{
					amount = spcMaxAmount;
					}
				}
			// With nothing to charge on, the line is deleted rather than stored at 0. This happens
			// before any update, so the in-memory amount and the activity rows are left untouched.
			if (overAmount == 0)
				{
				sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceLineVarious.getID());
				stmt.execute();
				return;
				}

			DbUtils.close(stmt);

			// The base amount is written to the various row and the computed charge to the invoice
			// line row; both use the same line id.
			sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setDouble(3, overAmount);
			stmt.setLong(4, invoiceLineVarious.getID());

			stmt.execute();

			DbUtils.close(stmt);

			sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setDouble(3, amount);
			stmt.setLong(4, invoiceLineVarious.getID());

			stmt.execute();

			invoiceLineVarious.setAmount(amount);

			DbUtils.close(stmt);
			
			// The activity rows are only rebalanced when a processing unit is given. They take 0
			// decimals in whole-unit mode, otherwise two more than the currency's decimals.
			if (processBUid > 0)
				{
				updateOrInsertILA(invoiceLineVarious, processBUid, amount, (roundTotalAmntInvoice == 3 ? 0 : decimals+2));
				}

			}
		catch (Exception e)
			{
			ExceptionHandlerServer.handle(e);
			}
		finally
			{
			DbUtils.close(rs, stmt);
			}
		}	
	
	
	/**
	 * Spreads the change in the line amount over its activity rows so that they add up to the new
	 * amount. If the line has no activity rows, nothing is written. For example, rows totalling
	 * 100 with a new amount of 120 give the unit's row +20, or a new row of 20 when the unit has
	 * none.
	 */
	private void updateOrInsertILA(InvoiceLineVarious invoiceLineVarious, long processBUid, double amount, int decimals) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rsIla = null;
		
		String sqlStatement = "select ILA.INVOICELINEACTIVITY_ID, ILA.PROCESSINGBUSINESSUNIT_ID, ILA.YEAR, ILA.WEEK, ILA.AMOUNT "
		                    + " from INVOICELINEACTIVITY ILA where ILA.INVOICELINE_ID = ? order by ILA.PROCESSINGBUSINESSUNIT_ID, ILA.YEAR desc, ILA.WEEK desc";
		try
			{
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, invoiceLineVarious.getID());
			rsIla = stmt.executeQuery();
			
			InvoiceLineActivity ila = null;
			boolean existsILA = false;
			double totaAmountILA = 0;
			int year = 0, week = 0;
			// Rows come grouped by unit, with the newest year and week first. Each row matching
			// the unit overwrites ila, so the last matching row read is the one updated.
			while (rsIla.next())
				{
				totaAmountILA += rsIla.getDouble(5);
				if (rsIla.getLong(2) == processBUid)
					{
					ila = new InvoiceLineActivity(rsIla.getLong(1));
					ila.setProcessingBusinessUnit(new BusinessUnit(processBUid));
					ila.setYear(rsIla.getInt(3));
					ila.setWeek(rsIla.getInt(4));
					ila.setAmount(rsIla.getDouble(5));
					}
				else if (!existsILA)
					{
					year = rsIla.getInt(3);
					week = rsIla.getInt(4);
					}
				existsILA = true;
				}
			if (!existsILA)   // no activity lines for this invoice line
				return;
			
			DbUtils.close(stmt);
			
			if (ila == null)
				{
				sqlStatement = "insert into INVOICELINEACTIVITY (INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
				stmt = con.prepareStatement(sqlStatement);
				long id = 0;
				
				// A failure to get the next id is reported as an SQLException carrying the
				// localized message, which the outer handler then processes.
				try
					{
					id = getTableNextID(con, "INVOICELINEACTIVITY");
					}
				catch (Exception ex)
					{
					throw new SQLException(getResourceBundle("InvoiceLineType_Res").getString("msgFail_to_get_nextID"));
					}
				stmt.setLong(1, id);
				stmt.setLong(2, invoiceLineVarious.getID());
				stmt.setLong(3, processBUid);
				stmt.setInt(4, year);
				stmt.setInt(5, week);
				// A new balancing row is given a billed quantity of 1.
				stmt.setDouble(6, 1);
				stmt.setDouble(7, ABSNumberUtils.round(amount-totaAmountILA, decimals));
				stmt.setLong(8, getSysUserID());
				stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					
				stmt.execute();
				}
			else
				{
				sqlStatement = "UPDATE INVOICELINEACTIVITY ILA SET ILA.SYSTEMUSER_ID = ?, ILA.TIMESTAMP = ?, ILA.AMOUNT = ? WHERE ILA.INVOICELINE_ID = ? AND ILA.PROCESSINGBUSINESSUNIT_ID = ? AND ILA.YEAR = ? AND ILA.WEEK = ? ";
						
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, ABSNumberUtils.round(ila.getAmount() + amount - totaAmountILA, decimals));
				stmt.setLong(4, invoiceLineVarious.getID());
				stmt.setLong(5, processBUid);
				stmt.setLong(6, ila.getYear());
				stmt.setLong(7, ila.getWeek());

				stmt.execute();
				}
			}
		catch (Exception e)
			{
			ExceptionHandlerServer.handle(e);
			}
		finally
			{
			DbUtils.close(rsIla, stmt);
			}
		}
	
	@Override
	public InvoiceLineVarious getSpecialChargeInvoiceLine(String specialChargeCode, long invoiceHeaderID) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
			{
			// Only lines of invoice line type 16 with the given code on the given header qualify.
			// When several match, the first row returned is used.
			String sqlStatement = " SELECT A.INVOICELINE_ID, B.PERCENTAGE " + " FROM INVOICELINE A, INVOICELINETYPE, INVOICELINEVARIOUS B" + " where A.CODE = ? AND A.INVOICELINETYPE_ID = INVOICELINETYPE.INVOICELINETYPE_ID " + "  AND INVOICELINETYPE.TYPE = ? AND A.INVOICEHEADER_ID = ? " + "  and B.INVOICELINE_ID = A.INVOICELINE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, specialChargeCode);
			stmt.setInt(2, 16);
			stmt.setLong(3, invoiceHeaderID);
			rs = stmt.executeQuery();

			InvoiceLineVarious ilv;
			if (rs.next())
				{
				ilv = new InvoiceLineVarious(rs.getLong(1));
				loadInfo(ilv);
				genericLoadInfo(ilv.getInvoiceLineType());
				ilv.setCode(specialChargeCode);
				}
			else
				{
				return null;
				}
			return ilv;
			}
		catch (Exception e)
			{
			ExceptionHandlerServer.handle(e);
			return null;
			}
		finally
			{
			DbUtils.close(rs, stmt);
			}
		}

	@Override
	public List<InvoiceLineProduct> getSoilCountInvLines(long invoiceHeaderID) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceLineProduct> al = new ArrayList<InvoiceLineProduct>();
		try 
			{
			// Type 1 lines always count. A type 2 line counts only when no type 1 line on the same
			// header has the same product, size definition and finishing method, so a product is
			// not listed twice. The results are ordered by product, then finishing method, then
			// size definition.
			String sqlStatement = "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, " + 
																"INVLINEPROD.SIZEDEFINITION_LINK_ID, INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, " + 
																"INVLINEPROD.DELAYEDEVENEXCHANGE " +
													" from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " + 
													" where INVLINE.INVOICEHEADER_ID = ? " + 
													" and INVLINE.INVOICELINETYPE_ID = 1 " + 
													" and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID " + 
													" and INVLINEPROD.BILLINGMETHOD != 0 " +
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
													" union all " + 
													"select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, " + 
													"INVLINEPROD.SIZEDEFINITION_LINK_ID, INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, " + 
													"INVLINEPROD.DELAYEDEVENEXCHANGE " +
													" from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
													" where INVLINE.INVOICEHEADER_ID = ? " + 
													" and INVLINE.INVOICELINETYPE_ID = 2 " + 
													" and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID " + 
													" and INVLINEPROD.BILLINGMETHOD != 0 " + 
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " + 
													" and not exists " + 
													"(select * " + 
													" from INVOICELINE INVLINE1, INVOICELINEPRODUCT INVLINEPROD1 " + 
													" where INVLINE1.INVOICEHEADER_ID = ? " + 
													" and INVLINE1.INVOICELINETYPE_ID = 1 " + 
													" and INVLINE1.INVOICELINE_ID = INVLINEPROD1.INVOICELINE_ID " + 
													" and INVLINEPROD1.BILLINGMETHOD != 0 " + 
													" and INVLINEPROD1.PRODUCT_LINK_ID = INVLINEPROD.PRODUCT_LINK_ID " + 
													" and INVLINEPROD1.SIZEDEFINITION_LINK_ID = INVLINEPROD.SIZEDEFINITION_LINK_ID " + 
													" and INVLINEPROD1.FINISHINGMETHOD_ID = INVLINEPROD.FINISHINGMETHOD_ID " + 
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " + 
													" )" + 
													"order by 2, 4, 3";
			
		
			stmt = con.prepareStatement(sqlStatement);
			// The header id is bound three times, once for each branch of the union and once for
			// the subquery.
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, invoiceHeaderID);
			stmt.setLong(3, invoiceHeaderID);
			rs = stmt.executeQuery();
			
			while (rs.next()) 
				{
				InvoiceLineProduct invLineProduct = new InvoiceLineProduct();
				invLineProduct.setLineNumber(rs.getInt(1));
				invLineProduct.setProduct(new Product(rs.getLong(2)));
				invLineProduct.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				invLineProduct.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				invLineProduct.setInventoryQty(rs.getDouble(5));
				invLineProduct.setDelayedEvenExchange(rs.getInt(6));
				
				al.add(invLineProduct);
				}
			return al;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			// On failure the handler is called and null is returned, not an empty list.
			return null;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}
	
	@Override
	public double getSumOfAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException
		{
		SelectionCriteria sc = new SelectionCriteria();

		// This sums the extended lines of the header that are not of invoice line type 14.
		sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
		sc.addCondition("extend", 1, "Y", 9);
		sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 9);

		return getSumOfAmountsOrAdjustments(sc);
		}

		
	/**
	 * This method receives a SQL criteria object as an argument and returns as result a sum of all those total amounts that
	 * match all specified criteria. If the criteria argument is null this method will returns the sum of all total amounts.
	 */
	
	@Override
	public double getSumOfAmountsOrAdjustments(SelectionCriteria sc) throws ServerArchipelException 
		{
		// Each line is counted once. Lines with a zero amount, or with an adjustment reason, add
		// their adjusted amount; all other lines add their plain amount. A null criteria object
		// sums every invoice line.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		double totalAmounts = 0;
		try 
			{
			String sqlStatement = " select SUM(A.ADJUSTEDAMOUNT) from INVOICELINE A WHERE 0 = 0 ";
			String sqlWhere;
			if ((sqlWhere = getSQLWhere(sc)) != null)
				sqlStatement += "AND" + sqlWhere;
			
			// The same where clause is reused, so the criteria are bound again for the second
			// statement.
			stmt = con.prepareStatement(sqlStatement + " AND ( A.AMOUNT = 0 OR A.adjustmentreason_id is not null) ");
			
			if (sc != null)
				{
				doBindVariables(stmt, sc);
				}
			rs = stmt.executeQuery();
			if (rs.next()) 
				totalAmounts = rs.getDouble(1);
			rs.close();
			stmt.close();
			
			sqlStatement = " select SUM(A.AMOUNT) from INVOICELINE A WHERE 0 = 0 ";
			if (sqlWhere != null)
				sqlStatement += "AND" + sqlWhere;
			
			stmt = con.prepareStatement(sqlStatement + " AND A.AMOUNT != 0 AND nvl(A.adjustmentreason_id, 0) = 0 ");
			if (sc != null)
				{
				doBindVariables(stmt, sc);
				}
			rs = stmt.executeQuery();
			if (rs.next()) 
				totalAmounts += rs.getDouble(1);
			
			return totalAmounts;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return 0;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}
	
	@Override
	public boolean shouldAddMinInvAmountLine(double minInvoiceAmountPerCustomer, InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String sqlStatement = "";
		try 
			{
			double totalAmount = 0;
			
			// Sums the other minimum-relevant extended lines on the header. The line itself is
			// left out when it already has an id, so its stored amount is not counted next to the
			// in-memory amount added below.
			sqlStatement = " select SUM(IL.AMOUNT) from INVOICELINE IL WHERE " + 
										 "IL.INVOICEHEADER_ID = ? AND IL.SUBJECTTOMINIMUM = 'Y' and " + 
										 " IL.EXTEND = 'Y' ";
			
			if (invoiceLine.getID() > 0)
				sqlStatement += " AND IL.INVOICELINE_ID <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, invoiceLine.getInvoiceHeader().getID());
			
			if (invoiceLine.getID() > 0)
				stmt.setLong(2, invoiceLine.getID());
			
			rs = stmt.executeQuery();
			
			if (rs.next()) 
				totalAmount = rs.getDouble(1);

			// On delete the line's amount is not added back, so the check reflects the invoice
			// without it.
			if (invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc() && !isCalledForDelete)
				totalAmount += invoiceLine.getAmount();
			
			// A line is needed only when the total is from 0 up to, but not including, the
			// minimum. For example, with a minimum of 50, others at 30 and this line at 10, the
			// total is 40, so the answer is true. A negative total never asks for the line.
			if (totalAmount < 0 || totalAmount >= minInvoiceAmountPerCustomer)
				return false;
				
			return true;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return false;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}

	@Override
	public double getSumOfInvoiceLinePlusAdjustments(long invoiceHeaderID) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
			{
			
			// Only positive upward adjustments count, that is, an adjusted amount above the amount
			// on extended lines that have a reason and are not of type 14. A header with none
			// gives 0, because SUM over no rows reads as 0.
			stmt = con.prepareStatement(" select SUM(IL.ADJUSTEDAMOUNT-IL.AMOUNT) from INVOICELINE IL WHERE " + 
										 "IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and " + 
												 " IL.ADJUSTEDAMOUNT-IL.AMOUNT > 0 and IL.EXTEND = 'Y' " + 
												 "  AND IL.INVOICELINETYPE_ID != 14");	
			
			stmt.setLong(1, invoiceHeaderID);
			
			
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return 0;
			return rs.getDouble(1);
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return 0;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}


	/**
	 * @see IPDInvoiceLine#hasUnSettledInvoiceLine(String)
	 */
    @Override
    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasUnSettledInvoiceLine = false;
        try {
            // COUNT(*) always returns one row, so the else branch below is reached only if the
            // driver returns none. Status type, status code and line type are fixed values. Only
            // the special charge code varies.
            stmt = con.prepareStatement(" select COUNT(*) from INVOICEHEADER IH, STATUS S, INVOICELINE IL WHERE " +
                    " IH.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = ?  AND S.CODE = ?  AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
                    " AND IL.INVOICELINETYPE_ID = ?  AND IL.CODE = ? ");

            stmt.setString(1, "IN");
            stmt.setString(2, "1");
            stmt.setString(3, String.valueOf(16));
            stmt.setString(4, specialChargeCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long rows = rs.getLong(1);
                // Any matching line, even one, counts as unsettled.
                hasUnSettledInvoiceLine = (rows > 0);
            } else {
                // This exception goes straight to the catch below, which hands it to
                // ExceptionHandlerServer.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hasUnSettledInvoiceLine;
    }


	/**
	 * @see IPDInvoiceLine#getSumOfInvoiceLineMinusAdjustments(long)
	 */
    @Override
    public double getSumOfInvoiceLineMinusAdjustments(long invoiceHeaderID) throws ServerArchipelException
        {
            Connection con = obvatia.dal.Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try
            {
                // Only adjusted lines count: those with a reason set, a positive remainder, and
                // extend 'Y'. Lines of type 14 are left out. Example: amount 100 and adjusted
                // amount 30 contribute 70. A line with 50 and 50 contributes nothing.
                stmt = con.prepareStatement(" select SUM(IL.AMOUNT-IL.ADJUSTEDAMOUNT) from INVOICELINE IL WHERE " +
                         " IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and " +
                         " IL.AMOUNT-IL.ADJUSTEDAMOUNT > 0 and IL.EXTEND = 'Y'  AND IL.INVOICELINETYPE_ID != 14");

                stmt.setLong(1, invoiceHeaderID);
                rs = stmt.executeQuery();
                if(rs.next())
                    return (rs.getDouble(1));
                else
                    return 0.0;
            } catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
                // Fallback value, used only if the handler returns instead of throwing.
                return 0.0;
            }
            finally
            {
                DbUtils.close(rs, stmt);
            }
        }

	/**
	 * @see IPDInvoiceLine#createCostCenterReport(long, java.util.List)
	 */
    @Override
    public void createCostCenterReport(long invoiceLineID,List costReportInfoLines)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is taken per call, so all rows inserted together share the same TIMESTAMP
        // value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into COSTREPORTINFO(INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP, MINIMUMQTY, DELIVEREDQTY) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = costReportInfoLines.iterator();

            while(it.hasNext())
            {
                // Each list element must be a CostCenterReport with a non-null cost center.
                // Otherwise the cast or getID fails and the loop stops; rows already inserted stay
                // in place.
                CostCenterReport cri = (CostCenterReport)it.next();
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                stmt.setLong(2, cri.getCostCenter().getID());
                stmt.setLong(3, cri.getWeek());
                stmt.setLong(4, cri.getYear());
                stmt.setDouble(5, cri.getQuantity());
                stmt.setDouble(6, cri.getAmount());
                stmt.setLong(7, getSysUserID());
                stmt.setTimestamp(8, timestamp);
                stmt.setDouble(9, cri.getMinimumQty());
                stmt.setDouble(10, cri.getDeliveredQty());
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#createCostCenterInvoiceLines(long, java.util.List)
	 */
    @Override
    public void createCostCenterInvoiceLines(long invoiceLineID,List costCenterInvoiceLines)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into COSTCENTERINVOICELINE(INVOICELINE_ID, COSTCENTER_LINK_ID, QUANTITY, AMOUNT,ORIGINALAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = costCenterInvoiceLines.iterator();
            int idx=1;

            while(it.hasNext())
            {
                // The index is reset on every row. Without this, the second row would bind from
                // position 8 and fail.
                idx=1;
                CostCenterInvoiceLine cri = (CostCenterInvoiceLine)it.next();
                stmt.clearParameters();
                stmt.setLong(idx++, invoiceLineID);
                stmt.setLong(idx++, cri.getCostCenter().getID());
                stmt.setDouble(idx++, cri.getQuantity());
                stmt.setDouble(idx++, cri.getAmount());
                stmt.setDouble(idx++, cri.getOriginalAmount());
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, timestamp);
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#createInvoiceLineAddition(long , java.util.ArrayList)
	 */
    @Override
    public void createInvoiceLineAddition(long invoiceLineID, ArrayList invoiceLineAdditions)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into INVOICELINEADDITION(INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID, WEEK, YEAR, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, SEQUENCENUMBER) values (?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = invoiceLineAdditions.iterator();

            while(it.hasNext())
            {
                InvoiceLineAddition ila = (InvoiceLineAddition)it.next();
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                // An addition without a wearer employment is stored with a NULL link rather than
                // an ID.
                if(ila.getWearerEmployment() != null)
                    stmt.setLong(2, ila.getWearerEmployment().getID());
                else
                    stmt.setNull(2, Types.NUMERIC);
                stmt.setLong(3, ila.getWeek());
                stmt.setLong(4, ila.getYear());
                stmt.setDouble(5, ila.getQuantity());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.setLong(8, ila.getSequenceNumber());
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#getCostCenterReports(long)
	 */
    @Override
    public ArrayList getCostCenterReports(long invoiceLineID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList costReportInfoLines = new ArrayList();

        try
        {
            String sqlStatement = "SELECT MIN(YEAR), MAX(YEAR) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            if(rs.next()) {
                // MIN and MAX over no rows give SQL NULL, which getInt reads as 0. A line with no
                // report rows therefore yields years 0 and 0.
                int minYear = rs.getInt(1);
                int maxYear = rs.getInt(2);

                // Only the statement is closed here. rs is then pointed at the next query's
                // result.
                DbUtils.close(stmt);

                sqlStatement = "SELECT MIN(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceLineID);
                stmt.setInt(2,minYear);
                rs = stmt.executeQuery();
                if(rs.next()) {
                    // The lowest week is taken within minYear only, and the highest week within
                    // maxYear only. For years 2019 and 2020, the range runs from the first week in
                    // 2019 to the last week in 2020.
                    int minWeek = rs.getInt(1);

                    DbUtils.close(stmt);

                    sqlStatement = "SELECT MAX(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, invoiceLineID);
                    stmt.setInt(2,maxYear);
                    rs = stmt.executeQuery();
                    if(rs.next()) {
                        int maxWeek = rs.getInt(1);

                        // The list begins with four Integers in a fixed order: minYear, maxYear,
                        // minWeek, maxWeek. Every element after them is a
                        // CostCenterInvoiceAmounts. Callers index into this layout by position, so
                        // keep it in this order.
                        costReportInfoLines.add(minYear);
                        costReportInfoLines.add(maxYear);
                        costReportInfoLines.add(minWeek);
                        costReportInfoLines.add(maxWeek);

                        DbUtils.close(stmt);

                        // Sorting by CODE keeps each cost center's rows together, so a change of
                        // ID below can be treated as the start of a new cost center. If two links
                        // shared a CODE and their rows interleaved, the same center would be
                        // started twice.
                        sqlStatement = " SELECT COSTREPORTINFO.COSTCENTER_LINK_ID, CODE, DESCRIPTION, WEEK, YEAR, QUANTITY, MINIMUMQTY, DELIVEREDQTY " +
                                " FROM COSTREPORTINFO, COSTCENTER_LINK WHERE INVOICELINE_ID = ? AND  COSTREPORTINFO.COSTCENTER_LINK_ID = COSTCENTER_LINK.COSTCENTER_LINK_ID  " +
                                " ORDER BY CODE, YEAR, WEEK ";
                        stmt = con.prepareStatement(sqlStatement);

                        long previousCCID = -1;
                        CostCenterInvoiceAmounts ccia = null;
                        stmt.setLong(1, invoiceLineID);

                        rs = stmt.executeQuery();
                        CostCenter cc;
                        int crtWeek;
                        int crtYear;
                        double quantity;
                        boolean newCostCenter = false;
                        while(rs.next()) {
                            newCostCenter = false;
                            cc = new CostCenter(rs.getLong(1));
                            cc.setCode(rs.getString(2));
                            cc.setDescription(rs.getString(3));

                            if(cc.getID() != previousCCID) {
                                previousCCID = cc.getID();
                                // Each accumulator is sized from the overall minYear and maxYear
                                // of the line, not from this cost center's own range.
                                ccia = new CostCenterInvoiceAmounts(cc, minYear, maxYear);
                                newCostCenter = true;
                            }

                            crtWeek = rs.getInt(4);
                            crtYear = rs.getInt(5);
                            quantity = rs.getDouble(6);


                            if(ccia != null)
                                ccia.setAmount(crtYear, crtWeek, quantity);

                            // The accumulator goes into the list on its first row. Later rows fill
                            // the same object through setAmount, so the list entry sees those
                            // amounts too.
                            if(newCostCenter)
                                costReportInfoLines.add(ccia);
                        }
                    } else {
                        return null;
                    }
                }
            }

        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // rs may belong to any of the queries above, depending on how far the method got.
            try
            {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }


        return costReportInfoLines;
    }

	/**
	 * @see IPDInvoiceLine#deleteCostCenterInfo(long)
	 */
    @Override
    public void deleteCostCenterInfo(long invoiceLineID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // This clears all three child tables for the line. Callers typically do this before
            // writing new cost-center rows, so that the line is not counted twice.
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete INVOICELINEADDITION where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

        } catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#deleteCostCenterInfo(long , long)
	 */
   @Override
   public void deleteCostCenterInfo(long invoiceLineID, long costCenterID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // Unlike the one-argument overload, this leaves INVOICELINEADDITION untouched. Those
            // rows are not tied to a cost center.
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();

        } catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

   /**
    * @see IPDInvoiceLine#getCostCenter(long)
    */
   @Override
   public CostCenter getCostCenter(long invoiceLineID) throws ServerArchipelException
   {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "SELECT DISTINCT COSTCENTER_LINK_ID FROM COSTREPORTINFO WHERE INVOICELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            long id1 = -1, id2 = -1;
            boolean gata = false;
            // Reading stops after two distinct IDs. Any further cost centers on the line are never
            // reported here.
            while(rs.next() && !gata) {
                if(id1 == -1)
                    id1 = rs.getLong(1);
                else {
                    id2 = rs.getLong(1);
                    gata = true;
                }
            }

            // The first distinct COSTCENTER_LINK_ID becomes the cost center's ID. A second one, if
            // present, is carried in the system-user field. The query has no ORDER BY, so which ID
            // comes first is up to the database. With no rows, the ID stays -1.
            CostCenter cc = new CostCenter(id1);
            // A value of -999 in the system-user field means only one cost center was found.
            // Callers read this field as a second-cost-center marker, so keep the two sentinel
            // values distinct.
            if(id2 == -1)
                cc.setSystemUserID(Long.valueOf(-999));
            else
                cc.setSystemUserID(id2);

            return cc;

        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs,stmt);

        }
    }
   
	/**
	 * @see IPDInvoiceLine#getAmountForTax(long, int, String)
	 */
   @Override
   public ArrayList<Double> getAmountForTax(long invoiceHeaderID, int taxType, String taxGroupCode) throws ServerArchipelException {
       // The tax setting decides whether lines are matched by tax type (US) or by tax group code.
       // The unused argument is ignored.
       boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
       Connection con = obvatia.dal.Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList<Double> amounts = new ArrayList<Double>();
       try {
           int index = 1;
           InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18, false);
           double overAmount = 0d;
           double overAdjustedAmount = 0d;

           // Lines of the tax line type (type 18 from pdInvoiceLineType) are excluded, so existing
           // tax lines are not part of the taxable base. The ID is concatenated into the SQL; it
           // comes from the type lookup, not from the caller.
           String sqlStatement = " SELECT SUM(AMOUNT), SUM(ADJUSTEDAMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID();
           if (isTaxDefinitionUS) {
               sqlStatement += " AND INVOICELINE.TAXTYPE = ? ";
           } else {
               sqlStatement += " AND INVOICELINE.TAXGROUPCODE = ? ";
           }
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++, invoiceHeaderID);
           if (isTaxDefinitionUS) {
               stmt.setInt(index++, taxType);
           } else {
               stmt.setString(index++, taxGroupCode);
           }
           rs = stmt.executeQuery();
           if (rs.next()) {
               overAmount = rs.getDouble(1);
               overAdjustedAmount = rs.getDouble(2);
           }
           // On success the list always holds exactly two values: the summed amount and the summed
           // adjusted amount, each 0.0 when nothing matched. If an error is handled without being
           // rethrown, the list is returned empty.
           amounts.add(overAmount);
           amounts.add(overAdjustedAmount);
       }  catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }  finally {
           DbUtils.close(rs, stmt);
       }
       return amounts;
   }

	/**
	 * @see IPDInvoiceLine#getAmountForStatesForTaxEU(long, String)
	 */
   @Override
   public double getAmountForStatesForTaxEU(long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
       Connection con = obvatia.dal.Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           int index = 1;
           InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18);
           double overAmount = 0d;

           // If either SUM is NULL, the whole sum is NULL and is read as 0.0. Example: amounts 100
           // and 50 with adjusted amounts -10 and 0 give 140.
           String sqlStatement = " SELECT SUM(AMOUNT) + SUM(ADJUSTEDAMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y'" +
                   " AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID() + " AND INVOICELINE.TAXGROUPCODE = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++, invoiceHeaderID);
           stmt.setString(index++, taxGroupCode);
           rs = stmt.executeQuery();
           if (rs.next()) {
               overAmount = rs.getDouble(1);
           }
           return overAmount;
       }  catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }  finally {
           DbUtils.close(rs, stmt);
       }
       // Reached only when the handler returns instead of throwing.
       return 0.0;
   }

    /**
     * @see IPDInvoiceLine#getAmountForStatesForTaxUS(long, int, long, long)
     */
    @Override
    public double getAmountForStatesForTaxUS(long invoiceHeaderID, int taxType, long taxGroupID, long statesID) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int index = 1;
            InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18, false);
            double overAmount = 0d;

            // Lines whose tax group suppresses state tax for the given state, at this line's tax
            // type, are left out. The bind order is header ID, state ID, then tax type, matching
            // the placeholders as written. If the SQL changes, keep the two aligned.
            String sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y'" +
                    " AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID() +
                    " AND not exists (select stg.states_id from statetaxgroup stg, statestaxrate str, TAXGROUP TG \n" +
                    " where stg.states_id = str.states_id and str.taxtype = INVOICELINE.TAXTYPE and\n" +
                    " stg.taxgroup_id = TG.TAXGROUP_ID \n" +
                    " and INVOICELINE.TAXGROUPCODE = TG.CODE" +
                    " and stg.suppressstatetax = 'Y' and stg.states_id = ? ) " +
                    " AND INVOICELINE.TAXTYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, invoiceHeaderID);
            // The states ID binds the placeholder inside the NOT EXISTS subquery, which comes
            // before the TAXTYPE filter in the text.
            stmt.setLong(index++, statesID);
            stmt.setInt(index++, taxType);
            rs = stmt.executeQuery();
            if (rs.next()) {
                overAmount = rs.getDouble(1);
            }
            return overAmount;
        }  catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return 0.0;
    }


	@Override
	public long updateAmountForTaxInvoiceLine(final long taxInvoiceLineID, final double amount, final double overAmount, final double overAmountTotal)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A zero amount removes the tax line and returns -1 as a marker; callers must treat -1
			// as deleted, not as an ID. Note AMOUNT receives overAmount and ADJUSTEDAMOUNT
			// receives amount.
			if (amount == 0.0) {
				String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, taxInvoiceLineID);
				stmt.execute();
				return -1;
			} else {
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?, " + " INVOICELINE.AMOUNT = ? , "
						+ " INVOICELINE.ADJUSTEDAMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmount);
				stmt.setDouble(4, amount);
				stmt.setLong(5, taxInvoiceLineID);
				stmt.execute();
				// The first statement is closed here because stmt is reused; the finally block
				// closes only the last one.
				DbUtils.close(stmt);
				
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?,"
						+ " INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountTotal);
				stmt.setLong(4, taxInvoiceLineID);
				stmt.execute();
								
				return taxInvoiceLineID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only after an exception was handled, so the caller gets the original ID as if
		// the update succeeded.
		return taxInvoiceLineID;
	}

	@Override
	public double getRoundedAmount(final double percentage, final double overAdjustedAmount, final int decimals) throws ServerArchipelException {
		// setting value 3 rounds to whole units
		int roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDTOTALINVOICEAMNT");
		// Example: 19 percent of 105.26 with 2 decimals gives 20.00, and with setting 3 gives 20.
		return roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(overAdjustedAmount * percentage / 100.0, 0) : ABSNumberUtils.round(overAdjustedAmount
				* percentage / 100.0, decimals);
	}
	
	@Override
	public long updateAmountForStatesTaxInvoiceLine(final InvoiceLineVarious taxInvoiceLine, final double overAmountForStates) throws ServerArchipelException {
		return updateAmountForStatesTaxInvoiceLine(taxInvoiceLine, overAmountForStates, 0.0);
	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final InvoiceLineVarious taxInvoiceLine, final double overAmountForStates, final double taxAmountForState) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			boolean hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
			
			int roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDTOTALINVOICEAMNT");
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
			
			// The over-amount is rounded before the zero test, so a value that rounds to zero also
			// deletes the line.
			double overAmountForState = roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(overAmountForStates, 0) : ABSNumberUtils
					.round(overAmountForStates, decimals);
			
			if (overAmountForState == 0.0) {
				String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, taxInvoiceLine.getID());
				stmt.execute();
				return -1;
			} else {
				double newTaxAmount = 0;
				// With the invoice line tax module the supplied state tax is only rounded; without
				// it the tax is recomputed from the line percentage. The one-argument overload
				// passes 0.0, which yields a zero tax under the module.
				if (hasInvoiceLineTax) {
					newTaxAmount = roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(taxAmountForState, 0) : ABSNumberUtils.round(taxAmountForState, decimals);
				} else {
					newTaxAmount = getRoundedAmount(taxInvoiceLine.getPercentage(), overAmountForState, decimals);
				}
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?,"
						+ " INVOICELINE.AMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, newTaxAmount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
				DbUtils.close(stmt);
				
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?,"
						+ " INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountForState);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
								
				return taxInvoiceLine.getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return taxInvoiceLine.getID();
	}

	@Override
	public ArrayList processPossibleLossInvoiceLine(final long customerID, final Date invoiceDate, final int garmentInsurance, final int weeksWarnLossCharge, final boolean processLossInSettlement) throws ServerArchipelException {
		ArrayList wiLines = null;

		// Only insurance modes 2 and 3 process possible loss; otherwise null is returned.
		if (garmentInsurance == 2 || garmentInsurance == 3) {
			// The reference date lies weeksWarnLossCharge weeks before the invoice date, e.g. 3
			// weeks gives invoiceDate minus 21 days.
			List<WearerInventory> wiList = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customerID, ABSDateUtils.getDatePlusDays(invoiceDate,
					(-1 * weeksWarnLossCharge * 7)), weeksWarnLossCharge, true);

			if (wiList == null || wiList.isEmpty()) {
				// Geen wearerinventory gevonden
				return wiLines;
			} else {
				// The list is created only when processing in settlement, so callers get null
				// otherwise even when rows were updated.
				if (processLossInSettlement){
					wiLines = new ArrayList(wiList.size());
				}
				Iterator<WearerInventory> it = wiList.iterator();
				while (it.hasNext()) {
					WearerInventory wi = (WearerInventory) it.next();
					// Sets returned quantity to the full circulating inventory of each found row.
					updateColumn("WEARERINVENTORY", "RETURNEDQTY", wi.getID(), wi.getCircInventory(), 4);
					if (processLossInSettlement){
						wiLines.add(wi);
					}
				}
			}
		}
		return wiLines;
	}

	/**
	 * Processes the loss for a given customer, product, size, and finishing method
	 * ID. When relatedProduct is 2, the loss is also processed as an unrelated loan.
	 * 
	 * When processLossInSettlement is positive, or a loss charge period applies, returns
	 * the IDs of the wearer inventories of the wearer employment for the product and size.
	 */
	@Override
	public List<Long> processLossInvoiceLine(final long customerID, final long productID, final long sizeID, final long finMethID, final long wearerEmploymentID, final Date invoiceDate, 
			final double billedQty, final long subType, final int relatedProduct, final String referenceNumber, final int processLossInSettlement, final boolean weeksLossChargePeriod, final long invoiceLineID,
			final boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine)
			throws ServerArchipelException {
		List<Long> wiLines = null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rows = 0;

		try {
			// Adjust the returned quantity of the latest inactive product list row, never below zero
			if (hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) {		
				stmt = con.prepareStatement(
					"update PRODUCTLISTPERCUSTOMER\n" + 
					"   set QUANTITYRETURNED = greatest(QUANTITYRETURNED + ?, 0),\n" + 
					"       SYSTEMUSER_ID    = ?,\n" + 
					"       TIMESTAMP        = ?\n" + 
					" where CUSTOMER_ID = ?\n" + 
					"   and PRODUCT_ID = ?\n" + 
					"   and SIZEDEFINITION_ID = ?\n" + 
					"   and FINISHINGMETHOD_ID = ?\n" + 
					"   and DATEINACTIVE < ?\n" + 
					"   and DATEINACTIVE = (select max(DATEINACTIVE)\n" + 
					"                         from PRODUCTLISTPERCUSTOMER\n" + 
					"                        where CUSTOMER_ID = ?\n" + 
					"                          and PRODUCT_ID = ?\n" + 
					"                          and SIZEDEFINITION_ID = ?\n" + 
					"                          and FINISHINGMETHOD_ID = ?)");
				int index = 1;
				stmt.setDouble(index++, billedQty);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeID);
				stmt.setLong(index++, finMethID);
				stmt.setDate(index++, invoiceDate);
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeID);
				stmt.setLong(index, finMethID);
				rows = stmt.executeUpdate();
				stmt.close();
			}
			
			// WearerInventory
			if (subType == 33L
					|| subType == 36L
					|| subType == 35L
					|| subType == 34L
					|| subType == 39L
					|| subType == 1L) {
				if (relatedProduct == 0) {
					// The increment is the whole circulating inventory only when
					// processLossInSettlement is 2 and the subtype is neither 36 nor 39; every
					// other case binds one placeholder, so the parameter binding below must follow
					// the same branches.
					stmt = con.prepareStatement("update wearerinventory  " +
							"\tset returnedqty = returnedqty + "
							+ ( processLossInSettlement == 2 && subType != 36L && subType != 39L ? " CIRCINVENTORY " : " ? " )
							+ ", systemuser_id = ?, timestamp = ? "
							+ (subType != 36L ? " "
									: "")
							+ "  where exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n" + "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id ) ");

					int i = 1;
					// The branches bind the increment placeholder exactly when the SQL above has
					// one: billedQty for 0, zero for 1, zero for subtypes 36 and 39 otherwise. Any
					// other combination binds nothing, because the SQL adds CIRCINVENTORY instead.
					if (processLossInSettlement == 0) {
						stmt.setDouble(i++, billedQty);
					} else if (processLossInSettlement == 1) {
						stmt.setDouble(i++, 0d);
					} else if (subType == 36L || subType == 39L) {
						stmt.setDouble(i++, 0d);
					}
					stmt.setLong(i++, getSysUserID());
					stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
					
					// The same invoice line ID is bound twice, once for the unique-item branch and
					// once for the non-unique-item branch of the union.
					stmt.setLong(i++, invoiceLineID);
					
					stmt.setLong(i++, invoiceLineID);

					rows = stmt.executeUpdate();
					stmt.close();
					i = 1;

					// Loss charge dates are stamped only inside the charge period and never for
					// subtypes 36 and 39, matching the condition that later decides whether IDs
					// are returned.
					if (weeksLossChargePeriod && (subType != 36L && subType != 39L)) {
						String updateUIF = "update uniqueitemfixedinfo" + "\n"
								+ "set systemuser_id = ?, timestamp = ? , "
								+ "losschargedate = ? "
								+ " where uniqueitemfixedinfo.losschargeinvoiceline_id = ?";
						stmt = con.prepareStatement(updateUIF);
						stmt.setLong(i++, getSysUserID());
						stmt.setTimestamp(i++,
								new Timestamp(System.currentTimeMillis()));
						stmt.setDate(i++, invoiceDate);
						stmt.setLong(i++, invoiceLineID);
						rows = stmt.executeUpdate();
						stmt.close();
					}

					/***************************************************************
					 * Additional check on negative quantities As well as setting
					 * the returned quantity to the circulating inventory
					 **************************************************************/
					stmt = con.prepareStatement("update wearerinventory  "
							+ "\tset returnedqty = circinventory "
							+ "\twhere returnedqty > circinventory and "
							+ "  exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n"
							+ "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id) ");
					i = 1;
					stmt.setLong(i++, invoiceLineID);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();

					stmt = con.prepareStatement("update wearerinventory  "
							+ "\tset returnedqty = 0 "
							+ "\twhere returnedqty < 0 and "
							+ "  exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n"
							+ "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id)");
					i = 1;
					stmt.setLong(i++, invoiceLineID);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();
					// Returns every wearer inventory ID of the employment for this product and
					// size, not only the rows just updated; otherwise the result stays null.
					if (processLossInSettlement > 0
							|| (weeksLossChargePeriod && (subType != 36L && subType != 39L))) {
						stmt = con.prepareStatement("select wi.wearerinventory_id " +
								"\tfrom weareremployment we, wearerinventory wi " + 
								"\twhere we.weareremployment_id = wi.weareremployment_id and " + 
								"\twe.weareremployment_id = ? and " + 
								"\twi.product_id = ? and " + 
								"\twi.sizedefinition_id = ? ");
						stmt.setLong(1, wearerEmploymentID);
						stmt.setLong(2, productID);
						stmt.setLong(3, sizeID);
						rs = stmt.executeQuery();
						wiLines = new ArrayList<Long>();
						while (rs.next()) {
							wiLines.add(rs.getLong(1));
						}
					}
				}
			}
			/***************************************************************
			 * related product
			 **************************************************************/
			if (relatedProduct == 2) {
				pdUnrelatedLoan.processUnrelatedLoan(customerID, productID,
						sizeID, billedQty, referenceNumber, "billedforlossqty",
						true);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wiLines;
	}

	/**
	 * Sets the 'amountPerCustomerTurnoverGroupAndBU' of invoiceLine on the correct type of object (InvoiceLineProduct, InvoiceLineVariaous,...)
	 * 
	 */
	@Override
	public void fillCustomerTurnoverGroupForInvoiceLine(final InvoiceLine invoiceline, final Customer customer, final Currency currency, final boolean isTaxDefinitionUS, final boolean shouldDetermineTurnoverGroupOnCustomerLevel) throws ServerArchipelException {
		
		// The US tax definition always uses the single current business unit and skips the
		// customer-level lookup.
		if(isTaxDefinitionUS) {
			computeAmountPerCustomerForTaxDefinitionUS(invoiceline);
			return;
		}
		if(shouldDetermineTurnoverGroupOnCustomerLevel){
			determineAmountPerCustomerTurnoverGroupAndBU(invoiceline, customer, currency);
		}
		// Runs after the customer-level lookup and fills the map only if that lookup left it null.
		computeAmountPerCustomerForTaxDefinitionEU(invoiceline);
	}

	/**
	 * Sets the amountPerCustomerGroup based on the invoiceline amount, per processing business unit of its activities
	 * @param invoiceline
	 */
	private void computeAmountPerCustomerForTaxDefinitionEU(InvoiceLine invoiceline) {
		// An existing map is kept. A missing processing business unit, or ID 0, falls back to the
		// session's current business unit.
		if (invoiceline.getAmountPerCustomerTurnoverGroupAndBU() == null && invoiceline.getTurnoverGroup() != null) {
			long buID = -1;
			if (invoiceline.getProcessingBusinessUnit() != null) {
				buID = invoiceline.getProcessingBusinessUnit().getID();
			}
			if (buID == -1 || buID == 0)
				buID = getSession().getCurrentBusinessUnit().getID();				

			Map<String, Double> map = new HashMap<String, Double>();
			List<InvoiceLineActivity> invoiceLineActivities = invoiceline.getAllInvoiceLineActivities();
			if (invoiceLineActivities != null && !invoiceLineActivities.isEmpty()) {
				for (Iterator<InvoiceLineActivity> it = invoiceLineActivities.iterator(); it.hasNext();) {
					InvoiceLineActivity ilA = it.next();
					buID = ilA.getProcessingBusinessUnit().getID();
					// Keys are "turnoverGroupID||businessUnitID"; amounts of activities in the
					// same unit are summed, e.g. 10.0 and 5.5 in unit 4 of group 7 give "7||4" =
					// 15.5.
					if (map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID) != null) {
						map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, ilA.getAmount() + map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID));
					} else {
						map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, ilA.getAmount());
					}
				}
			} else {
				// Without activities the whole line amount goes to the single business unit chosen
				// above.
				map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, invoiceline.getAmount());
			}
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
		}
	}

	/**
	 * Sets the 'amountPerCustomerTurnoverGroupAndBU' based on the customer turnover group found for the invoice line type
	 * @param invoiceline
	 * @param customer
	 * @param currency
	 * @throws ServerArchipelException
	 */
	private void determineAmountPerCustomerTurnoverGroupAndBU(InvoiceLine invoiceline, Customer customer, Currency currency) throws ServerArchipelException {

		// The cast to int assumes type IDs fit in an int. Cases 2, 5, 7 and 8, and type 1 when it
		// falls through, require an InvoiceLineProduct.
		switch ((int) invoiceline.getInvoiceLineType().getID()) {

		case 1:
			// Type 1 lines with a next period start date and subtype 8, 4 or 0 get no
			// customer-level map; the EU computation then fills it.
			if (invoiceline.getInvoiceHeader().getNextPeriodStartDate() != null
					&& (invoiceline.getInvoiceLineSubType() == 8L
							|| invoiceline.getInvoiceLineSubType() == 4L || invoiceline
							.getInvoiceLineSubType() == 0L)) {
				invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
				break;
			}
			// otherwise handled like a product line
		case 2:
		case 5:
		case 7:
		case 8:
			if (((InvoiceLineProduct) invoiceline).getProduct() != null)
				invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(customer.getID(),
							((InvoiceLineProduct) invoiceline).getProduct().isModel() ? ((InvoiceLineProduct) invoiceline).getProduct().getParentProduct().getID()
								: ((InvoiceLineProduct) invoiceline).getProduct().getID(), currency.getInvoiceAmountDecimals(), invoiceline));
			break;
		case 3:
		case 4:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerWeighingCategTogDef.getCustomerProductTogForInvoiceLine(customer.getID(),
							((InvoiceLineProduct) invoiceline).getWeighingCategory().getID(), invoiceline.getAmount(), currency.getInvoiceAmountDecimals(),
						invoiceline.getAllInvoiceLineActivities()));
			break;
		case 6:
		case 10:
		case 11:
		case 12:
		case 17:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerInvLineTypeTogDef.getCustomerProductTogForInvoiceLine(customer.getID(), invoiceline, currency.getInvoiceAmountDecimals()));
			break;
		case 16:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU( pdCustomerSpecialChargeTogDef.getCustomerProductTogForInvoiceLine(customer.getID(), invoiceline.getCode(), invoiceline.getAmount(), currency.getInvoiceAmountDecimals(),invoiceline.getAllInvoiceLineActivities()));
			break;
		default:
			// Unlisted types clear the map so the EU computation builds it from the line itself.
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
		}
	}

	/**
	 * Sets the amountPerCustomerGroup based on the invoiceline amount only, for the current business unit.
	 */
	private void computeAmountPerCustomerForTaxDefinitionUS(InvoiceLine invoiceline) {
		Map<String, Double> map = new HashMap<String, Double>();
		// Requires a non-null turnover group; any existing map is replaced.
		map.put(invoiceline.getTurnoverGroup().getID() + "||" + getSession().getCurrentBusinessUnit().getID(), invoiceline.getAmount());

		invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
	}



    @Override
    public List<String> getInvoiceLineCodeAndDescription(final int _inInvoiceLineType, final long _inItemID, final long _inPLPC_ID
            , final long _inDelToCustLanguageID, final long _inDelToPlantLanguageID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        final List<String> codeAndDescr = new ArrayList<>();
        String code = "";
        String description = "";
        try {
            // Line types that refer to a product. Types 3 and 4 refer to a weighing category. Any
            // other type returns two empty strings.
            if (_inInvoiceLineType == 1 || _inInvoiceLineType == 2 || _inInvoiceLineType == 5 || _inInvoiceLineType == 7 || _inInvoiceLineType == 6
                    || _inInvoiceLineType == 9 || _inInvoiceLineType == 11 || _inInvoiceLineType == 26 || _inInvoiceLineType == 30 || _inInvoiceLineType == 35
                    ) {
                // -1 means there is no customer product list entry, so the customer-specific
                // lookup is skipped.
                if (_inPLPC_ID != -1L) {
                    sqlStatement = "select CUSTOMCODE, CUSTOMDESCRIPTION "
                            + "from PRODUCTLISTPERCUSTOMER "
                            + "where PRODUCTLISTPERCUSTOMER_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, _inPLPC_ID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        code = rs.getString(1);
                        description = rs.getString(2);
                        // This ResultSet is closed early because rs is replaced by the fallback
                        // query below. The statement is closed before stmt is prepared again.
                        rs.close();
                    }
                }
                // Falls back to the product's own code and description when the customer-specific
                // ones are missing or blank. Each field is filled separately, so a custom code can
                // be kept next to a product description.
                if (code == null || "".equals(code.trim()) ||
                        description == null || "".equals(description.trim())) {
                    DbUtils.close(stmt);
                    sqlStatement = "select PRODUCT.CODE, "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(_inDelToCustLanguageID)) + ", "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(_inDelToPlantLanguageID))
                            + " from PRODUCT  where PRODUCT.PRODUCT_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, _inItemID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        if (code == null || "".equals(code.trim())) {
                            code = rs.getString(1);
                        }
                        // The description is tried in the delivery customer's language first, then
                        // in the delivery plant's language, and becomes a single space when both
                        // are blank, so callers never receive an empty description from a found
                        // row.
                        if (description == null || "".equals(description.trim())) {
                            description = rs.getString(2);
                        }
                        if (description == null || "".equals(description.trim())) {
                            description = rs.getString(3);
                        }
                        if (description == null || "".equals(description.trim())) {
                            description = " ";
                        }
                    }
                }
            } else if (_inInvoiceLineType == 3 || _inInvoiceLineType == 4) {
                DbUtils.close(stmt);
                sqlStatement = "select  WEIGHINGCATEGORY.CODE, "
                        + getCFsDescriptionSubSelect("WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(_inDelToCustLanguageID)) + ", "
                        + getCFsDescriptionSubSelect("WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(_inDelToPlantLanguageID))
                        + " from WEIGHINGCATEGORY  where WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inItemID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    code = rs.getString(1);
                    description = rs.getString(2);
                    if (description == null || "".equals(description.trim())) {
                        description = rs.getString(3);
                    }
                    // Unlike the product branch this check does not trim, so a description made
                    // only of whitespace is kept as it is.
                    if (description == null || "".equals(description)) {
                        description = " ";
                    }
                }
            }
            codeAndDescr.add(code);
            codeAndDescr.add(description);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            codeAndDescr.add(" ");
            codeAndDescr.add(" ");
            return codeAndDescr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return codeAndDescr;
    }

    @Override
    public int getBilledAmountRentGenerated(long _inDelToCust_link_id, long _inProduct_id, long _inSizedefinition_link_id, long _inFinishingmethod_id
            , Date _inInvoiceDateFrom, Date _inInvoiceDateTo, boolean _isExtend) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The status IDs are looked up in the cache and built into the SQL text as numbers, while
        // the filter values are bound as parameters.
        long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
        long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());

        try {
            stmt = conn.prepareStatement("select /*+ordered*/ "
                            + " sum(ILP.DELIVEREDQTY) "
                            + "  from INVOICEHEADER IH "
                            + "  join INVOICELINE IL "
                            + "    on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                            + "  join INVOICELINEPRODUCT ILP "
                            + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
                            + " where IH.DOCUMENTTYPE = 1 "
                            + "  and IH.INVOICETYPE = 1 "
                            + "  and IH.STATUS_ID in ( " + statusUnSettled + ", " + statusSettled + " ) "
                            + "   and IL.INVOICELINETYPE_ID = 1"
                            + "   and IL.EXTEND = ? "
                            + "   and ILP.PRODUCT_LINK_ID = ? "
                            + "   and ILP.SIZEDEFINITION_LINK_ID = ? "
                            + "   and ILP.FINISHINGMETHOD_ID = ? "
                            + "   and IH.DELTOCUSTOMER_LINK_ID = ? "
                            + "   and IH.INVOICEDATE >= ? "
                            + "   and IH.INVOICEDATE <= ? "
            );
            int idx = 1;
            // The parameters are bound in the order of the placeholders: extend flag, product,
            // size, finishing, delivery customer, then the date range. Both dates are inclusive.
            stmt.setString(idx++, _isExtend ? "Y" : "N");
            stmt.setLong(idx++, _inProduct_id);
            stmt.setLong(idx++, _inSizedefinition_link_id);
            stmt.setLong(idx++, _inFinishingmethod_id);
            stmt.setLong(idx++, _inDelToCust_link_id);
            stmt.setDate(idx++, _inInvoiceDateFrom);
            stmt.setDate(idx, _inInvoiceDateTo);
            rs = stmt.executeQuery();
            // An aggregate sum always returns one row, so this branch is a guard only. A sum over
            // no rows is NULL, and getInt turns it into 0.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                return (int) rs.getInt(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public HashMap<Integer, Integer> getBilledAmountRentGenerated(long _inDelToCust_link_id, long _inProduct_id, long _inSizedefinition_link_id, long _inFinishingmethod_id, int _inYear) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
        long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
        try {
            String sqlStatement = "select /*+ USE_NL(IL IH) INDEX(IH XIF56INVOICEHEADER) */ \n"
                    + " CRI.WEEK, sum(CRI.QUANTITY) \n"
                    + "  from INVOICEHEADER IH, INVOICELINE IL \n"
                    + " inner join INVOICELINEPRODUCT ILP \n"
                    + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID \n"
                    + " inner join COSTREPORTINFO CRI \n"
                    + "    on CRI.INVOICELINE_ID = IL.INVOICELINE_ID \n"
                    + " where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                    + "   and IH.DELTOCUSTOMER_LINK_ID = ? \n"
                    + "   and IH.DOCUMENTTYPE = ? \n"
                    + "   and IH.INVOICETYPE = ? \n"
                    + "   and IH.STATUS_ID != ? \n"
                    + "   and not exists \n"
                    + "       (select 1 \n"
                    + "          from INVOICEHEADER IHC \n"
                    + "         where IHC.CREDITEDINVOICEHEADER_ID = IH.INVOICEHEADER_ID) \n"
                    + "   and IL.INVOICELINETYPE_ID = ? \n"
                    + "   and IL.EXTEND = 'Y' \n"
                    + "   and ILP.PRODUCT_LINK_ID = ? \n"
                    + "   and ILP.SIZEDEFINITION_LINK_ID = ? \n"
                    + "   and ILP.FINISHINGMETHOD_ID = ? \n"
                    + "   and CRI.YEAR = ? \n"
                    + "   group by CRI.WEEK \n"
                    + "   order by WEEK"
                    ;
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, _inDelToCust_link_id);
            // These are the document type, the invoice type, the cancelled status and the line
            // type, in the order of the placeholders.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, cancelledStatusID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, _inProduct_id);
            stmt.setLong(index++, _inSizedefinition_link_id);
            stmt.setLong(index++, _inFinishingmethod_id);
            stmt.setInt(index++, _inYear);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The week is the key of the map. Weeks with no data are simply absent, so callers
                // must treat a missing key as 0.
                res.put(rs.getInt(1), rs.getInt(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return res;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return res;
    }


    /**
     * Retrieves the Special Charge Codes found for the Invoice Lines belonging to the Invoices with invoiceHeaderIDs
     * @param   invoiceHeaderIDs        Invoice Header IDs to get the special charge codes for
     * @throws  ServerArchipelException when database error occurs
     * @return  the special charge codes found for the invoice lines belonging to the specified invoices, ordered by code
     */
    @Override
    public List<DTOSpecialChargeCodeForInvoiceLine> getSpecialChargeCodesForInvoiceHeaderList( List<Long> invoiceHeaderIDs ) throws ServerArchipelException {
        List<DTOSpecialChargeCodeForInvoiceLine> dtoSpecialChargeCodeInvoiceLines = new ArrayList<>();
        // The IDs end up in the SQL text through the generated IN clause, so no parameters are
        // bound below.
        String invoiceHeaderIDstmt = getEquivalentINStatement("IL.INVOICEHEADER_ID", invoiceHeaderIDs, false);
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "select SIL.INVOICELINE_ID, SIL.SPECIALCHARGECODE, IL.INVOICEHEADER_ID\r\n"
                + "  from SPECIALCHARGEPERINVLINE SIL, INVOICELINE IL\r\n"
                + " where SIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "   and " + invoiceHeaderIDstmt + " order by SIL.SPECIALCHARGECODE";

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            while (rs.next()) {
                dtoSpecialChargeCodeInvoiceLines.add(new DTOSpecialChargeCodeForInvoiceLine(rs.getLong(1), rs.getString(2), rs.getLong(3)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dtoSpecialChargeCodeInvoiceLines;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoSpecialChargeCodeInvoiceLines;
    }

    @Override
    public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CCIL.COSTCENTER_LINK_ID, "
                    + "CC.CODE, "
                    + "CC.DESCRIPTION, "
                    + "CCIL.QUANTITY, "
                    + "CCIL.AMOUNT,"
                    + "CCIL.ORIGINALAMOUNT, "
                    + "CCIL.SYSTEMUSER_ID, "
                    + "CCIL.TIMESTAMP "
                    + "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC "
                    + "where CCIL.INVOICELINE_ID = ? "
                    + "and CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
                    ccil.setCostCenter(new CostCenter(rs.getLong(1)));
                    ccil.getCostCenter().setCode(rs.getString(2));
                    ccil.getCostCenter().setDescription(rs.getString(3));
                    ccil.setQuantity(rs.getDouble(4));
                    ccil.setAmount(rs.getDouble(5));
                    ccil.setOriginalAmount(rs.getDouble(6));
                    ccil.setSystemUserID(rs.getLong(7));
                    ccil.setTimestamp(rs.getTimestamp(8));
                    result.add(ccil);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the cost center shared by all cost center invoice lines of the invoice,
     * or -1 if there is none or if the lines refer to different cost centers.
     */
    @Override
    public long getCostCenterIdFromCostCenterInvoiceLines(long _inHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CCIL.COSTCENTER_LINK_ID "
                    + "from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "
                    + "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID "
                    + "and IL.INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, _inHeaderID);
            rs = stmt.executeQuery();
            // -1 marks that no cost center has been seen yet. A row whose link is 0 or NULL is
            // read as 0 and becomes a real value here.
            long costCenterID = -1;
            while (rs.next()) {
                if (costCenterID == -1) {
                    costCenterID = rs.getLong(1);
                } else if (costCenterID != rs.getLong(1)) {
                    return -1;
                }
            }
            return costCenterID;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCostCenterReportLines(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CRI.COSTCENTER_LINK_ID, "
                    + "CC.CODE, "
                    + "CC.DESCRIPTION, "
                    + "CRI.QUANTITY, "
                    + "CRI.YEAR, "
                    + "CRI.WEEK, "
                    + "CRI.SYSTEMUSER_ID, "
                    + "CRI.TIMESTAMP, "
                    + "CRI.AMOUNT, "
                    + "CRI.MINIMUMQTY, "
                    + "CRI.DELIVEREDQTY "
                    + "from COSTREPORTINFO CRI, COSTCENTER CC "
                    + "where CRI.INVOICELINE_ID = ? "
                    + "and CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID "
                    + "order by CRI.YEAR, CRI.WEEK ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    CostCenterReport cri = new CostCenterReport();
                    cri.setCostCenter(new CostCenter(rs.getLong(1)));
                    cri.getCostCenter().setCode(rs.getString(2));
                    cri.getCostCenter().setDescription(rs.getString(3));
                    cri.setQuantity(rs.getDouble(4));
                    cri.setYear(rs.getInt(5));
                    cri.setWeek(rs.getInt(6));
                    cri.setSystemUserID(rs.getLong(7));
                    cri.setTimestamp(rs.getTimestamp(8));
                    cri.setAmount(rs.getDouble(9));
                    cri.setMinimumQty(rs.getDouble(10));
                    cri.setDeliveredQty(rs.getDouble(11));
                    result.add(cri);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInvoiceLinesAddition(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select ILA.WEAREREMPLOYMENT_LINK_ID, "
                    + "ILA.QUANTITY, "
                    + "ILA.YEAR, "
                    + "ILA.WEEK, "
                    + "ILA.SYSTEMUSER_ID, "
                    + "ILA.TIMESTAMP, "
                    + "ILA.SEQUENCENUMBER "
                    + "from INVOICELINEADDITION ILA "
                    + "where ILA.INVOICELINE_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    InvoiceLineAddition ila = new InvoiceLineAddition();
                    long weID = rs.getLong(1);
                    // The wearer employment is optional. A NULL link leaves it unset instead of
                    // creating a reference with ID 0.
                    if (!rs.wasNull()) {
                        ila.setWearerEmployment(new WearerEmployment(weID));    /* link id */
                    }
                    ila.setQuantity(rs.getDouble(2));
                    ila.setYear(rs.getInt(3));
                    ila.setWeek(rs.getInt(4));
                    ila.setSystemUserID(rs.getLong(5));
                    ila.setTimestamp(rs.getTimestamp(6));
                    ila.setSequenceNumber(rs.getInt(7));
                    result.add(ila);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getLinesForEDIFaktSeeburger(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, IL.TAXGROUPCODE, " +
                    "sum(CRI.QUANTITY), sum(CRI.AMOUNT) " +
                    "from COSTREPORTINFO CRI, INVOICELINE IL, INVOICELINEPRODUCT ILP " +
                    "where CRI.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                    "and IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID in ( 1, 2, 5 ) " +
                    "group by CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, IL.TAXGROUPCODE " +
                    "order by 1, 2 ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceHeader.getID());
                rs = stmt.executeQuery();

                ArrayList result = new ArrayList();
                // The year and week start at 0, so the first row always opens a new header copy
                // and ih is set before any line is added to it.
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;
                while (rs.next()) {
                    double qty = rs.getDouble(14);
                    // Rows with zero summed quantity are dropped, except line type 10, which is
                    // kept because its billed quantity is forced to 1 further down.
                    if (qty == 0 && 10 != rs.getLong(4))
                        continue;

                    // one invoice header copy per year/week
                    int year = rs.getInt(1);
                    int week = rs.getInt(2);
                    if (year != lastYear || week != lastWeek) {
                        lastYear = year;
                        lastWeek = week;
                        ih = (InvoiceHeader) invoiceHeader.makeCopy();
                        // Each year/week group gets its own copy of the header, dated day 2 of
                        // that week, with an empty line list, so lines of one invoice are split
                        // into one document per billing week. The query orders by year and week,
                        // so a group is never revisited after the next one starts.
                        ih.setInvoiceDate(ABSDateUtils.getDateFromYearWeekDay(year, week, 2));
                        ih.setInvoiceLines(new ArrayList<>());
                        result.add(ih);
                    }

                    InvoiceLineProduct ilp = new InvoiceLineProduct(rs.getLong(3));
                    ilp.setInvoiceLineType(new InvoiceLineType(rs.getLong(4)));
                    ilp.setLineNumber(rs.getInt(5));
                    ilp.setCode(rs.getString(6));
                    ilp.setDescription(rs.getString(7));
                    ilp.setPrice(rs.getDouble(8));
                    ilp.setDiscountPercentage(rs.getDouble(9));
                    // Product, size and finishing links are read as longs and then checked with
                    // wasNull, because getLong returns 0 for SQL NULL; a null link leaves the
                    // reference null instead of pointing at ID 0.
                    long id = rs.getLong(10);
                    ilp.setProduct(rs.wasNull() ? null : new Product(id));
                    id = rs.getLong(11);
                    ilp.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
                    id = rs.getLong(12);
                    ilp.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
                    String taxGroupCode = rs.getString(13);
                    // A tax group is attached only when the code column is not NULL; otherwise the
                    // line has no tax group at all.
                    if (!rs.wasNull()) {
                        ilp.setTaxGroup(new TaxGroup());
                        ilp.getTaxGroup().setCode(taxGroupCode);
                    }
                    ilp.setBilledQty(qty);
                    ilp.setAmount(rs.getDouble(15));

                    // For line type 10 the summed amount becomes the unit price and the billed
                    // quantity is set to 1, so price times quantity still equals the amount, e.g.
                    // amount 42.50 gives price 42.50 and quantity 1.
                    if (ilp.getInvoiceLineType().getID() == 10) {
                        ilp.setPrice(ilp.getAmount());
                        ilp.setBilledQty(1);
                    }

                    ih.getInvoiceLines().add(ilp);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }



  @Override
  public InvoiceLineProduct getResidualLineForEDIFaktSeeburger(InvoiceHeader invoiceHeader)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, " +
          "IL.PRICE, IL.DISCOUNTPERCENTAGE, IL.TAXGROUPCODE, IL.AMOUNT " +
          "from INVOICELINE IL " +
          "where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' and IL.INVOICELINETYPE_ID = 10 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      InvoiceLineProduct ilp = null;
      // Only the first matching line is used. Any further residual lines on the header are
      // ignored.
      if (rs.next()) {
        ilp = new InvoiceLineProduct(rs.getLong(1));
        ilp.setInvoiceLineType(new InvoiceLineType(rs.getLong(2)));
        ilp.setLineNumber(rs.getInt(3));
        ilp.setCode(rs.getString(4));
        ilp.setDescription(rs.getString(5));
        ilp.setPrice(rs.getDouble(6));
        ilp.setDiscountPercentage(rs.getDouble(7));
        String taxGroupCode = rs.getString(8);
        // The tax group is set only when a code is stored, so the caller can tell no tax group
        // from an empty one.
        if (!rs.wasNull()) {
          ilp.setTaxGroup(new TaxGroup());
          ilp.getTaxGroup().setCode(taxGroupCode);
        }
        ilp.setAmount(rs.getDouble(9));
        // the residual line is billed as a single unit at its total amount
        ilp.setPrice(ilp.getAmount());
        ilp.setBilledQty(1);
      }
      return ilp;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public ArrayList getResValueLinesForEDIFaktSeeburger(InvoiceHeader invoiceHeader, long plantLanguageID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "SELECT och.outofcircyear, och.outofcircweek, och.outofcircdate, och.outofcirculationhistory_id, " +
          "       och.quantity, och.amount, och.residualvalue, "  +
          "       och.product_link_id, p.code , (select pd.description from product_link_desc pd, languages l " +
          "                where pd.product_link_id = p.product_link_id and pd.language_id = l.language_id and l.code = cl.languagecode) c_desc , (select pd.description from product_link_desc pd where pd.product_link_id = p.product_link_id and pd.language_id = " + plantLanguageID + ") p_desc , sl.sizedefinition_link_id, sl.code , cu.currency_id, cu.decimals, cu.invoiceamountdecimals , och.weareremployment_link_id, we.wearer_id, wel.wearername "  +
          "FROM outofcirculationhistory och  left outer join (weareremployment_link wel " +
          "        left outer join weareremployment we on we.weareremployment_id = wel.weareremployment_id) " +
          "        on wel.weareremployment_link_id = och.weareremployment_link_id , product_link p, customer_link cl, sizedefinition_link sl, currency cu , invoiceheader ih where och.invoiceheader_id = ? and " +
          "       och.status = 0 and och.chargetype = 1 and" +
          "       p.product_link_id = och.product_link_id and " +
          "       sl.sizedefinition_link_id = och.sizedefinition_link_id and" +
          "       cl.customer_link_id = och.customer_link_id" +
          "       and cu.currency_id = ih.currency_id" +
          "       and ih.invoiceheader_id = och.invoiceheader_id" +
          "       and och.amount > 0 order by 1, 2 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      ArrayList result = new ArrayList();

      int lastYear = 0;
      int lastWeek = 0;
      Product p;
      SizeDefinition s;
      Currency cu;
      String hlpDesc;

      InvoiceHeader ih = null;

      while (rs.next()) {
        int year = rs.getInt(1);
        int week = rs.getInt(2);
        // Rows come ordered by out-of-circulation year and then week, so each change of the pair
        // starts a new invoice header. That header gathers the rows of one week. If the ORDER BY
        // is removed, one week can be split across several headers.
        if (year != lastYear || week != lastWeek) {
          lastYear = year;
          lastWeek = week;
          // Each week gets its own copy of the header, so changing its date and line list leaves
          // the caller's header untouched.
          ih = (InvoiceHeader) invoiceHeader.makeCopy();
          Date ocdate = rs.getDate(3);
          // The invoice date becomes weekday 2 of the week that contains the out-of-circulation
          // date. Year and week are taken from the date, not from the stored columns, so a date
          // near New Year falls into the week's own year.
          ih.setInvoiceDate(ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumberOfWeek(ocdate), ABSDateUtils.getWeekNumber(ocdate), 2));
          ih.setInvoiceLines(new ArrayList());
          result.add(ih);
        }
        OutOfCirculationHistory och = new OutOfCirculationHistory(rs.getLong(4));
        och.setOutOfCircYear(year);
        och.setOutOfCircWeek(week);
        och.setOutOfCircDate(rs.getTimestamp(3));
        och.setQuantity(rs.getInt(5));
        och.setAmount(rs.getDouble(6));
        och.setResidualValue(rs.getDouble(7));
        p = new Product(rs.getLong(8));
        p.setCode(rs.getString(9));
        hlpDesc = rs.getString(10);
        // wasNull refers to the last column read, here the customer-language description. If it is
        // missing or empty, the description in the plant language is used instead.
        if (rs.wasNull() || hlpDesc == null || "".equals(hlpDesc)) {
          hlpDesc = rs.getString(11);
        }
        // Neither description exists, so the product gets an empty description rather than null.
        if (rs.wasNull() || hlpDesc == null || "".equals(hlpDesc)) {
          hlpDesc = "";
        }
        p.addDescription(new DescriptionObject('X', new Language(plantLanguageID), hlpDesc ));
        och.setProduct(p);
        s = new SizeDefinition(rs.getLong(12));
        s.setCode(rs.getString(13));
        och.setSizeDefinition(s);
        cu = new Currency(rs.getLong(14));
        // The columns are read out of select order. Column 16 holds the invoice amount decimals
        // and column 15 the plain decimals.
        cu.setInvoiceAmountDecimals(rs.getInt(16));
        cu.setDecimals(rs.getInt(15));
        och.setCurrency(cu);

        // Employment and wearer come from outer joins, so both can be NULL. A wearer employment is
        // attached only when column 17 is present.
        long id = rs.getLong(17);
        if ( ! rs.wasNull()) {
          och.setWearerEmployment(new WearerEmployment(id));
          id = rs.getLong(18);
          // The employment exists but no wearer row matched, so the wearer gets id -1 instead of
          // 0.
          if (rs.wasNull()) {
            id = -1;
          }
          och.getWearerEmployment().setWearer(new Wearer(id));
          och.getWearerEmployment().getWearer().setFullName(rs.getString(19));
        }

        // Out-of-circulation records are stored in the header's line list in place of invoice
        // lines.
        ((List) ih.getInvoiceLines()).add(och);
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public double getTaxPercForEDIFaktSeeburger(long masterAccountID, Date startDate, Date endDate)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select max(ILV.PERCENTAGE) " +
          "from INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICEHEADER IH, CUSTOMER DEBT, STATUS " +
          "where ILV.INVOICELINE_ID = IL.INVOICELINE_ID and IL.INVOICELINETYPE_ID = 18 " +
          "and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.INVOICEBUSINESSUNIT_ID = ? " +
          "and IH.INVOICEDATE >= ? and IH.INVOICEDATE <= ? " +
          "and IH.STATUS_ID = STATUS.STATUS_ID and STATUS.CODE = '2' " +
          "and IH.BILLTOCUSTOMER_LINK_ID = DEBT.CUSTOMER_ID and DEBT.MASTERACCOUNT_ID = ? " +
          "and DEBT.MASTERACCOUNT <> 1 ";

      stmt = con.prepareStatement(sqlStatement);
      // The business unit is taken from the session, not from a parameter.
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(2, startDate);
      stmt.setDate(3, endDate);
      stmt.setLong(4, masterAccountID);
      rs = stmt.executeQuery();

      // MAX over no rows still returns one row holding NULL, and getDouble turns that NULL into 0.
      // The caller therefore receives 0 both when nothing matches and on error.
      if (!rs.next()) {
        return 0;
      }
      return rs.getDouble(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public ArrayList getLinesForEDIFaktRipplinger(InvoiceHeader invoiceHeader)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
          "       il.price, il.billedqty, il.code, il.description, "  +
          "        ilp.inventoryqty, ilp.wearernumber, ilp.wearername, "  +
          "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl "  +
          "       where cl.costcenter_link_id = cil.costcenter_link_id "  +
          "              and cil.invoiceline_id = il.invoiceline_id) cc_code, "  +
          "       ilp.sizedefinition_link_id, ilp.sizecode,  "  +
          "       ilp.finishingmethod_id, ilp.finishingmethodcode, "  +
          "       ilp.weighingcategory_link_id, ilt.eannumber ilt_ean, ilp.PRODUCT_LINK_ID " +
          " from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt " +
          " where il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "       and il.invoiceline_id = ilp.invoiceline_id " +
          "       and il.extend = 'Y' and il.amount <> 0 " +
          "      and il.invoiceheader_id = ? " +
          "       and ((ilt.type = 1) " +
          "           or (ilt.type = 2) " +
          "           or (ilt.type = 5)) "  +
          " UNION select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
          "       il.amount, 1, il.code, il.description, "  +
          "        0, 0, '', " +
          "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
          "       where cl.costcenter_link_id = cil.costcenter_link_id "  +
          "              and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
          "       null, '', null, '', null, ilt.eannumber ilt_ean, null "  +
          "from invoiceline il, invoicelinetype ilt where il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "       and il.extend = 'Y' and il.amount <> 0 " +
          "      and il.invoiceheader_id = ? " +
          "       and (ilt.type = 10) "  +
          " order by 2 asc ";



      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      // The same header id is bound twice, once for each branch of the UNION.
      stmt.setLong(2, invoiceHeader.getID());
      rs = stmt.executeQuery();
      InvoiceLine il = null;
      InvoiceLineProduct ilp = null;
      InvoiceLineVarious ilv = null;
      ArrayList result = new ArrayList();
      while (rs.next()) {
        int lineType = rs.getInt(4);
        long lineID = rs.getLong(1);
        // Line type 10 rows come from the second UNION branch and become various lines. All other
        // rows come from the product branch.
        if (lineType == 10) {
          ilv = new InvoiceLineVarious(lineID);
          il = ilv;
        }
        else {
          ilp = new InvoiceLineProduct(lineID);
          il = ilp;
        }
        il.setLineNumber(rs.getInt(2));
        il.setInvoiceLineType(new InvoiceLineType(rs.getLong(3)));
        il.getInvoiceLineType().setType(rs.getInt(4));
        il.setAmount(rs.getDouble(5));
        // Product lines keep their stored price and billed quantity. Various lines are billed as
        // one unit at their amount, matching what the second SELECT already returns.
        if (il instanceof InvoiceLineProduct) {
          il.setPrice(rs.getDouble(6));
          il.setBilledQty(rs.getDouble(7));
        }
        else {
          il.setPrice(il.getAmount());
          il.setBilledQty(1);
        }
        il.setCode(rs.getString(8));
        il.setDescription(rs.getString(9));
        // Only the product branch fills columns 10 to 18 and 20. In the various branch they are
        // constants or NULL.
        if (il instanceof InvoiceLineProduct) {
          ( (InvoiceLineProduct) il).setInventoryQty(rs.getDouble(10));
          ( (InvoiceLineProduct) il).setWearerEmployment(new WearerEmployment());
          ( (InvoiceLineProduct) il).getWearerEmployment().setWearer(new Wearer());
          ( (InvoiceLineProduct) il).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
          ( (InvoiceLineProduct) il).getWearerEmployment().getWearer().setFullName(rs.getString(12));
          long idSizeDefinition = rs.getLong(14);
          // A NULL size, finishing method or weighing category leaves the reference null instead
          // of creating an object with id 0.
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setSizeDefinition(null);
          }
          else {
            ( (InvoiceLineProduct) il).setSizeDefinition(new SizeDefinition(idSizeDefinition));
            ( (InvoiceLineProduct) il).getSizeDefinition().setCode(rs.getString(15));
          }
          long idFinMeth = rs.getLong(16);
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setFinishingMethod(null);
          }
          else {
            ( (InvoiceLineProduct) il).setFinishingMethod(new FinishingMethod(idFinMeth));
            ( (InvoiceLineProduct) il).getFinishingMethod().setCode(rs.getString(17));
          }
          long idWeighCateg = rs.getLong(18);
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setWeighingCategory(null);
          }
          else {
            ( (InvoiceLineProduct) il).setWeighingCategory(new WeighingCategory(idWeighCateg));
          }
          ( (InvoiceLineProduct) il).setProduct(new Product(rs.getLong(20)));
        }
        // getLong returns 0 when the line type has no EAN number.
        il.getInvoiceLineType().setEANNumber(rs.getLong(19));

        // Only one cost center is kept per line, the smallest code found. Its code is null when
        // the line has no cost center.
        ArrayList c = new ArrayList();
        CostCenterInvoiceLine cil = new CostCenterInvoiceLine();
        cil.setCostCenter(new CostCenter());
        cil.getCostCenter().setCode(rs.getString(13));
        c.add(cil);
        il.setAllCostCenterInvoiceLines(c);
        il.setInvoiceHeader(invoiceHeader);
        result.add(il);
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
 
  @Override
  public double getDeliveryQtyForSoilTicketLine(long soilTicketLineID)
  		throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	
    try {
    	String sqlStatement = "select ilp.deliveredqty from invoiceline il, invoicelineproduct ilp, invoiceheader ih, soilticketline sl, soilticket sh " +
    			"where sh.soilticket_id = sl.soilticket_id " +
    			"      and sh.invoicenumber = ih.invoicenumber " +
    			"      and ih.invoiceheader_id = il.invoiceheader_id " +
    			"      and il.linenumber = sl.invoicelinenumber " +
    			"      and ilp.invoiceline_id = il.invoiceline_id " +
    			"      and sl.soilticketline_id = ? ";
    	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, soilTicketLineID);
      rs = stmt.executeQuery();
      
      // Returns 0 when the soil ticket line matches no invoice line. If several lines match, only
      // the first delivered quantity is used.
      if (!rs.next()) {
      	return 0;
      }
      return rs.getDouble(1);
    } 
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } 
    finally {
			DbUtils.close(rs, stmt);
    }	
  }
  
  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderID,
      String crtSpecialChargeCode)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The total is the sum of two queries. The first covers all extended lines except types 16,
      // 17 and 18. The second adds type 16 lines whose special charge has neither a minimum nor a
      // maximum invoice amount, or whose line type is linked to exactly one charge with the
      // current code.
      double overAmt = 0;
      String sqlStatement = "select SUM(A.AMOUNT) FROM INVOICELINE A " +
          "WHERE A.INVOICEHEADER_ID = ? and  A.EXTEND = 'Y' AND "+
          "A.INVOICELINETYPE_ID <> ? AND  A.INVOICELINETYPE_ID <> ? and A.INVOICELINETYPE_ID <> ? " ;
      String sqlStatement2 = "select SUM(A.AMOUNT) FROM INVOICELINE A,SPECIALCHARGE SP where A.INVOICEHEADER_ID = ? and A.EXTEND = 'Y' " +
          "and A.INVOICELINETYPE_ID = ? AND  A.CODE = SP.CODE AND (nvl(SP.MININVOICEAMOUNT, 0) = 0 AND nvl(SP.MAXINVOICEAMOUNT, 0) = 0 " +
          "or  ((SP.MININVOICEAMOUNT IS NOT NULL or SP.MAXINVOICEAMOUNT IS NOT NULL) AND "+
          "  (select count(1) from INVOICELINETYPECHARGE ILTC, SPECIALCHARGE SC  " +
          "\twhere ILTC.INVOICELINETYPE_ID = A.INVOICELINETYPE_ID and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.CODE = ?) = 1)) ";
      stmt = con.prepareStatement(sqlStatement);
      
      
      // The bind order must follow the placeholders: header id, then the three excluded type ids.
      int index = 1;
      stmt.setLong(index++, invoiceHeaderID);
      stmt.setInt(index++, 16);
      stmt.setInt(index++, 18);
      stmt.setInt(index++, 17);
      
      rs = stmt.executeQuery();

      if (rs.next()) {
        double overAmtNormalLines = rs.getDouble(1);
        // SUM over no lines yields NULL, which is skipped so it adds nothing.
        if (!rs.wasNull()) {
        	overAmt += overAmtNormalLines;
        }
      }
      
      // The first statement is closed before the variable is reused, because the finally block
      // closes only the last one.
      stmt.close();
      
      stmt = con.prepareStatement(sqlStatement2);
      
      index =1;
      stmt.setLong(index++, invoiceHeaderID);
      stmt.setInt(index++, 16); // thats for sql2
      stmt.setString(index++, crtSpecialChargeCode);
      
      rs = stmt.executeQuery();

      if (rs.next()) {
        double overAmtNormalLines = rs.getDouble(1);
        if (!rs.wasNull()) {
        	overAmt += overAmtNormalLines;
        }
      }
     
      return overAmt;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  @Override
  public CostCenterInvoiceLine getCostCenterInvoiceLine(long invoiceLineID, long costCenterID) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   try
   {
  	 String sqlStatement = 
          "select CCIL.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CCIL.QUANTITY, " +
          "CCIL.AMOUNT, CCIL.ORIGINALAMOUNT, CCIL.SYSTEMUSER_ID, CCIL.TIMESTAMP " +
          "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC " +
          "where CCIL.INVOICELINE_ID = ? and CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
          "and CC.COSTCENTER_ID = ? ";
  	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);
      stmt.setLong(2, costCenterID);
      
      rs = stmt.executeQuery();
      
      ArrayList result = new ArrayList();
      
      // Returns null when the line has no entry for this cost center. If there are several
      // entries, only the first is read.
      if (!rs.next()) {
      	return null;
      }
      
      CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
      ccil.setCostCenter(new CostCenter(rs.getLong(1)));
      ccil.getCostCenter().setCode(rs.getString(2));
      ccil.getCostCenter().setDescription(rs.getString(3));
      ccil.setQuantity(rs.getDouble(4));
      ccil.setAmount(rs.getDouble(5));
      ccil.setOriginalAmount(rs.getDouble(6));
      ccil.setSystemUserID(rs.getLong(7));
      ccil.setTimestamp(rs.getTimestamp(8));
      
      return ccil;
   }
   catch (Exception e)
   {
       ExceptionHandlerServer.handle(e);
       return null;
   }
   finally {
     DbUtils.close(rs, stmt);
   }
  }

  @Override
  public CostCenterReport getCostCenterReportLine(long invoiceLineID, long costCenterID) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   try
   {
  	 String sqlStatement = 
          "select CRI.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CRI.QUANTITY, " +
          "CRI.YEAR, CRI.WEEK, CRI.SYSTEMUSER_ID, CRI.TIMESTAMP, CRI.AMOUNT, CRI.MINIMUMQTY, CRI.DELIVEREDQTY " +
          "from COSTREPORTINFO CRI, COSTCENTER CC " +
          "where CRI.INVOICELINE_ID = ? and CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
          "and CC.COSTCENTER_ID = ? ";
  	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);
      stmt.setLong(2, costCenterID);
      rs = stmt.executeQuery();
      
      // Returns null when there is no cost report entry for this line and cost center. If there
      // are several, only the first is read.
      if (!rs.next()) {
      	return null;
      }
      
      CostCenterReport cri = new CostCenterReport();
      cri.setCostCenter(new CostCenter(rs.getLong(1)));
      cri.getCostCenter().setCode(rs.getString(2));
      cri.getCostCenter().setDescription(rs.getString(3));
      cri.setQuantity(rs.getDouble(4));
      cri.setYear(rs.getInt(5));
      cri.setWeek(rs.getInt(6));
      cri.setSystemUserID(rs.getLong(7));
      cri.setTimestamp(rs.getTimestamp(8));
      cri.setAmount(rs.getDouble(9));
      cri.setMinimumQty(rs.getDouble(10));
      cri.setDeliveredQty(rs.getDouble(11));
      
      return cri;
   }
   catch (Exception e)
   {
       ExceptionHandlerServer.handle(e);
       return null;
   }
   finally {
     DbUtils.close(rs, stmt);
   }
  }



    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter (long invoiceHeaderID, String taxGroupCode, long costCenterID, int year, int week)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        try {
            // Tijdenlijsten
                sqlStatement = "select count(CRI.INVOICELINE_ID) "
                    +"from COSTREPORTINFO CRI, INVOICELINE IL "
                    +"where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
                    +"     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
                    +"     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            stmt.setInt(4, year);
            stmt.setInt(5, week);
            rs=stmt.executeQuery();
            if (rs.next()) {
                // The count query runs first so that an empty selection returns null instead of a
                // list holding two zero sums, since SUM over no rows is null and getDouble turns
                // that into 0.
                if (rs.getInt(1) != 0)
                    stmt.close();
                else
                    return null;
            }
            else
                return null;

            sqlStatement = "select sum(CRI.AMOUNT), SUM(CRI.QUANTITY) "
                    +"from COSTREPORTINFO CRI, INVOICELINE IL "
                    +"where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
                    +"     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
                    +"     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            stmt.setInt(4, year);
            stmt.setInt(5, week);
            rs=stmt.executeQuery();
            if (rs.next()) {
                ArrayList amtAndQty = new ArrayList();
                amtAndQty.add(Double.valueOf(rs.getDouble(1)));
                amtAndQty.add(Double.valueOf(rs.getDouble(2)));
                return amtAndQty;
            }
            else
                return null;
        }
        catch (Exception e) {
            // Errors are passed to the handler and turn into a null return, so callers see null
            // for both no data and failure.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           // Only the statement and result set are closed; the connection belongs to the
           // Transaction and stays open.
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the sum amount and qty for a certain taxgroup and cost center
     * @param invoiceHeaderID
     * @param taxGroupCode
     * @param costCenterID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter (long invoiceHeaderID, String taxGroupCode, long costCenterID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        try {
            // Eenmalige producten, Stomme items
            sqlStatement = "" +
                "select count(CCIL.INVOICELINE_ID) "+
                " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "+
                "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "+
                "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "+
                "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            rs=stmt.executeQuery();
            if (rs.next()) {
                // The count query runs first so that an empty selection returns null instead of a
                // list holding two zero sums, since SUM over no rows is null and getDouble turns
                // that into 0.
                if (rs.getInt(1) != 0)
                    stmt.close();
                else
                    return null;
            }
            else
                return null;

            sqlStatement = "" +
                "select sum(CCIL.AMOUNT), SUM(CCIL.QUANTITY)"+
                " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "+
                "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "+
                "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "+
                "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            rs=stmt.executeQuery();
            if (rs.next()) {
                ArrayList amtAndQty = new ArrayList();
                amtAndQty.add(Double.valueOf(rs.getDouble(1)));
                amtAndQty.add(Double.valueOf(rs.getDouble(2)));
                return amtAndQty;
            }
            else
                return null;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the lines to record lost customers.
     * This is the product sales per product since the same week one year ago.
     *
     * @param customerID
     * @return ArrayList with sales
     */
    @Override
    public ArrayList getLinesToRecordLostCustomer(long customerID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        // The cut-off depends on the current clock, so results shift as weeks pass.
        Date today = new Date(System.currentTimeMillis());
        // Builds a year*100+week key for this week last year, e.g. week 12 of 2025 gives 202412;
        // it is compared against 100 * CRI.YEAR + CRI.WEEK in the query.
        int yearWeekOneYearInThePast = (ABSDateUtils.getYearNumberOfWeek(today) - 1) * 100 + ABSDateUtils.getWeekNumber(today);
        try {
            sqlStatement = "select ILP.PRODUCT_LINK_ID, P.CODE, SUM(CRI.QUANTITY * (IL.PRICE / ILP.PRICEFACTOR) "
                +"* (100 - IL.DISCOUNTPERCENTAGE)/100), MIN(100 * CRI.YEAR + CRI.WEEK), MAX(100 * CRI.YEAR + CRI.WEEK) "
                +"from INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI, "
                +" INVOICEHEADER IH, PRODUCT P "
                +"where IH.DOCUMENTTYPE = ? AND  IH.DELTOCUSTOMER_LINK_ID = ? AND "
                +"IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND  "
                +"IL.INVOICELINETYPE_ID = ? AND  IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND  "
                +"IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND  ILP.PRODUCT_LINK_ID = P.PRODUCT_ID AND IL.PRICE is not null "
                +"AND 100 * CRI.YEAR + CRI.WEEK >= ? GROUP BY ILP.PRODUCT_LINK_ID, P.CODE\t ORDER BY P.CODE ";
            stmt=con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameter order must match the placeholders: document type, customer, invoice line
            // type, then the year-week key.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, 2L);
            stmt.setInt(index++, yearWeekOneYearInThePast);
            rs=stmt.executeQuery();
            while (rs.next())    {
            	InvoiceLineProduct invoiceLineProduct = new InvoiceLineProduct();
            	invoiceLineProduct.setProduct(new Product(rs.getLong(1)));
            	invoiceLineProduct.getProduct().setCode(rs.getString(2));
            	// Amount is the summed net value: quantity times price divided by the price
            	// factor, reduced by the discount percentage, e.g. 10 * (50 / 1) * (100 - 20) /
            	// 100 = 400.
            	invoiceLineProduct.setAmount(rs.getDouble(3));
            	// The quantity field holds MIN(100*YEAR+WEEK), the first year-week with sales for
            	// this product, not a quantity.
            	invoiceLineProduct.setAbusedQuantity(rs.getInt(4));
            	// The billing method field holds MAX(100*YEAR+WEEK), the last year-week with sales
            	// for this product, not a billing method.
            	invoiceLineProduct.setBillingMethod(rs.getInt(5));
            	invLines.add(invoiceLineProduct);
            }
            return invLines;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     * @param invoiceHeaderID
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_NormalInvoice (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , ilp.pricefactor, "+                                                        // 13
                "       (select pli.suppressprinting \n"+                                             // 14
                "                      from plantinvoicelinetype pli, businessunit bu,invoiceheader h  \n"+
                "                      where h.invoicebusinessunit_id=bu.businessunit_id \n"+
                "                      and bu.plant_id=pli.plant_id \n"+
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n"+
                "                     and h.invoiceheader_id=il.invoiceheader_id)"+
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt "+
                "where il.invoiceheader_id = ? "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            int pf = 0;
            InvoiceLineProduct  line = null;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                // Columns are read in the select order through the running idx, so adding or
                // moving a select column means updating this sequence too.
                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage
                pf = rs.getInt(idx++);                              // pricefactor

                // A line without a matching INVOICELINEPRODUCT row gets a null price factor from
                // the outer join; -999 marks that case, since getInt returns 0 on null and 0 would
                // look like a real factor.
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);
                // Plant's suppressprinting flag for this invoice line type
                line.setService(rs.getInt(idx++));

                invLines.add(line);

            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     * @param invoiceHeaderID to be invoiced
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_ConsInvoice (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks "+  // 13, 14, 15, 16
                "       , h.startweek, h.endweek "+                                                  // 17, 18
                "       , ilp.pricefactor, "+                                                        // 19
                "       (select pli.suppressprinting \n"+                                             // 20
                "                      from plantinvoicelinetype pli, businessunit bu \n"+
                "                      where h.invoicebusinessunit_id=bu.businessunit_id \n"+
                "                      and bu.plant_id=pli.plant_id \n"+
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n"+
                "                     and h.invoiceheader_id=il.invoiceheader_id)"+
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt, invoiceheader h "+
                "where il.invoiceheader_id = h.invoiceheader_id "+
                "      and h.parentinvoiceheader_id = ? "+
                "      and h.parentinvoiceheader_id <> h.invoiceheader_id "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineProduct  line = null;
            Date dDate = null;
            int pf = 0;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage

                // The header object carries the requested parent id, not the child header id these
                // period values came from.
                line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                dDate = rs.getDate(idx++);                           // nextperiodstartdate
                // wasNull keeps a missing next-period start date as null on the header.
                if (rs.wasNull())
                    line.getInvoiceHeader().setNextPeriodStartDate(null);
                else
                    line.getInvoiceHeader().setNextPeriodStartDate(dDate);

                line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));

                line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));

                pf = rs.getInt(idx++);                              // pricefactor
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);

                // Plant's suppressprinting flag for this invoice line type
                line.setService(rs.getInt(idx++));

                invLines.add(line);
            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     *
     *         Unlike getLinesRotaformExport_ConsInvoice, this searches on the invoice
     *         header id itself, so no child invoices are found.
     *
     * @param invoiceHeaderID to be invoiced
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_ConsInvoiceLayout3 (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks "+  // 13, 14, 15, 16
                "       , h.startweek, h.endweek "+                                                  // 17, 18
                "       , ilp.pricefactor "+                                                        // 19
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt, invoiceheader h "+
                "where il.invoiceheader_id = h.invoiceheader_id "+    // searched on the invoice header id itself
                "      and h.invoiceheader_id = ? "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineProduct  line = null;
            Date dDate = null;
            int pf = 0;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage

                line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                dDate = rs.getDate(idx++);                           // nextperiodstartdate
                if (rs.wasNull())
                    line.getInvoiceHeader().setNextPeriodStartDate(null);
                else
                    line.getInvoiceHeader().setNextPeriodStartDate(dDate);

                line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));

                line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));

                pf = rs.getInt(idx++);                              // pricefactor
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);
                invLines.add(line);
            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelinesADDITIONS to make an export for Rotaform
     * @param invoiceHeaderID to be invoiced
     * @return array of all rotaform lines
     * @exception ServerArchipelException
     */
    @Override
    public ArrayList getLinesRotaformExport_Additions (long invoiceHeaderID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList additions = new ArrayList();
        try
        {
        	// The inner select groups additions, so NO_OF_WEEKS counts distinct year-weeks and
        	// QUANTITY is the smallest per group.
        	sqlStatement =
        		"select il.linenumber, ILADD.weareremployment_link_id, " +
        		"       (CASE WHEN (welk.wearername is null) THEN '' " +
        		"               ELSE welk.wearername END) wearername, "+ 							// 3
        		"        il.code, il.description, iladd.minyearweek, iladd.year, iladd.week, ILADD.NO_OF_WEEKS, "+   		// 4 - 9
        		"        iladd.quantity, il.price, ILADD.sequencenumber, "+
        		"\t\t\t\t(select pli.suppressprinting \n" +
                "                                         from plantinvoicelinetype pli, invoiceheader ih, businessunit bu \n" +
                "                      where ih.invoicebusinessunit_id=bu.businessunit_id \n" +
                "                      and bu.plant_id=pli.plant_id \n" +
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n" +
                "                      and ih.invoiceheader_id=il.invoiceheader_id), il.extend \n"  +// 13, 14
                "from invoiceline il, " +
                "     (select ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber, " +
                "\t      MIN(ia.year) YEAR, MIN(ia.week) WEEK, MIN(ia.year*100+ia.week) minyearweek, " +
                "       MIN(ia.quantity) QUANTITY, COUNT(distinct (IA.YEAR*100+IA.WEEK)) NO_OF_WEEKS " +
                "      from invoicelineaddition ia " +
                "       group by ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber) " +
                "      iladd " +
                "    left outer join weareremployment_link welk" +
                "           on iladd.weareremployment_link_id = welk.weareremployment_link_id " +
                "where il.invoiceheader_id = ? and il.invoiceline_id = iladd.invoiceline_id "+
                "order by 3, 2, 4, 6, 7, 10 ";

            int idx = 1;
            long id = -1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, invoiceHeaderID);

            int minyearweek = 0;
            InvoiceLineAddition line = null;
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                line = new InvoiceLineAddition();
                line.setInvoiceLine( new InvoiceLineProduct());
                line.getInvoiceLine().setLineNumber(rs.getInt(idx++));    // linenumber
                line.setWearerEmployment(new WearerEmployment());
                id = rs.getLong(idx++);
                // Additions without a wearer employment get id -1 instead of the 0 that getLong
                // returns for null.
                if (rs.wasNull())
                    id = -1;
                line.getWearerEmployment().setID(id);
                line.getWearerEmployment().setWearer(new Wearer());
                // The CASE in the query turns a missing wearer name into an empty string, so this
                // is never null for those rows.
                line.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                line.getInvoiceLine().setCode(rs.getString(idx++));       // code
                line.getInvoiceLine().setDescription(rs.getString(idx++));// desc
                minyearweek = rs.getInt(idx++);
                final int week = minyearweek % 100;
                // Splits the year*100+week key back into parts, e.g. 202417 gives week 17 and year
                // 2024; the week must stay in 1..99 for this to hold.
                final int year = (minyearweek - minyearweek % 100) / 100;
                line.setYear(year);
                // Skips the YEAR column; the year is taken from minyearweek above, because
                // MIN(year) and MIN(week) are computed separately and may come from different
                // rows.
                idx++;
                line.setWeek(week);
                // Skips the WEEK column for the same reason: MIN(week) over a group spanning a
                // year boundary can pair week 1 with the earlier year.
                idx++;
                line.setNumberOfDistinctWeeks(rs.getInt(idx++));
                line.setQuantity(rs.getDouble(idx++));
                line.getInvoiceLine().setPrice(rs.getDouble(idx++));                 // price
                line.setSequenceNumber(rs.getInt(idx++));
                line.setPlantSuppressPrinting(rs.getInt(idx++));
                // Extended is true only when the column is exactly "Y"; null or any other value
                // gives false.
                line.setExtended("Y".equals(rs.getString(idx++)));
                additions.add(line);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return additions;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return additions;
    }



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



    @Override
    public ArrayList getAllInvoiceLinesForStralforsExportCostReport(long invoiceheaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList lines = new ArrayList();

        try {

            // The first two placeholders are the language for the type description and the subtype
            // description. The third filters either by parent header or by the header itself. The
            // subtype description falls back to the factory description when no translation exists
            // for the language. The result has one row per cost report entry, so an invoice line
            // that has several weeks or cost centers appears once for each.
            String sqlStatement = "select \n"
                                + "        ilp.invoiceline_id, ilv.invoiceline_id,  \n"
                                + "        ih.invoiceheader_id, ih.billtocustomer_link_id, ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n"
                                + "        ih.totalamountexclvat, ih.paythisamount, \n"
                                + "        ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, \n"
                                + "        ih.invoicecomments, ih.splitupcode, ih.splitupdescription, \n"
                                + "        ih.invoicefrequency_id, ifq.invoicefrequencynumber, \n"
                                + "        cri.costcenter_link_id, ccl.code, ccl.description, \n"
                                + "        il.invoicelinetype_id, ilt.type, \n"
                                + "        (select iltd.description from invoicelinetype_desc iltd where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), \n"
                                + "        nvl((select ils_d.description \n"
                                + "             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils \n"
                                + "            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id \n"
                                + "              and ils.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "              and ils.subtype = il.invoicelinesubtype \n"
                                + "              and ils_d.language_id = ?), \n"
                                + "           (select ils.factorydescription \n"
                                + "              from invoicelinesubtype ils \n"
                                + "             where ils.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "               and ils.subtype = il.invoicelinesubtype)) InvoicelineSubtypeDescription, \n"
                                + "       il.code, il.description, il.invoicelinesubtype, \n"
                                + "        il.price, \n"
                                + "        ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod, \n"
                                + "        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription, \n"
                                + "        ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription, \n"
                                + "        ilp.deliveryschemecode, \n"
                                + "        cri.quantity, cri.week, cri.year, cri.amount \n"
                                + " from invoiceheader ih, businessunit bu, invoicefrequency ifq, \n"
                                + "      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n"
                                + "                     left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id, \n"
                                + "      invoicelinetype ilt, plantinvoicelinetype pilt, \n"
                                + "      costreportinfo cri, costcenter_link ccl \n"
                                + " where ih.invoiceheader_id = il.invoiceheader_id \n "
                                + ((parentInvoiceHeaderID > 0) ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                                + "      and ih.invoicebusinessunit_id = bu.businessunit_id \n"
                                + "       and ih.invoicefrequency_id = ifq.invoicefrequency_id \n"
                                + "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n"
                                + "       and pilt.plant_id = bu.plant_id \n"
                                + "       and pilt.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "       and il.invoiceline_id = cri.invoiceline_id \n"
                                + "       and cri.costcenter_link_id = ccl.costcenter_link_id \n";

            // Lines whose type number is 18 are left out of this export.
            sqlStatement += "       and ilt.type <> 18 \n ";

            // The order groups rows by business unit and delivery customer, then by the plant's
            // line type sequence, then by product attributes, and finally by year and week.
            // Callers receive the rows in exactly this order.
            sqlStatement += "order by   bu.code, ih.deltocustomernumber, pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode  , cri.year, cri.week ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());

            // A positive parent id selects all child headers of that parent, and invoiceheaderID
            // is then ignored. Zero or a negative value selects the single header instead. This
            // must match the placeholder chosen while building the SQL.
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceheaderID);
            }

            // A fresh report and header are built for every row. Rows that share a header do not
            // share the same InvoiceHeader instance.
            CostCenterReport ccr = null;

            InvoiceHeader ih = null;

            long id = -1;

            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;

                ccr = new CostCenterReport();

                // Column 1 is invoicelineproduct's id and column 2 is invoicelinevarious's id,
                // both from outer joins. A non-null product id makes this a product line, and
                // column 2 is then skipped. Otherwise column 2 is read as the various-line id.
                // Every later read depends on idx staying aligned with the select list, so any
                // column added to the SQL must be mirrored here in the same position.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ccr.setInvoiceLine(new InvoiceLineProduct(id));
                    idx++;
                } else {
                    ccr.setInvoiceLine(new InvoiceLineVarious(rs.getLong(idx++)));
                }

                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setLanguage(lang);
                ccr.getInvoiceLine().setInvoiceHeader(ih);

                // The delivery customer id may be null. In that case the customer is cleared, and
                // the number and name columns are still stepped over so that idx keeps pointing at
                // the header amounts.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setName(rs.getString(idx++));
                } else {
                    ih.setCustomer(null);
                    idx++;
                    idx++;
                }

                ih.setTotalAmountExclVAT(rs.getDouble(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));

                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                ih.getDeliveryAddress().setCounty(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));

                // A null zip code is stored as an empty string rather than null. The other address
                // parts keep whatever the driver returns.
                String zipCode = rs.getString(idx++);
                if (rs.wasNull()) {
                    ih.getDeliveryAddress().setZipCode("");
                } else {
                    ih.getDeliveryAddress().setZipCode(zipCode);
                }
                ih.setInvoiceComments(rs.getString(idx++));
                ih.setSplitUpCode(rs.getString(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));

                ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                ih.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(idx++));

                ccr.setCostCenter(new CostCenter(rs.getLong(idx++)));
                ccr.getCostCenter().setCode(rs.getString(idx++));
                ccr.getCostCenter().setDescription(rs.getString(idx++));

                ccr.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                ccr.getInvoiceLine().getInvoiceLineType().setType(rs.getInt(idx++));
                ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ccr.getInvoiceLine().setInvoicelineSubTypeDescription(rs.getString(idx++));

                ccr.getInvoiceLine().setCode(rs.getString(idx++));
                ccr.getInvoiceLine().setDescription(rs.getString(idx++));
                ccr.getInvoiceLine().setInvoiceLineSubType(rs.getLong(idx++));
                ccr.getInvoiceLine().setPrice(rs.getDouble(idx++));

                // Only product lines read the eleven product columns. Other line types step over
                // them, so the cost report columns always start at the same position for both
                // kinds of line.
                if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) {

                    // A null product id leaves the line without a product. The group, billing
                    // method and delivery scheme columns are still read unconditionally.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setProduct(new Product(id));
                    } else {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setProduct(null);
                    }
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setProductGroup(new ProductGroup());
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).getProductGroup().setCode(rs.getString(idx++));
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setBillingMethod(rs.getInt(idx++));

                    // For the size definition and the finishing method, the code and description
                    // are read only when the id is present. Otherwise both columns are skipped in
                    // pairs.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setSizeDefinition(new SizeDefinition(id));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    } else {
                        idx++;
                        idx++;
                    }

                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setFinishingMethod(new FinishingMethod(id));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    } else {
                        idx++;
                        idx++;
                    }

                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setDeliverySchemeCode(rs.getString(idx++));
                } else {
                    // skip the eleven product-only columns
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                ccr.setQuantity(rs.getDouble(idx++));
                ccr.setWeek(rs.getInt(idx++));
                ccr.setYear(rs.getInt(idx++));
                ccr.setAmount(rs.getDouble(idx++));

                lines.add(ccr);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public ArrayList getCummulatedInvoiceLineInfo(long customerID, Date date) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList lines = new ArrayList();

        // The date range and the year/week filter are both derived from the same input date. A
        // header dated inside the week only counts if its cost report rows carry that week's
        // number and year.
        Date firstDayOfDate = ABSDateUtils.getDateFirstDayOfWeek(date);
        Date lastDayOfDate = ABSDateUtils.getDateLastDayOfWeek(date);
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);

        try {

            // This sums quantities per cost center, product, size and finishing method for one
            // delivery customer and one week. Credited headers and crediting headers are excluded,
            // as are headers that are their own parent. The status bound below is excluded by
            // "!=".
            String sqlStatement = "  SELECT SUM(CRI.QUANTITY), CRI.COSTCENTER_LINK_ID, "
                    + "         ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID "
                    + "  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI "
                    + "  WHERE IL.INVOICELINETYPE_ID = ? and IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND "
                    + "        IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND "
                    + "        IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND "
                    + "        IH.INVOICEFREQUENCY_ID = ? AND IH.DELTOCUSTOMER_LINK_ID = ? AND "
                    + "        IH.INVOICETYPE = ? AND  "
                    + "        IH.INVOICEDATE >= ? AND IH.INVOICEDATE <= ? AND "
                    + "        IH.STATUS_ID != ? and IH.DOCUMENTTYPE = ? AND "
                    + "        (nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0 or "
                    + "        IH.PARENTINVOICEHEADER_ID <> IH.INVOICEHEADER_ID) AND "
                    + "        nvl(IH.CREDITEDINVOICEHEADER_ID, 0) = 0 AND "
                    + "        ih.credited = 0 AND "
                    + "        CRI.YEAR = ? AND CRI.WEEK = ? "
                    + "  GROUP BY CRI.COSTCENTER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, "
                    + "ILP.FINISHINGMETHOD_ID ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The order of the binds follows the placeholders: line type, frequency, customer,
            // invoice type, first day, last day, status, document type, year, week.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, 1L);
            stmt.setDate(idx++, firstDayOfDate);
            stmt.setDate(idx++, lastDayOfDate);
            // The status id is resolved through the cache using the session locale.
            stmt.setLong(idx++, appServerCache.getStatusID("IN", "3", getSession().getLocale()));
            stmt.setLong(idx++, 1L);
            stmt.setInt(idx++, year);
            stmt.setInt(idx++, week);

            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;

                double qty = rs.getDouble(idx++);
                // Groups whose summed quantity is zero are dropped. A group whose quantities
                // cancel out, for example 5 and -5, yields no line at all.
                if (qty == 0) {
                    continue;
                }
                CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
                ccil.setQuantity(qty);
                ccil.setCostCenter(new CostCenter(rs.getLong(idx++)));

                // Each result is a new product line that carries exactly one cost center line
                // holding the summed quantity. The ids are taken as they are, so a null id in the
                // group reads as 0.
                InvoiceLineProduct sumILP = new InvoiceLineProduct();
                sumILP.setProduct(new Product(rs.getLong(idx++)));
                sumILP.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sumILP.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

                ArrayList ccils = new ArrayList();
                ccils.add(ccil);
                sumILP.setAllCostCenterInvoiceLines(ccils);

                lines.add(sumILP);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public List<InvoiceLine> getCollectionSimple(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;

        try {

            // Columns 2 and 3 come from outer joins and reveal which subtype an invoice line
            // belongs to. "WHERE 0=0" lets the optional criteria be appended with " AND ".
            String sqlStatement = "select A.INVOICELINE_ID, "
                    + "B.INVOICELINE_ID, "
                    + "C.INVOICELINE_ID "
                    + "FROM INVOICELINE A "
                    + "      left outer join  INVOICELINEPRODUCT B on A.INVOICELINE_ID = B.INVOICELINE_ID "
                    + "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID  "
                    + "WHERE 0=0 ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria produced a where clause, so the placeholders
            // in that clause and the binds always go together.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is used only as the initial capacity. It does not limit how many
            // lines are read.
            al = new ArrayList(rs.getFetchSize());

            int i = 1;
            long id;
            InvoiceLine invoiceline = null;

            while (rs.next()) {
                // Column 1 is read but then overwritten. The subtype ids in columns 2 and 3 decide
                // which class is instantiated, and a various id takes precedence when both are
                // present.
                id = rs.getLong(1);
                id = rs.getLong(2);

                if (!rs.wasNull()) {
                    invoiceline = new InvoiceLineProduct(id);
                }
                id = rs.getLong(3);
                if (!rs.wasNull()) {
                    invoiceline = new InvoiceLineVarious(id);
                }

                al.add(invoiceline);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void createInvoiceLineDetail(InvoiceLine invoiceLine, ArrayList invoiceLineDetails) throws ServerArchipelException {
        try {
            // Every detail is linked to this line and to the line's header before it is created,
            // so the line must already carry its header.
            Iterator it = invoiceLineDetails.iterator();
            while (it.hasNext()) {

                InvoiceLineDetail ild = (InvoiceLineDetail) it.next();
                ild.setInvoiceLine(invoiceLine);
                ild.setInvoiceHeader(invoiceLine.getInvoiceHeader());
                genericCreate(ild);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public double getTotalInvoiceAmount(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            double tia = 0;
            // Only lines flagged EXTEND = 'Y' count toward the total. SUM over no rows gives SQL
            // null, which getDouble returns as 0.
            String sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE ";
            sqlStatement += " where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                tia = rs.getDouble(1);
            }
            return tia;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Date minDate, Date maxDate, long delToCustomerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The cancelled status id is placed into the SQL text, while the other values are
            // bound. The check matches line type 11 with a subtype from 19 to 25 inclusive, with
            // both date bounds also inclusive. Any single matching header is enough.
            String sqlStatement = "select 1\n"
                    + "from INVOICEHEADER IH \n"
                    + "where IH.STATUS_ID <> " + getCancelledInvoiceStatusID() + "\n"
                    + "and IH.DELTOCUSTOMER_LINK_ID = ?\n"
                    + "and IH.INVOICEDATE >= ? and IH.INVOICEDATE <= ?\n"
                    + "and exists (select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
                    + "\t\twhere IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                    + "\t\tand ILP.PRODUCT_LINK_ID = ?\n"
                    + "\t\tand ILP.SIZEDEFINITION_LINK_ID = ?\n"
                    + "\t\tand ILP.FINISHINGMETHOD_ID = ?\n"
                    + "\t\tand IL.INVOICELINETYPE_ID = 11\n"
                    + "\t\tand IL.INVOICELINESUBTYPE >= 19\n"
                    + "\t\tand IL.INVOICELINESUBTYPE <= 25)";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, delToCustomerID);
            stmt.setDate(idx++, minDate);
            stmt.setDate(idx++, maxDate);

            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            // This is the last placeholder, so idx is not incremented.
            stmt.setLong(idx, finishingMethodID);

            rs = stmt.executeQuery();
            return (rs.next()) ? true : false;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // An error is reported and treated as "not yet invoiced".
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        ArrayList costCenterAr = new ArrayList();
        CostCenter costCenter = null;
        InvoiceLine invoiceLine = null;
        try {

            // Lines are tried in list order, and the first line that has any cost center lines
            // supplies the answer. The result is null when the header has no lines or none of them
            // has a cost center.
            List<PersistentObject> invLine = (List) invoiceHeader.getInvoiceLines();
            if (invLine != null) {
                Iterator<PersistentObject> invLineIt = invLine.iterator();
                while (invLineIt.hasNext()) {
                    invoiceLine = (InvoiceLine) invLineIt.next();
                    costCenterAr = getCostCenterInvoiceLines(invoiceLine.getID());
                    if (costCenterAr != null && !costCenterAr.isEmpty()) {

                        CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) costCenterAr.get(0);
                        costCenter = ccil.getCostCenter();
                        break;
                    }
                }

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return costCenter;
    }

    @Override
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Every cost center line of every invoice line under the header is moved to the given
            // cost center. The statement does not restrict by the current cost center.
            String sqlStatement = " UPDATE Costcenterinvoiceline ccil \n"
                    + " SET ccil.costcenter_link_id = ? \n"
                    + " WHERE ccil.invoiceline_id IN (SELECT il.invoiceline_id \n"
                    + " FROM invoiceline il,invoiceheader ih \n"
                    + " WHERE il.invoiceheader_id=ih.invoiceheader_id \n"
                    + " AND ih.invoiceheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, costCenterID);
            stmt.setLong(idx++, invoiceHeaderID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Close failures are passed to the handler separately, so they cannot hide an error
            // from the update itself.
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    
    @Override
    public String getInvoiceLineSubTypeDescription(long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = -1;
        String invoiceLineSubTypeDescription = null;
        try {
            String sqlStatement =
                    " SELECT ils_d.description\n" +
                            " FROM invoicelinesubtype_desc ils_d, invoicelinesubtype ils,invoiceline il\n" +
                            " WHERE ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n" +
                            "   AND ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                            "   AND ils.subtype = il.invoicelinesubtype\n" +
                            "   AND ils_d.language_id = ? \n" +
                            "   AND il.invoiceline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, invoiceLineID);
            rs = stmt.executeQuery();
            // Prefers the subtype description in the session language. If there is none, a second
            // query falls back to the factory description.
            if (rs.next()) {
                invoiceLineSubTypeDescription = rs.getString(1);
            } else {
                // The first result set and statement are closed before the variables are reused.
                // The finally block only closes the last pair.
                rs.close();
                stmt.close();
                sqlStatement =
                        " SELECT ils.factorydescription\n" +
                                " FROM invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND il.invoiceline_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, invoiceLineID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    invoiceLineSubTypeDescription = rs.getString(1);
                }
            }
            // Returns null when neither the localized nor the factory description exists.
            return invoiceLineSubTypeDescription;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(long invoiceLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineProduct ilp = null;
        try {
            String sqlStatement = " SELECT IH.DELTOCUSTOMER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, "
                    +
                    "ILP.FINISHINGMETHOD_ID, \n" +
                    "                        RC.DRIVINGDATE \n" +
                    "                        FROM INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICEHEADER IH, ROUTECONTROL RC\n"
                    +
                    "                       WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID  \n" +
                    "                       AND IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                    "                       AND IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                    "                       AND ILP.INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            // A null result means the line has no product row, or its header has no route control,
            // because all four tables are inner joined.
            if (!rs.next()) {
                return null;
            }
            // Only IDs and the driving date are filled in. The header, customer, product and route
            // control objects are otherwise empty.
            ilp = new InvoiceLineProduct(invoiceLineID);
            ilp.setInvoiceHeader(new InvoiceHeader());
            ilp.getInvoiceHeader().setCustomer(new Customer(rs.getLong(1)));
            ilp.setProduct(new Product(rs.getLong(2)));
            ilp.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            ilp.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            ilp.getInvoiceHeader().setRouteControl(new RouteControl());
            ilp.getInvoiceHeader().getRouteControl().setDrivingDate(rs.getDate(5));
            return ilp;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateCreditInvoiceLine(long origInvLineID, long creditInvLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " update invoiceline set creditinvoiceline_id = ? where invoiceline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, creditInvLineID);
            stmt.setLong(idx++, origInvLineID);
            
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * A line counts as credited when some line points to it through creditinvoiceline_id. A failed
     * query is handled and reported as not credited.
     */
    @Override
    public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " select 1\n" +
                            " from invoiceline il\n" +
                            " where il.creditinvoiceline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invLineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    /**
     * Inserts one row per element in list order, reusing a single prepared statement. Every row
     * gets the same timestamp, taken once before the loop. An empty list inserts nothing.
     */
    @Override
    public void createCostReportExtraInfo(long invoiceLineID, ArrayList costReportExtraInfoLines)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp for the whole batch, so rows written together can be recognized.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        try {
            String sqlStatement = "insert into COSTREPORTEXTRAINFO(" +
                    "INVOICELINE_ID, " +
                    "COSTCENTER_LINK_ID, " +
                    "WEEK, " +
                    "YEAR, " +
                    "STANDARDQUANTITY, " +
                    "SYSTEMUSER_ID, " +
                    "TIMESTAMP" +
                    ") values (?, ?, ?, ?, ?, ?, ?) ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            Iterator it = costReportExtraInfoLines.iterator();
            while (it.hasNext()) {
                CostReportExtraInfo cri = (CostReportExtraInfo) it.next();
                // Clears the previous row's parameters so a missed bind cannot carry over.
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                // The element's ID is stored as the cost center link.
                stmt.setLong(2, cri.getID());
                stmt.setLong(3, cri.getWeek());
                stmt.setLong(4, cri.getYear());
                stmt.setDouble(5, cri.getStandardQuantity());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Binds one excess-amount record to a prepared insert or update and runs it. The statement's
     * placeholders must be in this order: ID (create only), invoice-to, customer, policy number,
     * customer invoice line, invoiced flag, capped amount, user, timestamp, then the record ID as
     * the last parameter (update only). The timestamp is the moment of the call.
     */
    public long createOrStoreExcessAmountInfo(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        InvoiceLineExcessAmount ilea;
        ilea = (InvoiceLineExcessAmount) po;
        // Only an insert binds the record ID first; an update binds it last, for its WHERE clause.
        if (createOperation) {
            stmt.setLong(index++, ilea.getID());
        }
        stmt.setByte(index++, ilea.getInvoiceTo());
        stmt.setLong(index++, ilea.getInvoiceCustomer().getID());
        stmt.setString(index++, ilea.getInsurancePolicyNumber());
        // A customer invoice line ID of -999 is written as SQL NULL; any other value, including
        // -1, is stored as a number.
        if (ilea.getCustomerInvoiceLineID() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ilea.getCustomerInvoiceLineID());
        }
        stmt.setString(index++, ilea.isInvoicedToCustomer() ? "Y" : "N");
        stmt.setDouble(index++, ilea.getCappedAmount());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        if (!createOperation) {
            if (rows == 0) {
                // An update that matches no row is turned into a NO_DATA_FOUND SQLException, so
                // the caller can tell a missing record from a successful store. A create makes no
                // such check.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }
    
    /**
     * Fills an existing excess-amount object from a one-row query keyed by its ID. No matching row
     * raises NO_DATA_FOUND. The caller owns the statement; only the result set is closed here.
     */
    private void loadExcesssAmountInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            InvoiceLineExcessAmount ilea;
            ilea = (InvoiceLineExcessAmount) po;
            stmt.setLong(index++, ilea.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2, so column 1 of the select used with this statement is
            // skipped and never read into the object.
            index = 2;
            ilea.setInvoiceTo(rs.getByte(index++));
            ilea.setInvoiceCustomer(new Customer(rs.getLong(index++)));
            // Replaces the ID-only customer with one built from the open excess totals. If that
            // customer has no matching rows, this sets null.
            ilea.setInvoiceCustomer(getCustomerForInvoiceLineExcessAmount(ilea.getInvoiceCustomer().getID()));
            ilea.setInsurancePolicyNumber(rs.getString(index++));
            long id = rs.getLong(index++);
            // A NULL customer invoice line ID is loaded as -1, not as the -999 that the store
            // method maps to NULL.
            if (rs.wasNull())
                ilea.setCustomerInvoiceLineID(-1);
            else
                ilea.setCustomerInvoiceLineID(id);
            // Only the exact value "Y" counts as invoiced; NULL or any other value reads as false.
            ilea.setInvoicedToCustomer("Y".equals(rs.getString(index++)));
            ilea.setCappedAmount(rs.getDouble(index++));
            ilea.setSystemUserID(rs.getLong(index++));
            ilea.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineExcessAmount ilea = null;
        try {
            String sqlStatement =
                    " select  min(ilea.invoiceline_id), " +
                            "min(ilea.insurancepolicynumber) ,  " +
                            "min(ilea.systemuser_id), " +
                            "min(ilea.timestamp) , " +
                            "(-1) * sum (il.amount) " +
                            "from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"
                            +
                            "where ilea.invoiceline_id = il.invoiceline_id\n" +
                            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                            "and ilea.customerinvoiceline_id is null \n" +
                            "and ih.invoiceheader_id =  ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ihID);
            rs = stmt.executeQuery();
            // An aggregate with no GROUP BY always returns one row, even when nothing matches. In
            // that case every column is NULL, and the getters give 0 and null.
            if (rs.next()) {
                idx = 1;
                ilea = new InvoiceLineExcessAmount(rs.getLong(idx++));
                ilea.setInsurancePolicyNumber(rs.getString(idx++));
                ilea.setSystemUserID(rs.getLong(idx++));
                ilea.setTimestamp(rs.getTimestamp(idx++));
                ilea.setAdjustmentPrice(rs.getDouble(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ilea;
    }
    
    @Override
    public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
                    " select min(ih.invoiceheader_id), ih.invoicenumber, min(ih.invoicedate), min(ih.deltocustomer_link_id) , "
                            +
                            "min(ih.deltocustomername), min(ih.deltocustomernumber),(-1) * sum (il.amount), min(ihc.client_link_id), "
                            +
                            "min(ihc.clientnumber), min(ihc.name), min(ihc.roomnumber), \n" +
                            "min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) ,  min(ilea.systemuser_id), "
                            +
                            "min(ilea.timestamp)\n" +
                            "from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"
                            +
                            "where ilea.invoiceline_id = il.invoiceline_id\n" +
                            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                            "and ilea.customerinvoiceline_id is null and ih.status_id = ? \n";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += " and " + sqlWhere;
            // The group by is added after the optional criteria, so the criteria stay inside the
            // WHERE clause. Each row stands for one invoice number.
            sqlStatement = sqlStatement.concat(" group by ih.invoicenumber ");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Only headers with this status from the application server cache are listed, for the
            // current session's locale.
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            // The criteria placeholders come after the status parameter, so binding starts at
            // index 2.
            if (sqlWhere != null)
                doBindVariables(index, stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the list still grows to hold
            // every row.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                ih.setInvoiceNumber(rs.getLong(index++));
                ih.setInvoiceDate(rs.getDate(index++));
                ih.setCustomer(new Customer(rs.getLong(index++)));
                ih.getCustomer().setName(rs.getString(index++));
                ih.getCustomer().setNumber(rs.getLong(index++));
                // Runs one extra lookup for each row to get the customer's default business unit.
                ih.getCustomer().setDefaultBU(pdCustomer.getCustomerDefaultBU(ih.getCustomer().getID()));
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                InvoiceHeaderClient ihc = new InvoiceHeaderClient();
                Client client = new Client(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setName(rs.getString(index++));
                ihc.setClient(client);
                ihc.setRoomNumber(rs.getString(index++));
                ih.setInvoiceHeaderClient(ihc);
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                ilea.setInsurancePolicyNumber(rs.getString(index++));
                ilea.setSystemUserID(rs.getLong(index++));
                ilea.setTimestamp(rs.getTimestamp(index++));
                ih.setInvoicelineExcess(ilea);
                al.add(ih);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    @Override
    public void updateInvoiceLineExcessAmount(List invoiceLines, long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Links each listed excess line to the given customer invoice line and marks it
            // invoiced to the customer.
            String sqlStatement =
                    " update invoicelineexcessamount ilea set ilea.customerinvoiceline_id = ? , ilea.invoicedtocustomer_yn = ? where ilea.invoiceline_id  in ("
                            +
                            getParams(invoiceLines.size()) + ") ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceLineID);
            stmt.setString(idx++, "Y");
            for (int i = 0; i < invoiceLines.size(); i++) {
                // Every element must be a Long; anything else throws ClassCastException before the
                // update runs.
                stmt.setLong(idx++, (Long) invoiceLines.get(i));
            }
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The business unit is read before the try block, so a failure here is not passed to the
        // exception handler.
        long buID = getSession().getCurrentBusinessUnit().getID();
        try {
            String sqlStatement =
                    " select /*+index(i XIE1INVOICEEXCESSAMOUNT)*/ min(i.invoiceline_id), min(c.customer_id), c.customernumber, min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id))  \n"
                            +
                            "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"
                            +
                            "                    where c.customer_id = i.invoicecustomer_link_id\n" +
                            "                    and il.invoiceline_id = i.invoiceline_id\n" +
                            "                    and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "                    and i.customerinvoiceline_id is null\n" +
                            "                    and i.invoicedtocustomer_yn = ? \n" +
                            "                    and ih.invoicebusinessunit_id = ? \n" +
                            "                    and ih.status_id = ? \n" +
                            "                    group by c.customernumber \n" +
                            "                    order by c.customernumber\n" +
                            "                    ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                Customer cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                // Column 5 is the negated sum of open excess amounts and column 6 is the number of
                // distinct invoice headers. They are stored as the minimum invoice amount and the
                // allocation method.
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
                ilea.setInvoiceCustomer(cust);
                al.add(ilea);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    public Customer getCustomerForInvoiceLineExcessAmount(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        long buID = getSession().getCurrentBusinessUnit().getID();
        try {
            // Uses the same filters as the collection query, narrowed to one customer. With no
            // GROUP BY, this returns one row even when nothing matches. For an ID that has no
            // rows, the aggregate row is all NULL and the customer is built with ID 0.
            String sqlStatement = "select  min(c.customer_id), min(c.customernumber), min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id)) \n"
                    +
                    "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"
                    +
                    "                    where c.customer_id = i.invoicecustomer_link_id\n" +
                    "                    and il.invoiceline_id = i.invoiceline_id\n" +
                    "                    and ih.invoiceheader_id = il.invoiceheader_id\n" +
                    "                    and i.customerinvoiceline_id is null\n" +
                    "                    and i.invoicedtocustomer_yn = ?  \n" +
                    "                    and ih.invoicebusinessunit_id = ? \n" +
                    "                    and ih.status_id = ?\n" +
                    "                    and i.invoicecustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            stmt.setLong(index++, custID);
            rs = stmt.executeQuery();
            // At most one row arrives, so the loop body runs at most once.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }
    
    @Override
    public ArrayList getCostReportExtraInfoLines(long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select INVOICELINE_ID, " +
                            "COSTCENTER_LINK_ID, " +
                            "WEEK, " +
                            "YEAR, " +
                            "STANDARDQUANTITY, " +
                            "SYSTEMUSER_ID, " +
                            "TIMESTAMP " +
                            "from COSTREPORTEXTRAINFO CREI " +
                            "where INVOICELINE_ID = ? order by YEAR, WEEK ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {
                CostReportExtraInfo cri = new CostReportExtraInfo();
                // Column 1, the invoice line ID, is not copied; column 2, the cost center, becomes
                // the element ID, matching how createCostReportExtraInfo writes it.
                cri.setID(rs.getLong(2));
                cri.setWeek(rs.getInt(3));
                cri.setYear(rs.getInt(4));
                cri.setStandardQuantity(rs.getDouble(5));
                cri.setSystemUserID(rs.getLong(6));
                cri.setTimestamp(rs.getTimestamp(7));
                result.add(cri);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception. An invoice line with no rows returns an empty
        // list instead.
        return null;
    }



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


	/**
	 * Merges activities with the same processing business unit, week, year and invoice line
	 * by adding up their billed quantity and amount.
	 */
	private ArrayList<InvoiceLineActivity> collapsLinesForUniqueConstraint(List<InvoiceLineActivity> invoiceLineActivities)
	{
		// Returns null, not an empty list, for null or empty input; callers must check for null.
		if(invoiceLineActivities == null || invoiceLineActivities.isEmpty()) return null;
		boolean removed = false;
		ArrayList<InvoiceLineActivity> lineCollapsed = new ArrayList<>();
		for (Iterator iterator = invoiceLineActivities.iterator(); iterator.hasNext();)
		{
			InvoiceLineActivity ila = (InvoiceLineActivity) iterator.next();
			boolean found = false;
			for(InvoiceLineActivity il:lineCollapsed)
			{
				// IDs, week and year are compared with ==, which only matches by value if these
				// getters return primitives. Every inner match adds to the collapsed entry, and an
				// entry merges all later activities with the same key, e.g. two activities of 3
				// and 2 units for the same unit, week, year and line end up as one entry of 5
				// units.
				if(ila.getProcessingBusinessUnit().getID() == il.getProcessingBusinessUnit().getID() && ila.getWeek() == il.getWeek() && ila.getYear() == il.getYear() 
						&& ila.getInvoiceLine().getID() == il.getInvoiceLine().getID() )
				{
					// The first activity of each key is itself kept in the result and mutated
					// here, so the caller's objects change as well.
					il.setBilledQty(il.getBilledQty() + ila.getBilledQty());
					il.setAmount(il.getAmount() + ila.getAmount());
					found = true;
				}
			}
			if(!found)
				lineCollapsed.add(ila);
		}
		
		return lineCollapsed;
	}
	
	private boolean hasInvoiceCurrency()
	{
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
	}
	
	/**
	 * Inserts one INVOICELINECURRENCY row per element of invoiceLineCurrencies, all tied to
	 * invoiceLineID. The list is raw, so every element must be an InvoiceLineCurrency or the cast
	 * throws. An empty list inserts nothing. The connection belongs to the current Transaction, so
	 * only the statement is closed here and commit or rollback is left to the caller.
	 */
	@Override
	public void createInvoiceLineCurrency(long invoiceLineID, ArrayList invoiceLineCurrencies) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "insert into INVOICELINECURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP ) values (?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = invoiceLineCurrencies.iterator();
			while (it.hasNext())
			{
				InvoiceLineCurrency ilc = (InvoiceLineCurrency) it.next();

			    // Parameters are cleared for each row so no value from the previous element can
			    // leak into this insert.
			    stmt.clearParameters();
			    int index = 1;
			    stmt.setLong(index++, invoiceLineID);
			    stmt.setLong(index++, ilc.getCurrency().getID());
			    stmt.setInt(index++, ilc.getInvoiceCurrencyType());
			    stmt.setDouble(index++, ilc.getPrice());
			    stmt.setDouble(index++, ilc.getAmount());
			    stmt.setDouble(index++, ilc.getRepairPricePerMinute());
			    stmt.setLong(index++, getSysUserID());
			    // Each row gets its own timestamp taken at insert time, so rows of one call can
			    // differ by a few milliseconds.
			    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			    stmt.execute();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Inserts one INVOICELINEVARIOUSCURRENCY row per element, all under invoiceLineID, with the
	 * same single prepared statement reused. Every element must be an InvoiceLineVariousCurrency
	 * or the cast throws and the handler gets the exception; rows already executed in this call
	 * stay in the shared transaction connection.
	 */
	@Override
	public void createInvoiceLineVariousCurrency(long invoiceLineID, List invoiceLineCurrencies) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "insert into INVOICELINEVARIOUSCURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, OVERAMOUNT, VATAMOUNT, MINIMUMAMOUNT, MAXIMUMAMOUNT, PRICE, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = invoiceLineCurrencies.iterator();
			while (it.hasNext())
			{
				InvoiceLineVariousCurrency ilc = (InvoiceLineVariousCurrency) it.next();
				
			    stmt.clearParameters();
			    int index = 1;
			    stmt.setLong(index++, invoiceLineID);
			    stmt.setLong(index++, ilc.getCurrency().getID());
			    stmt.setInt(index++, ilc.getInvoiceCurrencyType());
			    stmt.setDouble(index++, ilc.getOverAmount());
			    stmt.setDouble(index++, ilc.getVatAmount());
			    stmt.setDouble(index++, ilc.getMinimumAmount());
			    stmt.setDouble(index++, ilc.getMaximumAmount());
			    stmt.setDouble(index++, ilc.getPrice());
			    stmt.setLong(index++, getSysUserID());
			    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			    stmt.execute();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Builds tax export lines for every invoice whose parent header is parentInvoiceHeaderID,
	 * ordered by invoice and then line number. The first parameter ties the tax group lookup to
	 * the parent header itself, so the tax group line is looked up on the parent invoice, not on
	 * each child invoice.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForConsolidatedHUTaxExport(long parentInvoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			// The registration unit is taken from the product first and, only when that gives no
			// row, from the weighing category; both descriptions are in languageID. The tax rate
			// subquery must return at most one row per tax group code, or the database raises an
			// error.
			String sqlStatement = "select  IL.INVOICELINE_ID, \n" + 
					"       IL.DESCRIPTION, \n" + 
					"       IL.PRICE, \n" + 
					"       IL.BILLEDQTY,\n" + 
					"       IL.AMOUNT,\n" + 
					"\t\t(select ILV.PERCENTAGE\n" + 
					"          from INVOICELINEVARIOUS ILV\n" + 
					"         where ILV.INVOICELINE_ID =\n" + 
					"               (select IL2.INVOICELINE_ID\n" + 
					"                  from INVOICELINE IL2\n" + 
					"                 where IL2.INVOICEHEADER_ID = ?\n" + 
					"                   and IL2.CODE = IL.TAXGROUPCODE)),\n" + 
					"\t\tCOALESCE((select RUDESC.DESCRIPTION\n" + 
					"          from REGISTRATIONUNIT      RU,\n" + 
					"               REGISTRATIONUNIT_DESC RUDESC,\n" + 
					"               PRODUCT               P,\n" + 
					"               INVOICELINEPRODUCT    ILP\n" + 
					"         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
					"           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + 
					"           and RUDESC.LANGUAGE_ID = ?),\n" + 
					"\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n" + 
					"                   from REGISTRATIONUNIT      RU,\n" + 
					"                        REGISTRATIONUNIT_DESC RUDESC,\n" + 
					"                        WEIGHINGCATEGORY      WC,\n" + 
					"                        INVOICELINEPRODUCT    ILP\n" + 
					"                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n" + 
					"                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + 
					"                    and RUDESC.LANGUAGE_ID = ?))\n" + 
					"  from INVOICEHEADER IH, INVOICELINE IL, INVOICELINETYPE ILT \n" + 
					" where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID \n" + 
					"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
					"   and ILT.TYPE <> ?\n" + 
					"   and IL.EXTEND = ?\n" + 
					"   and IH.PARENTINVOICEHEADER_ID = ? order by IL.INVOICEHEADER_ID, IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, parentInvoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Lines of type 18 are left out and only lines with EXTEND = 'Y' are taken; the same
			// type value is used by the other exports and by updateInvoiceLinesWithNewContractPO.
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, parentInvoiceHeaderID);

			// Line numbers in the export are renumbered from 1 in result order, so they need not
			// match IL.LINENUMBER.
			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				// A missing tax group gives SQL NULL, which getDouble returns as 0.
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			// On failure the handler decides whether to throw; if it returns, the lines read so
			// far are returned.
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}
	
	/**
	 * Same export as the consolidated variant, but for the lines of the single invoice
	 * invoiceHeaderID, which also serves as the header for the tax group lookup.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForRegularInvoicesHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			String sqlStatement = "select IL.INVOICELINE_ID,\n" 
						+ "       IL.DESCRIPTION,\n"
						+ "       IL.PRICE,\n"
						+ "       IL.BILLEDQTY,\n"
						+ "       IL.AMOUNT,\n"
						+ "\t\t(select ILV.PERCENTAGE\n"
						+ "          from INVOICELINEVARIOUS ILV\n"
						+ "         where ILV.INVOICELINE_ID =\n"
						+ "               (select IL2.INVOICELINE_ID\n"
						+ "                  from INVOICELINE IL2\n"
						+ "                 where IL2.INVOICEHEADER_ID = ?\n"
						+ "                   and IL2.CODE = IL.TAXGROUPCODE)),\n"
						+ "\t\tCOALESCE((select RUDESC.DESCRIPTION\n"
						+ "          from REGISTRATIONUNIT      RU,\n"
						+ "               REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "               PRODUCT               P,\n"
						+ "               INVOICELINEPRODUCT    ILP\n"
						+ "         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
						+ "           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "           and RUDESC.LANGUAGE_ID = ?),\n"
						+ "\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n"
						+ "                   from REGISTRATIONUNIT      RU,\n"
						+ "                        REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "                        WEIGHINGCATEGORY      WC,\n"
						+ "                        INVOICELINEPRODUCT    ILP\n"
						+ "                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n"
						+ "                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "                    and RUDESC.LANGUAGE_ID = ?))\n"
						+ "  from INVOICELINE IL, INVOICELINETYPE ILT\n" 
						+ " where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\n"
						+ "   and ILT.TYPE <> ?\n" 
						+ "   and IL.EXTEND = ?\n"
						+ "   and IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, invoiceHeaderID);

			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}
	
	/**
	 * Export lines of a credit invoice, each joined to the original line it credits through
	 * CREDITINVOICELINE_ID and to that line's earlier tax export row. Lines without an original
	 * line or without an export row are dropped by the inner join, and an original line with
	 * several export rows yields duplicates.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForCreditedInvoicesHUTaxExport(long invoiceHeaderID, long creditedInvoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			String sqlStatement = "select IL.INVOICELINE_ID,\n" 
						+ "       IL.DESCRIPTION,\n"
						+ "       IL.PRICE,\n"
						+ "       IL.BILLEDQTY,\n"
						+ "       IL.AMOUNT,\n"
						+ "\t\t(select ILV.PERCENTAGE\n"
						+ "          from INVOICELINEVARIOUS ILV\n"
						+ "         where ILV.INVOICELINE_ID =\n"
						+ "               (select IL2.INVOICELINE_ID\n"
						+ "                  from INVOICELINE IL2\n"
						+ "                 where IL2.INVOICEHEADER_ID = ?\n"
						+ "                   and IL2.CODE = IL.TAXGROUPCODE)),\n"
						+ "\t\tCOALESCE((select RUDESC.DESCRIPTION\n"
						+ "          from REGISTRATIONUNIT      RU,\n"
						+ "               REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "               PRODUCT               P,\n"
						+ "               INVOICELINEPRODUCT    ILP\n"
						+ "         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
						+ "           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "           and RUDESC.LANGUAGE_ID = ?),\n"
						+ "\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n"
						+ "                   from REGISTRATIONUNIT      RU,\n"
						+ "                        REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "                        WEIGHINGCATEGORY      WC,\n"
						+ "                        INVOICELINEPRODUCT    ILP\n"
						+ "                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n"
						+ "                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "                    and RUDESC.LANGUAGE_ID = ?)),\n"
						+ "\t\t  ORIGINALLINES.INVOICELINE_ID,\n"
						+ "       ILTAX.LINENUMBER,\n"
						+ "       (select max(LEXP.LINENUMBER)\n"
						+ "          from INVOICELINETAXEXPORT LEXP\n"
						+ "         where LEXP.INVOICEHEADER_ID = ?)\n"
						+ "  from INVOICEHEADER        IH,\n"
						+ "       INVOICELINE          IL,\n"
						+ "       INVOICELINETYPE      ILT,\n"
						+ "       INVOICELINE          ORIGINALLINES,\n"
						+ "       INVOICELINETAXEXPORT ILTAX\n"
						+ " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
						+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\n"
						+ "   and ILTAX.INVOICELINE_ID = ORIGINALLINES.INVOICELINE_ID\n"
						+ "   and ORIGINALLINES.CREDITINVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "   and ILT.TYPE <> ?\n"
						+ "   and IL.EXTEND = ?\n" 
						+ "   and IH.INVOICEHEADER_ID = ?\n"
						+ " order by IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// creditedInvoiceHeaderID only feeds the max line number subquery; that column is
			// selected but not read into the DTO.
			stmt.setLong(index++, creditedInvoiceHeaderID);
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, invoiceHeaderID);

			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setOriginalInvoiceLineID(rs.getLong(index++));
				// The original line number comes from the earlier tax export, not from the
				// original invoice line.
				line.setOriginalLineNumber(rs.getInt(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Moves only the lines of invoiceHeaderID that point at contractPurchaseOrderID to
	 * newContractPurchaseOrderID; other orders on the same invoice are untouched.
	 */
	@Override
	public void changeContractPO(long contractPurchaseOrderID, long newContractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try
			{
				String sqlStatement = "update INVOICELINE "
									+ "\t\tset CONTRACTPURCHASEORDER_ID = ?, "
									+ "\t\t \t\tSYSTEMUSER_ID = ?, "
									+ "\t\t \t\tTIMESTAMP = ? "
									+ " where CONTRACTPURCHASEORDER_ID = ? "
									+ "\t\tand INVOICEHEADER_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, newContractPurchaseOrderID);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, contractPurchaseOrderID);
				stmt.setLong(index++, invoiceHeaderID);

				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
	}
	
	
	/**
	 * Assigns newContractPurchaseOrderID only to lines of the invoice that have no order yet,
	 * leaving lines already tied to an order and lines of type 18 alone. Running it twice changes
	 * nothing the second time, apart from user and timestamp when new unassigned lines appeared.
	 */
	@Override
	public void updateInvoiceLinesWithNewContractPO(long newContractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try
			{
				String sqlStatement = "update INVOICELINE "
									+ "\t\tset CONTRACTPURCHASEORDER_ID = ?, "
									+ "\t\t \t\tSYSTEMUSER_ID = ?, "
									+ "\t\t \t\tTIMESTAMP = ? "
									+ " where INVOICEHEADER_ID = ? "
									+ "and INVOICELINETYPE_ID <> ? "
									+ "and CONTRACTPURCHASEORDER_ID is null ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, newContractPurchaseOrderID);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, invoiceHeaderID);
				stmt.setInt(index++, 18);

				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
	}
	
	
	/**
	 * sum over no rows gives SQL NULL, which getDouble returns as 0, the same as the fallback
	 * below.
	 */
	@Override
	public double getInvoiceAmountForPO(long contractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select sum(IL.AMOUNT) from INVOICELINE IL where IL.CONTRACTPURCHASEORDER_ID = ? and IL.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPurchaseOrderID);
			stmt.setLong(2, invoiceHeaderID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getDouble(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0d;
	}
	
	/**
	 * Lists the lines of the invoice tied to the order as "number description amount", separated
	 * by "; ", in line number order. Oracle LISTAGG truncates with "..." instead of failing when
	 * the result is too long. The description uses the session language, not a parameter. With no
	 * matching lines the aggregate is NULL, so null may be returned; "" only comes back when the
	 * handler returns after an error.
	 */
	@Override
	public String getInvoiceLinesAndDescriptionConnectedToCPO(long contractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = " select LISTAGG(IL.LINENUMBER || ' ' || ILTD.DESCRIPTION || ' ' || IL.AMOUNT, '; ' " 
								+ " ON OVERFLOW TRUNCATE '...') within group (order by IL.LINENUMBER) "
								+ " from INVOICELINE IL, INVOICELINETYPE_DESC ILTD "
								+ " where IL.CONTRACTPURCHASEORDER_ID = ?  " 
								+ " and IL.INVOICEHEADER_ID = ?  "
								+ " and ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID  "
								+ " and ILTD.LANGUAGE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPurchaseOrderID);
			stmt.setLong(2, invoiceHeaderID);
			stmt.setLong(3, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return "";
	}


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


    @Override
    public InvoiceLineVarious getInvoiceLineVariousForTeapps(
            long invoiceHeaderID, String taxCode) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        InvoiceLineVarious invoiceLineVarious = null;
        try {
            String sqlStatement = "select ILV.PERCENTAGE, ILV.OVERAMOUNT\n" +
                    "  from INVOICELINE IL, INVOICELINEVARIOUS ILV\n" +
                    " where IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                    "   and IL.INVOICEHEADER_ID = ?\n" +
                    "   and IL.INVOICELINETYPE_ID = ?\n" +
                    (taxCode != null ? "   and IL.CODE = ?" : "");
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            stmt.setInt(index++, 18);

            // The code is the third parameter, bound only when the clause above was appended.
            if (taxCode != null) {
                stmt.setString(index, taxCode);
            }
            rs = stmt.executeQuery();
            // Returns null when no row matches. The line is keyed by the header ID passed in, not
            // by a line ID.
            if (rs.next()) {
                index = 1;
                invoiceLineVarious = new InvoiceLineVarious(invoiceHeaderID);
                invoiceLineVarious.setPercentage(rs.getDouble(index++));
                invoiceLineVarious.setOverAmount(rs.getDouble(index));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineVarious;
    }

    @Override
    public List<InvoiceLine> getInvoiceLinesForTeapps(long invoiceHeaderID) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<InvoiceLine> invoiceLineList = new ArrayList<>();
        try {

            String sqlStatement = getSqlStatementForInvoiceLineForTeapps();

            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            // Only lines with EXTEND = 'Y' are returned, in ascending line number order.
            stmt.setString(index++, "Y");

            InvoiceLine invoiceLine;
            rs = stmt.executeQuery();
            while (rs.next()) {

                index = 1;
                // The first three columns are the subtype keys from the left joins. The first
                // non-null one decides the line's subtype, and the skipped columns are stepped
                // over so that index always lands on LINENUMBER, column 4.
                long invoiceLineProductID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    invoiceLine = new InvoiceLineProduct(invoiceLineProductID);
                    // Product line: skip the various and excess-amount key columns.
                    index++;
                    index++;
                } else {
                    long invoiceLineVariousID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        invoiceLine = new InvoiceLineVarious(invoiceLineVariousID);
                        // Various line: skip the excess-amount key column.
                        index++;
                    } else {
                        // Excess-amount line: this key is read without a null check, so every
                        // extended line is expected to have one of the three subtype rows.
                        invoiceLine = new InvoiceLineExcessAmount(rs.getLong(index++));
                    }
                }

                invoiceLine.setLineNumber(rs.getInt(index++));
                invoiceLine.setCode(rs.getString(index++));
                invoiceLine.setDescription(rs.getString(index++));
                invoiceLine.setBilledQty(rs.getDouble(index++));
                invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
                invoiceLine.setPrice(rs.getDouble(index++));
                invoiceLine.setAmount(rs.getDouble(index++));
                invoiceLine.setTaxGroup(new TaxGroup());
                invoiceLine.getTaxGroup().setCode(rs.getString(index++));

                // PRODUCT_ID is only non-null through the product join, so the cast below only
                // runs on lines built as InvoiceLineProduct. When it is null, the registration
                // unit columns are left unread.
                long productID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ((InvoiceLineProduct) invoiceLine).setProduct(new Product(productID));
                    ((InvoiceLineProduct) invoiceLine).getProduct().setRegistrationUnit(
                            new RegistrationUnit(rs.getLong(index++)));
                    ((InvoiceLineProduct) invoiceLine).getProduct().getRegistrationUnit().setCode(rs.getString(index));
                }
                invoiceLineList.add(invoiceLine);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineList;
    }

    /**
     * The column order here must match the positional reads in getInvoiceLinesForTeapps. Adding or
     * reordering a column means updating the index stepping there.
     */
    private String getSqlStatementForInvoiceLineForTeapps() {
        return "select ILP.INVOICELINE_ID,\n" +
                "       ILV.INVOICELINE_ID,\n" +
                "       ILE.INVOICELINE_ID,\n" +
                "       IL.LINENUMBER,\n" +
                "\t\t\t\tIL.CODE,\n" +
                "       IL.DESCRIPTION,\n" +
                "       IL.BILLEDQTY,\n" +
                "       IL.INVOICELINETYPE_ID,\n" +
                "       IL.PRICE,\n" +
                "       IL.AMOUNT,\n" +
                "       IL.TAXGROUPCODE,\n" +
                "       P.PRODUCT_ID,\n" +
                "       RU.REGISTRATIONUNIT_ID,\n" +
                "       RU.CODE\n" +
                "  from INVOICELINE IL\n" +
                "  left outer join INVOICELINEPRODUCT ILP\n" +
                "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                "  left outer join INVOICELINEVARIOUS ILV\n" +
                "    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                "  left outer join INVOICELINEEXCESSAMOUNT ILE\n" +
                "    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n" +
                "  left outer join PRODUCT P\n" +
                "    on ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                "  left outer join REGISTRATIONUNIT RU\n" +
                "    on P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" +
                " where IL.INVOICEHEADER_ID = ?\n" +
                "   and IL.EXTEND = ?\n" +
                "\torder by IL.LINENUMBER asc";
    }

    @Override
    public Date getInvoiceDateForCreditedLine(long invoiceLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

            // The credit line's own date is not used. The join goes through CREDITINVOICELINE_ID
            // to the referenced line and returns that line's invoice date.
            String sqlStatement =
                    "select IH.INVOICEDATE" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINE CREDIT_IL" +
                            "     on CREDIT_IL.INVOICELINE_ID = IL.CREDITINVOICELINE_ID" +
                            "   join INVOICEHEADER IH" +
                            "     on IH.INVOICEHEADER_ID = CREDIT_IL.INVOICEHEADER_ID" +
                            "  where IL.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);

            rs = stmt.executeQuery();

            // No linked line gives null. Failures also return null after the handler runs.
            if (!rs.next())
                return null;

            return rs.getDate(1);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<TaxLinesInVertexDTO> getDataForTaxLinesInVertex(long invoiceHeaderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<TaxLinesInVertexDTO> result = new ArrayList<>();

        try {

            String sqlStatement =
                    "select ILT.JURISDICTIONLAYER, IL.TAXTYPE, " +
                            "        sum(IL.AMOUNT)," +
                            "        sum(ILT.AMOUNT)," +
                            "        sum(ILT.PERCENTAGE)" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINETAX ILT" +
                            "     on IL.INVOICELINE_ID = ILT.INVOICELINE_ID" +
                            "  where IL.INVOICEHEADER_ID = ?" +
                            "    and IL.EXTEND = 'Y'" +
                            " having sum(ILT.AMOUNT) != 0" +
                            "  group by ILT.JURISDICTIONLAYER, IL.TAXTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();

            while (rs.next()) {

                int index = 1;

                TaxLinesInVertexDTO dto = new TaxLinesInVertexDTO();
                dto.setJurisdictionLayer(rs.getInt(index++));

                // tax type 0 is skipped, tax type 3 is reported as tax type 1
                int taxType = rs.getInt(index++);
                // The taxType check comes after reading only the first column, so a skipped row
                // leaves the rest of its columns unread. The remaining reads are position-based
                // within each row.
                if (taxType == 0) {
                    continue;
                }
                if (taxType == 3) {
                    taxType = 1;
                }
                dto.setTaxType(taxType);

                dto.setInvoiceLineAmount(rs.getDouble(index++));

                dto.setTaxAmount(rs.getDouble(index++));
                dto.setTaxPercentage(rs.getDouble(index++));

                result.add(dto);
            }
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Load invoice items data, invoice amount and tax amount
     *
     * @param invoiceHeaderID   long
     * @param items             List
     * @param groupedPayment    Boolean
     * @param groupedInvoiceIDs List
     * @return Map<Amount, Double>
     */

    @Override
    public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> loadFreedompayInvoiceItems(
            long invoiceHeaderID, List<Item> items, boolean groupedPayment, List<Long> groupedInvoiceIDs, int invoiceAmountDecimals)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> lineAmounts =
                new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
        
        double sumOfLineAmounts = 0.0;
        double sumOfTaxAmounts = 0.0;

        int idx = 1;
        try {

            boolean hasVERTEXTAX = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);

            // The column list changes with the mode. The invoice number is added first for grouped
            // payments, and the tax sum is added last with the VERTEXTAX module. The reads in the
            // loop below follow the same order.
            String sqlStatement =
                    "select " + (groupedPayment ? "IH.INVOICENUMBER," : "") +
                            "             IL.DESCRIPTION || ' - ' || ILTD.DESCRIPTION as CodeDesc," +
                            "             trim(IL.CODE)," +
                            "             sum(case when IL.ADJUSTMENTREASON_ID is not null then IL.ADJUSTMENTBILLEDQTY + IL.BILLEDQTY else IL.BILLEDQTY end) as Quantity," +
                            "             sum(case when IL.ADJUSTMENTREASON_ID is not null then IL.ADJUSTEDAMOUNT else IL.AMOUNT end) as TotalAmount" +
                            (hasVERTEXTAX ?
                                    "            ,sum(ILEI.TOTALTAX) as TaxAmount" : "") +
                            "             from INVOICELINE IL" +
                            "             join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" +
                            "             join INVOICELINETYPE_DESC ILTD on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() +
                            (hasVERTEXTAX ?
                                    "             join INVOICELINEEXTRAINFO ILEI on ILEI.INVOICELINE_ID = IL.INVOICELINE_ID" : "") +
                            "             join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
                            "            where IL.EXTEND = 'Y'" +
                            "              and ILT.TYPE <> 18" +
                            "              and " + (groupedPayment ? getEquivalentINStatement("IL.INVOICEHEADER_ID", groupedInvoiceIDs, false) : "IL.INVOICEHEADER_ID = ?") +
                            "         group by " + (groupedPayment ? "IH.INVOICENUMBER," : "") +
                            "                  IL.DESCRIPTION || ' - ' || ILTD.DESCRIPTION," +
                            "                  IL.CODE";

            stmt = con.prepareStatement(sqlStatement);
            // Only the single-invoice form has a placeholder.
            if (!groupedPayment) {
                stmt.setLong(1, invoiceHeaderID);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Reset per row, because the leading invoice number column only exists for grouped
                // payments.
                idx = 1;

                Item item = new Item();
                if (groupedPayment) {
                    item.setCustom1(String.valueOf(rs.getLong(idx++)));
                }
                // The name is cut to 35 characters, the SKU to 30 and the product code to 15. All
                // three come from the same line code or description.
                String productName = ABSStringUtils.substr(rs.getString(idx++), 35);
                item.setProductName(productName);
                String invoiceLineCode = rs.getString(idx++);
                item.setProductSKU(ABSStringUtils.substr(invoiceLineCode, 30));
                Double quantity = rs.getDouble(idx++);
                item.setQuantity(String.valueOf(quantity));
                Double totalAmount = rs.getDouble(idx++);
                item.setTotalAmount(String.valueOf(totalAmount));

                // Stays 0.0 without VERTEXTAX, so only real tax values add to the LINE_TAX total.
                Double taxAmount = 0.0;
                if (hasVERTEXTAX) {
                    taxAmount = rs.getDouble(idx++);
                    item.setTaxAmount(String.valueOf(taxAmount));
                }

                item.setProductCode(ABSStringUtils.substr(invoiceLineCode, 15));
                item.setProductDescription(productName);
     
                // When quantity is zero, the total is used as the unit price, avoiding division by
                // zero. Otherwise it is rounded to the invoice decimals, for example 10.00 / 3
                // with 2 decimals gives 3.33.
                Double unitPrice = (quantity == 0.0) ?
                        totalAmount :
                        ABSNumberUtils.round(totalAmount / quantity, invoiceAmountDecimals);
                item.setUnitPrice(String.valueOf(unitPrice));
                item.setDiscountAmount("0");
                item.setUnitOfMeasure("EA");
                item.setSaleCode("S");
                item.setTaxIncludedFlag("N");
                item.setCommodityCode("5137"); // Commodity code

                // we accept only positive values
                if (totalAmount <= 0) {
                    continue;
                }

                // A zero quantity is sent as 1, matching the unit price above that equals the
                // total.
                if (quantity == 0) {
                    item.setQuantity("1");
                }

                // Sums are kept unrounded per row and rounded once at the end, so per-line
                // rounding errors do not accumulate.
                sumOfLineAmounts += totalAmount;
                sumOfTaxAmounts += taxAmount;

                items.add(item);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Both totals are always put in the map, as 0 when no row qualifies or the query fails.
        lineAmounts.put(ProcessCreditCardTransactionElectronicPayment.Amount.LINE_TOTAL, ABSNumberUtils.round(sumOfLineAmounts, invoiceAmountDecimals));
        lineAmounts.put(ProcessCreditCardTransactionElectronicPayment.Amount.LINE_TAX, ABSNumberUtils.round(sumOfTaxAmounts, invoiceAmountDecimals));
        return lineAmounts;
    }

    @Override
    public void deleteTaxLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement =
                "delete from INVOICELINE IL" +
                        "  where IL.INVOICEHEADER_ID = ?" +
                        "    and IL.INVOICELINETYPE_ID = ? ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            // Removes every line of this type on the header. The same type value is used by the
            // read, sum and Vertex-related queries in this class.
            stmt.setLong(2, 18L);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void storeTaxGroupAndType(InvoiceLine il) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("UPDATE INVOICELINE SET TAXGROUPCODE = ?, TAXTYPE = ?," +
                    " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    " WHERE INVOICELINE.INVOICELINE_ID = ? ");
            // TAXGROUPCODE, TAXTYPE and the audit user and time are updated together. The tax
            // group must be non-null here.
            stmt.setString(1, il.getTaxGroup().getCode());
            stmt.setInt(2, il.getTaxType());
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(5, il.getID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public double getSumOfTaxAmounts(long invoiceHeaderID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        // A non-empty list takes precedence over the single header ID. A null or empty list falls
        // back to invoiceHeaderID.
        if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
            sc.addCondition("invoiceHeader", 17, invoiceHeaderIDs, 9);
        } else {
            sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        }
        // Both overloads restrict to the same line type as deleteTaxLinesForInvoiceHeader.
        sc.addCondition("invoiceLineType_id", 1, Integer.valueOf(18), 9);
        return getSumOfTaxAmounts(sc);
    }

    /**
     * Get total of tax amounts
     *
     * @param sc SelectionCriteria
     * @return double
     */
    @Override
    public double getSumOfTaxAmounts(SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        double totalTaxAmounts = 0.0;

        try {

            String sqlStatement =
                    " select sum(case" +
                            "              when A.ADJUSTMENTREASON_ID is null then" +
                            "               A.AMOUNT" +
                            "              else" +
                            "               A.ADJUSTEDAMOUNT" +
                            "              end)" +
                            "   from INVOICELINE A" +
                            "  where 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // No space is added around AND, so getSQLWhere output must start with a separator.
                sqlStatement += "AND" + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binding is skipped for a null criteria, which only fits when getSQLWhere added no
            // placeholders.
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            // An empty match gives SQL null, which getDouble reads as 0.0. This is the same as the
            // initial value.
            if (rs.next()) {
                totalTaxAmounts = rs.getDouble(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return totalTaxAmounts;
    }

    @Override
    public long getOriginalInvoiceLineForCreditedLine(long creditInvoiceLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // This finds the line whose CREDITINVOICELINE_ID points to the given ID. The join only
            // checks that the referenced line exists.
            String sqlStatement =
                    "select IL.INVOICELINE_ID" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINE CREDIT_IL" +
                            "     on CREDIT_IL.INVOICELINE_ID = IL.CREDITINVOICELINE_ID" +
                            "  where CREDIT_IL.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, creditInvoiceLineID);

            rs = stmt.executeQuery();

            // Returns -1 both when nothing matches and when the handler returns after an error.
            if (!rs.next())
                return -1;

            return rs.getLong(1);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return -1;

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<InvoiceLineExtraInfo> getInvoiceLineExtraInfoListForInvoiceHeader(
            long invoiceHeaderID) throws ServerArchipelException {

        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

            // All extra-info rows for every line of the header are returned, whatever the line's
            // EXTEND flag.
            String sqlStatement = "select ILE.INVOICELINE_ID, ILE.TOTALTAX, ILE.TOTALTAXPERCENTAGE\r\n" +
                    "  from INVOICELINEEXTRAINFO ILE\r\n" +
                    " where ILE.INVOICELINE_ID in\r\n" +
                    "       (select IL.INVOICELINE_ID\r\n" +
                    "          from INVOICELINE IL\r\n" +
                    "         where IL.INVOICEHEADER_ID = ?)\r\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;

                InvoiceLineExtraInfo invoiceLineExtraInfo = new InvoiceLineExtraInfo(rs.getLong(index++));
                invoiceLineExtraInfo.setTotalTax(rs.getDouble(index++));
                invoiceLineExtraInfo.setTotalTaxPercentage(rs.getDouble(index));

                invoiceLineExtraInfos.add(invoiceLineExtraInfo);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineExtraInfos;
    }

    private void createInvoiceLineContainer(InvoiceLineVarious invoiceLineVarious) throws ServerArchipelException {

        // Nothing is written when a various line has no container.
        if (invoiceLineVarious.getInvoiceLineContainer() == null)
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "insert into INVOICELINECONTAINER (INVOICELINE_ID, CONTAINERTYPE_ID, TOTALQTYALLOWEDFREEONSITE, SYSTEMUSER_ID, TIMESTAMP) \n values ( " + getParams(5) + " )";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceLineVarious.getID());
            stmt.setLong(idx++, invoiceLineVarious.getInvoiceLineContainer().getContainerTypeID());
            stmt.setInt(idx++, invoiceLineVarious.getInvoiceLineContainer().getTotalQtyAllowedFreeOnSite());
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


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


  @Override
  public int countNotYetBilledDelivQtyFromLastWeek(long delToCustomer, long productID, long sizeID, long fmID,
                                                   Date invoiceDate, Date lastBilledDate, long wearerInventoryID) throws ServerArchipelException {
    // Without the AUSCUSTOM module the carry-over quantity is always zero and the database is not
    // queried.
    boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
    if (!hasAUSCUSTOM) {
      return 0;
    }
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    int deliveredQtyNotBilledOnLastWeek = 0;
    try {
      // A cancelled invoice header is excluded both in the outer query and in the subquery. The ID
      // is concatenated into the SQL rather than bound.
      long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

      String sqlSelect =
          "select ILP.DELIVEREDQTY\r\n"
              + "  from INVOICEHEADER IH\r\n"
              + "  join INVOICELINE IL\r\n"
              + "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
              + "  join INVOICELINEPRODUCT ILP\r\n"
              + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
              + "  join INVOICELINETYPE ILT\r\n"
              + "    on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\r\n"
              + "  join WEARERINVENTORY WI\r\n"
              + "    on WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\r\n"
              + "  join PACKINGNOTE PN\r\n"
              + "    on IH.STOP_ID = PN.STOP_ID\r\n"
              + "  join PACKINGNOTELINE PNL\r\n"
              + "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
              + "   and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID\r\n"
              + "   and PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\r\n"
              + "   and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID where ILT.TYPE = 1\r\n"
              + "   and IH.STATUS_ID <> " + cancelledStatusID + "\r\n"
              + "   and PN.INVOICESTATUS = 0\r\n"
              + "   and PNL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n"
              + "   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n"
              + "   and IH.INVOICEDATE >= ?\r\n"
              + "   and IH.INVOICEDATE < ?\r\n"
              + "   and WI.WEARERINVENTORY_ID = ?\r\n"
              + "   and ILP.PRODUCT_LINK_ID = ?\r\n"
              + "   and ILP.SIZEDEFINITION_LINK_ID = ?\r\n"
              + "   and ILP.FINISHINGMETHOD_ID = ?\r\n"
              + "   and TO_TIMESTAMP(TO_CHAR(IH.FINALIZATIONTIMESTAMP,\r\n"
              + "                            'dd-mm-yyyy hh24:MI:SS'),\r\n"
              + "                    'dd-mm-yyyy hh24:MI:SS') >\r\n"
              + "       TO_TIMESTAMP(TO_CHAR((select IH.CREATIONTIMESTAMP\r\n"
              + "                              from INVOICEHEADER IH\r\n"
              + "                             where IH.INVOICEDATE = ? \r\n"
              + "                                and IH.INVOICETYPE = ? \r\n"
              + "                               and IH.STATUS_ID <> " + cancelledStatusID + "\r\n"
              + "                               and IH.DELTOCUSTOMER_LINK_ID = ?),\r\n"
              + "                            'dd-mm-yyyy hh24:MI:SS'),\r\n"
              + "                    'dd-mm-yyyy hh24:MI:SS')\r\n"
              + " order by ILP.DELIVEREDQTY desc\r\n";

      stmt = con.prepareStatement(sqlSelect);

      int idx = 1;
      stmt.setLong(idx++, delToCustomer);
      // The invoice-date window covers the 7 days before lastBilledDate, ending at lastBilledDate
      // itself. For example, with lastBilledDate 15 March, dates from 8 March up to 14 March
      // match. The invoiceDate argument is not bound.
      stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(lastBilledDate, -7));
      stmt.setDate(idx++, lastBilledDate);
      stmt.setLong(idx++, wearerInventoryID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, fmID);
      // These three values feed the subquery that finds the creation time of the invoice on
      // lastBilledDate with INVOICETYPE 1. Only lines finalized after that moment are counted. If
      // the subquery returns more than one row, the database raises an error, and that error goes
      // to the exception handler.
      stmt.setDate(idx++, lastBilledDate);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, delToCustomer);

      rs = stmt.executeQuery();
      while (rs.next()) {
        deliveredQtyNotBilledOnLastWeek += rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // On a failed query the handler is called and the sum reached so far is returned, floored at
    // zero.
    return deliveredQtyNotBilledOnLastWeek > 0 ? deliveredQtyNotBilledOnLastWeek : 0;
  }

  @Override
  public long getTaxGroupIDForInvoiceLineProduct(long invoiceLineProductID, long countryID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      // A product-specific tax group for the country wins over the product group's. The NVL falls
      // back to the group only when the product has none in that country.
      String sqlStatement = "select NVL((select TG.TAXGROUP_ID\n" +
          "             from TAXGROUP TG\r\n" +
          "            where TG.TAXGROUP_ID = PT.TAXGROUP_ID\n" +
          "              and TG.COUNTRY_ID = ?),\n" +
          "           (select TG.TAXGROUP_ID\n" +
          "              from TAXGROUP TG\n" +
          "             where TG.TAXGROUP_ID = PGT.TAXGROUP_ID\n" +
          "               and TG.COUNTRY_ID = ?)) as TAXGROUPID\n" +
          "    from PRODUCT P\n" +
          "  left outer join PRODUCTTAX PT\n" +
          "    on PT.PRODUCT_ID = P.PRODUCT_ID\n" +
          "  left outer join PRODUCTGROUPTAX PGT\n" +
          "    on PGT.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
          " where P.PRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, countryID);
      stmt.setLong(index++, countryID);
      stmt.setLong(index, invoiceLineProductID);
      rs = stmt.executeQuery();

      long taxGroupID = 0;
      // Joins against PRODUCTTAX and PRODUCTGROUPTAX can yield several rows. The first positive
      // tax group ID is returned.
      while (rs.next()) {
        taxGroupID = rs.getLong(1);
        if (taxGroupID > 0) {
          return taxGroupID;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // -1 means no tax group was found for the country, or the query failed.
    return -1;
  }

  @Override
  public void updateTurnoverGroupForInvoiceLines(long turnoverGroupID, List<Long> invoiceLineIDs)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL"
        + " set IL.TURNOVERGROUP_ID = ?"
        + " where "
        + prepareConditionsForSqlInSplitted("IL.INVOICELINE_ID", invoiceLineIDs, invoiceLineIDs.size());

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, turnoverGroupID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateTurnoverGroupForOneInvoiceLine(long turnoverGroupID, long invoiceLineID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL"
        + " set IL.TURNOVERGROUP_ID = ?"
        + " where IL.INVOICELINE_ID = ?";
    int idx = 1;
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx++, turnoverGroupID);
      stmt.setLong(idx, invoiceLineID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updatesForFullCreditOnRA(long invoiceLineID, long adjustmentReasonID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL" +
        "    set IL.ADJUSTEDAMOUNT      = 0," +
        "        IL.ADJUSTMENTBILLEDQTY = -IL.BILLEDQTY," +
        "        IL.ADJUSTMENTREASON_ID = ?," +
        "        IL.SYSTEMUSER_ID       = ?," +
        "        IL.TIMESTAMP           = ? " +
        " where IL.INVOICELINE_ID = ? ";
    int idx = 1;

    try {
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(idx++, adjustmentReasonID);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx, invoiceLineID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateInvoiceLineReasonCode(Map<Long, Long> invoiceLineReasonCodeIds) throws ServerArchipelException {

    if (ABSCollectionsUtils.isEmpty(invoiceLineReasonCodeIds)) {
      return;
    }

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    try {
      StringBuilder selectUpdatedValues = new StringBuilder();

      // Builds one DUAL row per map entry, joined with UNION ALL. For 3 entries that is 6
      // placeholders, followed by the user and timestamp placeholders.
      for (int i = 0; i < invoiceLineReasonCodeIds.size(); i++) {
        selectUpdatedValues.append(" select ? ILID, ? REASONCODEID from DUAL ");
        if (i < invoiceLineReasonCodeIds.size() - 1) {
          selectUpdatedValues.append(" UNION ALL ");
        }
      }

      String sqlStatement = "merge into INVOICELINE IL"
          + " using ( " + selectUpdatedValues.toString() + " ) ILCURSOR"
          + " on (IL.INVOICELINE_ID = ILCURSOR.ILID)"
          + " when matched then"
          + "   update"
          + "      set IL.ADJUSTMENTREASON_ID = ILCURSOR.REASONCODEID,"
          + "          IL.SYSTEMUSER_ID       = ?,"
          + "          IL.TIMESTAMP           = ?";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      // Keys and values are bound in entry-set order, two per row, matching the ILID, REASONCODEID
      // pairs above. Entries whose line ID has no match are ignored by the merge.
      for (Map.Entry<Long, Long> entry : invoiceLineReasonCodeIds.entrySet()) {
        stmt.setLong(index++, entry.getKey());
        stmt.setLong(index++, entry.getValue());
      }

      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean hasSpecialChargePerInvoiceLine(long invoiceLineID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Counts special-charge rows on any line of the same invoice whose code equals this line's
      // code.
      String sqlStatement = " select count(1)" +
          "   from INVOICELINE SPECIALIL" +
          "   join INVOICELINE IL" +
          "     on IL.INVOICEHEADER_ID = SPECIALIL.INVOICEHEADER_ID" +
          "   join SPECIALCHARGEPERINVLINE SPCIL" +
          "     on SPCIL.INVOICELINE_ID = IL.INVOICELINE_ID" +
          "    and SPCIL.SPECIALCHARGECODE = SPECIALIL.CODE" +
          "  where SPECIALIL.INVOICELINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);

      rs = stmt.executeQuery();

      // count(1) always returns one row. The empty check is only defensive.
      if (!rs.next()) {
        return false;
      }

      return rs.getInt(1) > 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  @Override
  public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities(long customerId) throws ServerArchipelException {
    Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillCustomerEntities = new HashMap<>();

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The counts work as has-any flags per line type. A value above zero means at least one
      // adjusted, not-yet-rebilled line of that type has that kind of child row.
      String sqlStatement = "select il.INVOICELINETYPE_ID, count(ilp.INVOICELINE_ID) as Product, count(ilv.INVOICELINE_ID)" +
          " as Various, count(ild.INVOICELINE_ID) as Detail, count(ilei.INVOICELINE_ID) as Extrainfo" +
          "            from INVOICELINE il" +
          "            join INVOICEHEADER ih on ih.INVOICEHEADER_ID = il.INVOICEHEADER_ID" +
          "            left join INVOICELINEPRODUCT ilp on ilp.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEVARIOUS ilv on ilv.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEDETAIL ild on ild.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEEXTRAINFO ilei on ilei.INVOICELINE_ID = il.INVOICELINE_ID" +
          "           where ih.DELTOCUSTOMER_LINK_ID = ?" +
          "             and exists (select 1" +
          "                           from INVOICELINEREBILL ilrb" +
          "                          where ilrb.ADJUSTEDINVOICELINE_ID = il.INVOICELINE_ID" +
          "                            and ilrb.REBILLEDINVOICELINE_ID is null)" +
          "        group by il.INVOICELINETYPE_ID";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        List<InvoiceLine.RebillInvoiceLineEntities> reBillEntitiesList = new ArrayList<>();

        int invoiceLineType = rs.getInt(idx++);

        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.PRODUCT);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.VARIOUS);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.DETAIL);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.EXTRAINFO);
        }

        // Types whose lines carry only detail or extra-info rows are left out of the map. The
        // caller can therefore always build either a product or a various line for every type
        // returned.
        if (reBillEntitiesList.contains(InvoiceLine.RebillInvoiceLineEntities.PRODUCT) ||
            reBillEntitiesList.contains(InvoiceLine.RebillInvoiceLineEntities.VARIOUS)) {
          reBillCustomerEntities.put(invoiceLineType, reBillEntitiesList);
        }
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return reBillCustomerEntities;
  }

  @Override
  public List<InvoiceLine> getReBillAdjustmentLines(long customerId, int invoiceLineType,
                                                    List<InvoiceLine.RebillInvoiceLineEntities> rebillEntities) throws ServerArchipelException {
    List<InvoiceLine> reBillAdjustmentLines = new ArrayList<>();
    InvoiceLine invoiceLine = null;
    Language currentLanguage = getSession().getCurrentLanguage();

    boolean hasProduct = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.PRODUCT);
    boolean hasVarious = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.VARIOUS);
    boolean hasDetail = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.DETAIL);
    boolean hasExtrainfo = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.EXTRAINFO);
    Connection con = Transaction.getConnection();


    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {

      // each optional column group brings its own leading separator
      String selectColumns = addAlias(LOAD, "il")
          + (hasProduct ? ", " + addAlias(LOAD_PRODUCT_LINE_SELECT, "ilp") : "")
          + (hasVarious ? ", " + addAlias(LOAD_VAR_LINE, "ilv") : "")
          + (hasDetail ? ", " + getGenericTableFields("ild", InvoiceLineDetail.class) : "")
          + (hasExtrainfo ? ", " + getGenericTableFields("ilei", InvoiceLineExtraInfo.class) : "");

      String sqlStatement = "select " + selectColumns
          + "            from INVOICELINE il"
          + "            join INVOICEHEADER ih on ih.INVOICEHEADER_ID = il.INVOICEHEADER_ID"
          + (hasProduct ? "            join INVOICELINEPRODUCT ilp on ilp.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasVarious ? "            join INVOICELINEVARIOUS ilv on ilv.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasDetail ? "            join INVOICELINEDETAIL ild on ild.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasExtrainfo ? "            join INVOICELINEEXTRAINFO ilei on ilei.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + "           where ih.DELTOCUSTOMER_LINK_ID = ?"
          + "             and exists (select 1"
          + "                           from INVOICELINEREBILL ilrb"
          + "                          where ilrb.ADJUSTEDINVOICELINE_ID = il.INVOICELINE_ID"
          + "                            and ilrb.REBILLEDINVOICELINE_ID is null)"
          + "             and il.INVOICELINETYPE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      stmt.setInt(2, invoiceLineType);
      rs = stmt.executeQuery();

      while (rs.next()) {
        // A product line takes precedence when both product and various columns are joined. If
        // neither is in rebillEntities, invoiceLine stays null, or keeps the previous row's
        // object, and loadInvoiceLineFromRS is handed that. getReBillEntities only returns types
        // with PRODUCT or VARIOUS, so entity lists built from it always select one of the two.
        if (hasProduct) {
          invoiceLine = new InvoiceLineProduct();
        } else if (hasVarious) {
          invoiceLine = new InvoiceLineVarious();
        }

        int lastIdx = 1;
        // Reads the invoice line ID from the first column, then hands the next index on to
        // loadInvoiceLine. The returned index is the first column after the il block.
        lastIdx = loadInvoiceLineFromRS(rs, lastIdx, invoiceLine);

        if (hasProduct) {
          // The product loader is given one position back from where loadInvoiceLine stopped. The
          // next line advances past the product block by hand, counting the commas in
          // LOAD_PRODUCT_LINE_SELECT plus one. That count must stay in step with the columns
          // addAlias emits for the "ilp" alias, or the various, detail and extra-info readers
          // start on the wrong column.
          lastIdx--;
          loadInvoiceLineProductFromRS(rs, lastIdx, (InvoiceLineProduct) invoiceLine, currentLanguage);
          lastIdx = lastIdx + LOAD_PRODUCT_LINE_SELECT.split(",").length + 1;
        }

        if (hasVarious) {
          lastIdx = loadInvoiceLineVariousFromRS(rs, lastIdx, (InvoiceLineVarious) invoiceLine);
        }

        if (hasDetail) {
          lastIdx = loadInvoiceLineDetailFromRS(rs, lastIdx, invoiceLine);
        }

        if (hasExtrainfo) {
          lastIdx = loadInvoiceLineExtraInfoFromRS(rs, lastIdx, invoiceLine);
        }

        // An unbilled rebill line points back to itself as the adjusted line, so the new line
        // created from it can be linked to this ID.
        invoiceLine.setAdjustedInvoiceLineID(invoiceLine.getID());
        reBillAdjustmentLines.add(invoiceLine);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return reBillAdjustmentLines;
  }

  // Prefixes every column of the statement's select list with the given alias.
  private String addAlias(String selectStmt, String aliasName) {
    int startSelect = selectStmt.indexOf("select");
    int startFrom = selectStmt.indexOf("from");
    String sqlStmtSelect = selectStmt.substring(startSelect + "select".length() + 1, startFrom == -1 ? selectStmt.length() : startFrom).replaceAll("\\s", "");
    String[] sqlStmtSelectColumns = sqlStmtSelect.split(",");
    String resultStmtSelect = "";
    for (String column : sqlStmtSelectColumns) {
      column = aliasName + "." + column;
      resultStmtSelect = resultStmtSelect.concat(column + " ");
    }
    // The columns were joined with single spaces, so replacing each space yields the
    // comma-separated list.
    return resultStmtSelect.trim().replaceAll("\\s", ", ");
  }

  private int loadInvoiceLineFromRS(ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
    invoiceLine.setID(rs.getLong(idx++));
    return loadInvoiceLine(rs, idx, invoiceLine);
  }


    
    /**
     * Reads the invoice line columns in select order starting at idx and returns the index just
     * past the last one read, so the caller can continue with the next block of columns. Adding,
     * removing or reordering a column here must match the select list exactly, or every later
     * field shifts.
     */
    private int loadInvoiceLine(final ResultSet rs, int idx, final InvoiceLine invoiceLine) throws SQLException {
        long id;
        // A null foreign key leaves the reference unset; wasNull must be checked right after the
        // getter it refers to, before any other column is read.
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setInvoiceHeader(new InvoiceHeader(id));
        }
        invoiceLine.setLineNumber(rs.getInt(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setInvoiceLineType(new InvoiceLineType(id));
        }
        invoiceLine.setCode(rs.getString(idx++));
        invoiceLine.setDescription(rs.getString(idx++));
        invoiceLine.setAdjustmentAmount(rs.getDouble(idx++));
        invoiceLine.setAdjustmentPrice(rs.getDouble(idx++));
        invoiceLine.setAdjustmentBilledQty(rs.getDouble(idx++));
        // Flag columns count as true only for "Y"; null or any other value gives false.
        invoiceLine.setExtend("Y".equals(rs.getString(idx++)));
        invoiceLine.setAmount(rs.getDouble(idx++));
        invoiceLine.setDiscountPercentage(rs.getDouble(idx++));
        // -999 marks a missing price
        double dbl = rs.getDouble(idx++);
        if(rs.wasNull()) {
            invoiceLine.setPrice(-999.0);
        } else {
            invoiceLine.setPrice(dbl);
        }
        invoiceLine.setBilledQty(rs.getDouble(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setAdjustmentReason(new ReasonCode(id));
        }
        // The tax group has only its code filled in; other fields of the group are not loaded.
        String code = rs.getString(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setTaxGroup(new TaxGroup());
            invoiceLine.getTaxGroup().setCode(code);
        }
        invoiceLine.setTaxType(rs.getInt(idx++));
        invoiceLine.setSubjectToMinimum("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setTurnoverGroup(new TurnoverGroup(id));
        }
        invoiceLine.setSystemUserID(rs.getLong(idx++));
        invoiceLine.setTimestamp(rs.getTimestamp(idx++));
        invoiceLine.setRemark(rs.getString(idx++));
        invoiceLine.setGenerated("Y".equals(rs.getString(idx++)));
        invoiceLine.setInvoiceLineSubType(rs.getLong(idx++));
        invoiceLine.setLossWeeksToGo(rs.getInt(idx++));
        invoiceLine.setCredit("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setProcessingBusinessUnit(new BusinessUnit(id));
        }

        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setCreditedInvoiceLine(new InvoiceLineProduct(id));
        }
        invoiceLine.setInventoryCategoryID(rs.getLong(idx++));
        invoiceLine.setInventoryCategoryCode(rs.getString(idx++));

        code = rs.getString(idx++);
        if(!rs.wasNull()) {
        	invoiceLine.setBudgetCode(code);
        }
        invoiceLine.setOriginalAmount(rs.getDouble(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setContractPO(new ContractPurchaseOrder(id));
        }
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setContractPOLine(new ContractPurchaseOrderLine(id));
        }
        invoiceLine.setRepairNumberOfMinutes(rs.getInt(idx++));
        invoiceLine.setRepairPricePerMinute(rs.getDouble(idx++));

        // A null coefficient is stored as -999.0, the same marker used for a missing price, so
        // zero stays a real value.
        double coefficientDb = rs.getDouble(idx++);
        if (rs.wasNull()) {
	        invoiceLine.setContractCoefficient(-999.0);
        } else {
	        invoiceLine.setContractCoefficient(coefficientDb);
        }
        
        return idx;
    }


    /**
     * Unlike the sequential loaders, this one uses fixed offsets. offsetIdx+1 is the line product
     * ID and offsetIdx+2 to offsetIdx+47 are read by loadInvoiceLineProduct, so a caller passing
     * offsetIdx 40 uses columns 41 to 87.
     */
    private void loadInvoiceLineProductFromRS(final ResultSet rs, int offsetIdx, final InvoiceLineProduct invoiceLineProduct,  Language currentLanguage) throws SQLException {

        invoiceLineProduct.setID(rs.getLong(offsetIdx+1));
        loadInvoiceLineProduct(rs, offsetIdx, invoiceLineProduct, currentLanguage);

    }
    

    /**
     * Columns are read by absolute position (offsetIdx plus a fixed number), so the read order may
     * differ from the column order, as for offsets 46 and 45 further down.
     */
    private void loadInvoiceLineProduct(final ResultSet rs, int offsetIdx, final InvoiceLineProduct invoiceLineProduct,  Language currentLanguage) throws SQLException {
        
        long idProduct = rs.getLong(offsetIdx+2);
        if ( rs.wasNull()) {
            invoiceLineProduct.setProduct(null);
        } else {
            invoiceLineProduct.setProduct( new Product(idProduct));
            // Product code and description are copied from the invoice line itself, so the line's
            // own code and description must be loaded before this method is called.
            invoiceLineProduct.getProduct().setShortDescription(rs.getString(offsetIdx+6));
            
            invoiceLineProduct.getProduct().setCode(invoiceLineProduct.getCode());
            // The product description is tagged with the caller's current language.
            invoiceLineProduct.getProduct().addDescription(new DescriptionObject('X', currentLanguage, invoiceLineProduct.getDescription()));
        }
        
        
        long idSizeDefinition = rs.getLong(offsetIdx+3);
        if ( rs.wasNull()) {
            invoiceLineProduct.setSizeDefinition(null);
        } else {
            invoiceLineProduct.setSizeDefinition( new SizeDefinition(idSizeDefinition));
            invoiceLineProduct.getSizeDefinition().setCode(rs.getString(offsetIdx+13));
            // Size definition and finishing method descriptions are stored with a null language.
            invoiceLineProduct.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(offsetIdx+16)));
        }
        
        long idFinMeth = rs.getLong(offsetIdx+4);
        if ( rs.wasNull()) {
            invoiceLineProduct.setFinishingMethod(null);
        } else {
            invoiceLineProduct.setFinishingMethod( new FinishingMethod(idFinMeth));
            invoiceLineProduct.getFinishingMethod().setCode(rs.getString(offsetIdx+15));
            invoiceLineProduct.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(offsetIdx+14)));
        }

        long idWeighCateg = rs.getLong(offsetIdx+5);
        if ( rs.wasNull()) {
            invoiceLineProduct.setWeighingCategory(null);
        } else {
            invoiceLineProduct.setWeighingCategory( new WeighingCategory(idWeighCateg));
        }
        
        // The wearer name column is used in both branches: as the sales wearer name when there is
        // no wearer employment, otherwise as the wearer's full name.
        String wearerNameOnInvoiceLine = rs.getString(offsetIdx+8);
        
        // The name is read before the employment ID so that wasNull below refers to the employment
        // ID column.
        long idWearerEmp = rs.getLong(offsetIdx+7);
        if ( rs.wasNull()) {
            invoiceLineProduct.setWearerEmployment(null);
            invoiceLineProduct.setSalesWearerName(wearerNameOnInvoiceLine);
        } else {
            invoiceLineProduct.setWearerEmployment(new WearerEmployment(idWearerEmp));
            // Wearer and locker are new objects filled only from this row; they carry no IDs.
            invoiceLineProduct.getWearerEmployment().setWearer(new Wearer());
            invoiceLineProduct.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(offsetIdx+12));
            invoiceLineProduct.getWearerEmployment().getWearer().setFullName(wearerNameOnInvoiceLine);
            
            invoiceLineProduct.getWearerEmployment().setLocker(new Locker());
            invoiceLineProduct.getWearerEmployment().getLocker().setLocker(rs.getString(offsetIdx+9));
            invoiceLineProduct.getWearerEmployment().getLocker().setBank(rs.getString(offsetIdx+10));
            invoiceLineProduct.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(offsetIdx+11));
        }

        invoiceLineProduct.setInvoiceQtyColumn(rs.getLong(offsetIdx+17));
        invoiceLineProduct.setInventoryQty(rs.getDouble(offsetIdx+18));
        invoiceLineProduct.setDeliveredQty(rs.getDouble(offsetIdx+19));
        // A product group is always created, even when its code and description columns are null.
        invoiceLineProduct.setProductGroup( new ProductGroup());
        invoiceLineProduct.getProductGroup().setCode(rs.getString(offsetIdx+21));
        invoiceLineProduct.getProductGroup().addDescription( new DescriptionObject('X', currentLanguage, rs.getString(offsetIdx+20)));
        invoiceLineProduct.setAbusedQuantity(rs.getLong(offsetIdx+22));
        invoiceLineProduct.setSoilQuantity(rs.getLong(offsetIdx+23));
        invoiceLineProduct.setSoilCountMethod(rs.getInt(offsetIdx+24));
        invoiceLineProduct.setBillingMethod(rs.getInt(offsetIdx+25));
        invoiceLineProduct.setSystemUserID(rs.getLong(offsetIdx+26));
        invoiceLineProduct.setTimestamp(rs.getTimestamp(offsetIdx+27));
        invoiceLineProduct.setDelayedEvenExchange(rs.getInt(offsetIdx+28));
        // A null replacement price becomes -999 so it can be told apart from a real price of zero.
        invoiceLineProduct.setReplacementPrice(rs.getDouble(offsetIdx+29));
        if(rs.wasNull()) {
            invoiceLineProduct.setReplacementPrice(-999);
        }
        invoiceLineProduct.setRelatedProduct(rs.getInt(offsetIdx+30));
        invoiceLineProduct.setDeliverySchemeCode(rs.getString(offsetIdx+31));
        invoiceLineProduct.setSoil1(rs.getLong(offsetIdx+32));
        invoiceLineProduct.setSoil2(rs.getLong(offsetIdx+33));
        invoiceLineProduct.setSoilAverage(rs.getDouble(offsetIdx+34));
        invoiceLineProduct.setMinQuantity(rs.getLong(offsetIdx+35));
        invoiceLineProduct.setMinPercentage(rs.getDouble(offsetIdx+36));
        // Over/under use stays null when the column is null instead of being read as 0.
        double qtyUnder = rs.getDouble(offsetIdx+37);
        if (!rs.wasNull()) {
            invoiceLineProduct.setQtyOverUnderUse(qtyUnder);
        } else {
            invoiceLineProduct.setQtyOverUnderUse(null);
        }
        invoiceLineProduct.setAdjustmentDeliveredQty(rs.getDouble(offsetIdx+38));
        invoiceLineProduct.setPriceFactor(rs.getInt(offsetIdx+39));

        invoiceLineProduct.setStartdate(rs.getDate(offsetIdx + 40));
        invoiceLineProduct.setEnddate(rs.getDate(offsetIdx + 41));
		invoiceLineProduct.setBasePrice(rs.getDouble(offsetIdx + 42));
		
		long invoiceCorrectionType = rs.getLong(offsetIdx + 43);
		if(rs.wasNull()) {
			invoiceLineProduct.setInvoiceCorrectionType(null);
		} else {
			invoiceLineProduct.setInvoiceCorrectionType(new InvoiceCorrectionType(invoiceCorrectionType));
		}
		
		long correctedInvoiceHeader = rs.getLong(offsetIdx + 44);
		if(rs.wasNull()) {
			invoiceLineProduct.setCorrectedInvoiceHeader(null);
		} else {
			invoiceLineProduct.setCorrectedInvoiceHeader(new InvoiceHeader(correctedInvoiceHeader));
		}
		
		// Read before offsetIdx+45; order does not matter because access is by absolute index, but
		// wasNull must still follow its own getter.
		long plpcID = rs.getLong(offsetIdx + 46);
		if(rs.wasNull()) {
			invoiceLineProduct.setProductListPerCustomer(null);
		} else {
			invoiceLineProduct.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
		}

		invoiceLineProduct.setNumberOfWeeks(rs.getInt(offsetIdx + 45));
        invoiceLineProduct.setSwingSuitBilledQty(rs.getLong(offsetIdx + 47));
    }


    /**
     * offsetIdx-free variant: reads the ID at idx, then the remaining various-line columns, and
     * returns the next free index.
     */
    private int loadInvoiceLineVariousFromRS(final ResultSet rs, int idx, final InvoiceLineVarious invoiceLineVarious) throws SQLException {

        invoiceLineVarious.setID(rs.getLong(idx++));
        return loadInvoiceLineVarious(rs, idx, invoiceLineVarious);
    }
    
    
    private int loadInvoiceLineVarious(final ResultSet rs, int idx, final InvoiceLineVarious invoiceLineVarious) throws SQLException {

        // A null transaction type is stored as -999 so 0 remains a valid type.
        int transType = rs.getInt(idx++);
        if(rs.wasNull()) {
            invoiceLineVarious.setTransactionType(-999);
        } else {
            invoiceLineVarious.setTransactionType(transType);
        }
        invoiceLineVarious.setTransactionDate(rs.getDate(idx++));
        invoiceLineVarious.setPercentage(rs.getDouble(idx++));
        invoiceLineVarious.setOverAmount(rs.getDouble(idx++));
        invoiceLineVarious.setSystemUserID(rs.getLong(idx++));
        invoiceLineVarious.setTimestamp(rs.getTimestamp(idx++));
        invoiceLineVarious.setMinimumAmount(rs.getDouble(idx++));
        invoiceLineVarious.setMaximumAmount(rs.getDouble(idx++));

        return idx;
    }


    /**
     * The first column is the detail ID; when it is null the line gets no detail and only that one
     * column is consumed. Otherwise the detail persistence delegate reads the following columns
     * and returns the index after them.
     */
    private int loadInvoiceLineDetailFromRS(final ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
        
        InvoiceLineDetail invoiceLineDetail = null;
        long id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLineDetail = new InvoiceLineDetail(id);
            idx = pdInvoiceLineDetail.loadInvoiceLineDetail(rs, idx, invoiceLineDetail );
        }
        invoiceLine.setInvoiceLineDetail(invoiceLineDetail);
        
        return idx;
    }
    
    /**
     * Same pattern as the detail loader: a null ID leaves the extra info null, otherwise the extra
     * info delegate reads the columns that follow.
     */
    private int loadInvoiceLineExtraInfoFromRS(final ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
        
        InvoiceLineExtraInfo invoiceLineExtrainfo = null;
        long id = rs.getLong(idx++);
        if(!rs.wasNull()) {
        	invoiceLineExtrainfo = new InvoiceLineExtraInfo(id);
            idx = pdInvoiceLineExtraInfo.loadInvoiceLineExtraInfo(rs, idx, invoiceLineExtrainfo );
        }
        invoiceLine.setInvoiceLineExtraInfo(invoiceLineExtrainfo);
        
        return idx;
    }

    /**
     * Clears the rebilled-line reference on every rebill record that points to a line of the given
     * invoice, so those adjustment lines can be rebilled again once the invoice is cancelled.
     */
    @Override
    public void resetReBillAdjustmentLinesForCancelInvoice(long invoiceID) throws ServerArchipelException {
		
		// The connection comes from the current transaction and is not closed here; committing or
		// rolling back is left to that transaction.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int idx;
		try {
			String sqlStatement = 		
				"update INVOICELINEREBILL ilrb " +
				"                    set ilrb.REBILLEDINVOICELINE_ID = null " +
				"                   where exists (select 1 " +
				"                                  from INVOICELINE il " +
				"                                 where il.INVOICEHEADER_ID = ? " +
				"                                   and il.INVOICELINE_ID = ilrb.REBILLEDINVOICELINE_ID)";
			stmt =  con.prepareStatement(sqlStatement);
			
			idx = 1;
			stmt.setLong(idx++, invoiceID);
			// An invoice with no lines, or whose lines are not referenced, updates zero rows
			// without error.
			stmt.executeUpdate();
			
		} catch (Exception e) {
			// Any failure, including SQL errors, is passed to the server exception handler instead
			// of being thrown directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed; it is closed even when preparing or executing failed.
			DbUtils.close(stmt);
		}
    }
}
