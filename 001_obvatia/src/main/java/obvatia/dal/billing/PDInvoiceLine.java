package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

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

}
