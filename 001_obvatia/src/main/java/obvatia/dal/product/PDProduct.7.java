package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    @Override
    @SuppressWarnings("unchecked")
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {

        // Connection and variables
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmt1 = null, stmt2 = null;
        ResultSet rs = null, rs1 = null, rs2 = null;
        ArrayList al = null;
        Product product = new Product();
        boolean oneRecordFound = false;			//if no record can be found, the select is executed to get an error message
        // The date alone is bound to the three price-list branches, both in the main query and in
        // the diagnostic query.
        Date today = Date.valueOf(LocalDate.now());
        long currentBuID = getSession().getCurrentBusinessUnit().getID();
        long languageID = getSession().getCurrentLanguage().getID();

        // Variables which are part of the SelectionCriteria, but have no direct database column
        // The keys of the ConditionObject are only used  to then filter out the information from the SelectionCriteria
        long filterForProductSupplierID = -1;
        boolean searchForActiveOnStockProduct = false;
        Date filterForCustomerDateActive = null;
        Date filterForCustomerDateInactive = null;
        boolean searchForRecordPassiveStock = false;
        int filterForPackType = -1;
        boolean filterForORSCleanRoom = false;
        int filterForSterileOnORPacks = -1;
        boolean filterForMultiPlantSettings = false;
        boolean searchWithoutProductGroups = false;
        long filterForPLPCustomerID = - 1;
        long filterForPriceListPerCustomer_CustomerID = -1;
        boolean filterForUniqueBundle = false;
        String productGroups = null;
        long excludeConversionOfCustomerID = -1;
        long filterForProductPrefferedSupplierID = -1;
        long SDISupplierID = -1;
        long stockroomID = -1;
        boolean filterInternalProcessingCurrentBU = false;
        long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
        long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1;
        long filterForInternalBusinessUnitId = -1;
        long filterForProcessingBusinessUnitId = -1;
        boolean filterForProdSizeAggSupplProdSize = false;
        long filterForBusinessUnitSpecialScan = - 1;
        boolean excludeBusinessUnitSpecialScans = false;
        long filterForSupplierForAggSupplierProduct = - 1;
        long filterForSupplierProductForAggSupplierProduct = - 1;
        long filterForContractProduct = - 1;
        long filterForSalesOnly = -1;
        long filterForActiveContractsProductsForCustomerID = -1;
        long filterForActiveBrandedContractsProductsForCustomerID = -1;
        boolean filterForProcessingOrAllowedBUs = false;
        boolean filterForProductsLinkedToWorkOrder = false;
        boolean filterForWorkOrderProcessedByCurrentBU = false;
        boolean filterForPersonalizedGarmentWorkOrderType = false;
        long filterForWorkOrderProcessingStockroom = - 1;
        long filterForCustomer = - 1;
        long filterForDeliveryPoint = - 1;
        long filterForDepartment = - 1;
        long filterForWearer = - 1;
        String filterForWorkOrderReference = "";

        // Get values of the key-criteria.
        // The key values are removed in this function!

        // Get values for the product determination
        long processedBUID = -1;
        // Each key-only condition is read and then removed from the criteria. This keeps
        // getSQLWhere from treating it as a table column. Removing the conditions also changes the
        // criteria the caller passed in.
        SelectionCriteria.ConditionObject cond = sc.getConditionForField("businessUnitID");
        if (cond != null) {
            processedBUID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        long customerID = -1;
        cond = sc.getConditionForField("customerID");
        if (cond != null) {
            customerID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        // Detect invoicing for a different BU than the one processing
        // In this case the customer must have a relation to BU/ProductGroup/Product
        long invoicedBUID = -1;
        cond = sc.getConditionForField("invoiceBuID");
        if (cond != null) {
            invoicedBUID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        long productGroupID = -1;
        cond = sc.getConditionForField("productGroupID");
        if (cond != null) {
            productGroupID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        // 'B' is the default and adds no MODEL filter. 'P' restricts to MODEL = 'N' and 'M' to
        // MODEL = 'Y'. Only 'B' allows the PRODUCT_LINK union.
        char productType = 'B';
        cond = sc.getConditionForField("SelectedType");
        if (cond != null) {
            productType = ((Character)cond.value).charValue();
            sc.removeCondition(cond);
        }

        int orderByCondition = -1;
        cond = sc.getConditionForField("orderByCond");
        if (cond != null) {
            orderByCondition = ((Integer)cond.value).intValue();
            sc.removeCondition(cond);
        }

        // These lists are taken out of the criteria for the same reason. A null or empty list
        // means no restriction on that column.
        List<Object> allowedTypesOfMerchandize = sc.getValuesForFieldAndDelete("allowedTypes");
        List<Object> allowedSoilMethods = sc.getValuesForFieldAndDelete("allowedMethods");			// allowed soil count methods

        // Also search codes that only exist in PRODUCT_LINK
        boolean alsoNotExisting = false;
        cond = sc.getConditionForField("searchNotExisting");
        if (cond != null) {
            alsoNotExisting = ((Boolean)cond.value).booleanValue();
            sc.removeCondition(cond);
        }

        //try catch all for the real functionality
        try {
            // Filter for products which are located in a supplier's assortment
            Object filter = null;
            // Each optional filter keeps its default (-1, false, null or "") when the key is
            // absent. Ids are only applied when they are above -1 or above 0, as each block below
            // tests.
            filter = calculateFilterValue(sc, "filterForProductSupplierID");
            filterForProductSupplierID = filter != null ? ((Long) filter).longValue() : filterForProductSupplierID;
            filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
            // Text flags count as set only for the exact value "Y". Any other value, or no value,
            // leaves them false.
            searchForActiveOnStockProduct = filter != null ? "Y".equals(filter) : searchForActiveOnStockProduct;

            filter = calculateFilterValue(sc, "dateactive");
            filterForCustomerDateActive = filter != null ? (java.sql.Date)filter : filterForCustomerDateActive;
            filter = calculateFilterValue(sc, "dateinactive");
            filterForCustomerDateInactive = filter != null ? (java.sql.Date)filter : filterForCustomerDateInactive;
            filter = calculateFilterValue(sc, "filterForPLPCustomerID");
            filterForPLPCustomerID = filter != null ? ((Long) filter).longValue() : filterForPLPCustomerID;
            filter = calculateFilterValue(sc, "uniquebundle");
            filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;

            // Filter for products that are in the pricelist from the customer
            filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
            filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long) filter).longValue() : filterForPriceListPerCustomer_CustomerID;
            // Filters for products that are recorded as active/passive stock
            filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
            searchForRecordPassiveStock = filter != null ? "Y".equals(filter) : searchForRecordPassiveStock;
            filter = calculateFilterValue(sc, "filterForPackType");
            // Filters to OR Trays
            filterForPackType = filter != null ? ((Integer) filter).intValue() : filterForPackType;
            // Filters to OR Cleanroom-Products
            filter = calculateFilterValue(sc, "filterForORSCleanRoom");
            filterForORSCleanRoom = filter != null ? ((Boolean) filter).booleanValue() : filterForORSCleanRoom;
            // Filters if for OR Trays (PackType = 2) the OR-pack contents should be sterile or non-sterile
            filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
            filterForSterileOnORPacks = filter != null ? ((Integer) filter).intValue() : filterForSterileOnORPacks;
            // Filters if working for multiple plants
            filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
            filterForMultiPlantSettings = filter != null ? "Y".equals(filter): filterForMultiPlantSettings;
            // Exclude products already converted for the given customer
            filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
            excludeConversionOfCustomerID = filter != null ? ((Long) filter).longValue() : excludeConversionOfCustomerID;
            filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
            productGroups = filter != null ? (String)filter : productGroups;
            filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
            filterForProductPrefferedSupplierID = filter != null ? ((Long) filter).longValue() : filterForProductPrefferedSupplierID;
            filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
            @SuppressWarnings("unchecked")
            ArrayList<Long> filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList<Long>)filter : null;
            // This filter must be a list of exactly two ids: the supplier first, then the
            // stockroom. A list of any other size is ignored, and the stock definition join stays
            // off.
            if ( filterForStockDefinitionPerItemSupplierID != null
                 && filterForStockDefinitionPerItemSupplierID.size() == 2 ) {
                SDISupplierID = filterForStockDefinitionPerItemSupplierID.get(0).longValue();
                stockroomID = filterForStockDefinitionPerItemSupplierID.get(1).longValue();
            }
            filter = calculateFilterValue(sc, "searchWithoutProductGroups");
            searchWithoutProductGroups = filter != null ? "Y".equals(filter) : searchWithoutProductGroups;
            filter = calculateFilterValue(sc, "filterInternalProcessingCurrentBU");
            filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter) : filterInternalProcessingCurrentBU;
            filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
            filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;
            filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
            filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
            filterForInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForInternalBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForProcessingBusinessUnitId");
            filterForProcessingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForProcessingBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
            filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean)filter).booleanValue() : filterForProdSizeAggSupplProdSize;
            filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
            filterForSupplierForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierForAggSupplierProduct;
            filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
            filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierProductForAggSupplierProduct;
            filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
            filterForBusinessUnitSpecialScan = filter != null ? ((Long)filter).longValue() : filterForBusinessUnitSpecialScan;
            filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
            excludeBusinessUnitSpecialScans = filter != null ? ((Boolean)filter).booleanValue() : excludeBusinessUnitSpecialScans;
            filter = calculateFilterValue(sc, "filterForContractProduct");
            filterForContractProduct = filter != null ? ((Long)filter).longValue() : filterForContractProduct;
            filter = calculateFilterValue(sc, "filterForSalesOnly");
            filterForSalesOnly = filter != null ? ((Long)filter).longValue() : filterForSalesOnly;
            filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
            filterForActiveContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveContractsProductsForCustomerID;
            filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
            filterForActiveBrandedContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveBrandedContractsProductsForCustomerID;
            filter = calculateFilterValue(sc, "filterForProductsLinkedToWorkOrder");
            filterForProductsLinkedToWorkOrder = filter != null ? ((Boolean)filter).booleanValue() : filterForProductsLinkedToWorkOrder;
            filter = calculateFilterValue(sc, "filterForWorkOrderProcessedByCurrentBU");
            filterForWorkOrderProcessedByCurrentBU = filter != null ? ((Boolean)filter).booleanValue() : filterForWorkOrderProcessedByCurrentBU;
            filter = calculateFilterValue(sc, "filterForPersonalizedGarments");
            filterForPersonalizedGarmentWorkOrderType = filter != null ? ((Boolean)filter).booleanValue() : filterForPersonalizedGarmentWorkOrderType;
            filter = calculateFilterValue(sc, "filterForWorkOrderReference");
            filterForWorkOrderReference = filter != null ? (String)filter : filterForWorkOrderReference;
            filter = calculateFilterValue(sc, "filterForWorkOrderProcessingStockroom");
            filterForWorkOrderProcessingStockroom = filter != null ? ((Long)filter).longValue() : filterForWorkOrderProcessingStockroom;
            filter = calculateFilterValue(sc, "filterForCustomer");
            filterForCustomer = filter != null ? ((Long)filter).longValue() : filterForCustomer;
            filter = calculateFilterValue(sc, "filterForDeliveryPoint");
            filterForDeliveryPoint = filter != null ? ((Long)filter).longValue() : filterForDeliveryPoint;
            filter = calculateFilterValue(sc, "filterForDepartment");
            filterForDepartment = filter != null ? ((Long)filter).longValue() : filterForDepartment;
            filter = calculateFilterValue(sc, "filterForWearer");
            filterForWearer = filter != null ? ((Long)filter).longValue() : filterForWearer;

            // Only the presence of this key matters. Its value is never read.
            filterForProcessingOrAllowedBUs = calculateFilterValue(sc, "filterForProcessingOrAllowedBUs") != null;

            //We now have every value needed to create the sql statement ;)

            long statusIDContractApproved = appServerCache.getStatusID("CO", "20", getSession().getLocale());
            long statusIDContractExtended = appServerCache.getStatusID("CO", "30", getSession().getLocale());

            // Set query string #1
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, "
                                + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))  + ",  PRODUCT.MODEL, "
                                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                                + ",  PRODUCT.SIZETYPE_ID, (SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), "
                                + getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(languageID)) + ",  PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
                                + " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS "
                                + ", UPPER(PRODUCT.CODE) codex ";
            // The alias chosen here (longdescr or DESCR) must match the ORDER BY built further
            // down for the same orderByCondition value. Values other than 0 or 2 get an empty
            // DESCR column and are sorted by code only.
            if (orderByCondition == 2) {
                sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " ) longdescr ";
            } else if (orderByCondition == 0) {
                sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ") DESCR ";
            } else {
                sqlColumns += ", '' as DESCR ";
            }
            sqlColumns += ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED "
                          + ", PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID "
                          + ", PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, "
                          + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, "
                          + " A.ACTIVITY_ID, A.CODE, "
                          + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, "
                          + " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, "
                          + " PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";


            String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                               + " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                               + " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID "
                               + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
            // The stock definition table is added with a plain comma. Its link to PRODUCT comes
            // only from the condition added to the WHERE clause below when the same two ids are
            // set.
            if (SDISupplierID > 0 && stockroomID > 0) {
                sqlTables = sqlTables.concat(", STOCKDEFINITIONPERITEM");
            }

            // Create the WHERE-statement
            String whereClause = getSQLWhere(sc);
            // "0=0" is always true. It lets every later fragment start with "and" whatever was
            // added before it.
            String sqlWhere = " WHERE 0=0 ";
            if (whereClause != null) {
                sqlWhere += " and " + whereClause;
            }
            if (filterForPackType == 1) {
                sqlWhere += " and PRODUCT.PACKTYPE = 0 ";
            } else if (filterForPackType == 2) {
                sqlWhere += " and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
            } else if (filterForPackType == 3) {
                sqlWhere += " and PRODUCT.PACKTYPE = 2 ";
            } else if (filterForPackType == 5) {
                sqlWhere += " and PRODUCT.PACKTYPE <> 2 ";
            }
            if (filterForORSCleanRoom) {
                sqlWhere += " and PRODUCT.PACKTYPE = 3 ";
            }

            if (filterForSterileOnORPacks == 1) {
                sqlWhere += " and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
            } else if (filterForSterileOnORPacks == 2) {
                sqlWhere += " and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
            }

            if (productType == 'P') {
                sqlWhere += " and PRODUCT.MODEL = 'N' ";
            } else if (productType == 'M') {
                sqlWhere += " and PRODUCT.MODEL = 'Y' ";
            }

            // Filter for a product group
            if (productGroupID != -1) {
                sqlWhere += " and PRODUCT.PRODUCTGROUP_ID = ? ";
            }

            // Filter for a the type of merchandize
            if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
                // Only one type is allowed
                if (allowedTypesOfMerchandize.size() == 1) {
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
                } else if (allowedTypesOfMerchandize.size() == 4) {
                    // Filter for all but one (4)
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
                } else {
                    // In all other cases we need to have multiple entries in the WHERE-statement
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE IN (";
                    // Set entries in query for list minus 1
                    StringBuilder result = new StringBuilder(sqlWhere);
                    // The loop writes size-1 "?, " entries and the final "?) " closes the list.
                    // For example, three types produce "IN (?, ?, ?) ".
                    for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
                        ABSStringUtils.concatenateStringsToStringBuilder(result, "?, ");
                    }
                    sqlWhere = result.toString();
                    // Set last entry in query
                    sqlWhere += "?) ";
                }
            }
            // Filter for SoilCountMethod
            if (allowedSoilMethods != null && !allowedSoilMethods.isEmpty()) {
                sqlWhere += " and PRODUCT.SOILCOUNTMETHOD IN(";
                StringBuilder result = new StringBuilder(sqlWhere);
                // Set entries for the query for list minus 1
                for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, "?, ");
                }
                sqlWhere = result.toString();
                // Set last entry
                sqlWhere += "?) ";
            }

            // Start of BU and ProductGroup-Restrictions
            String sqlBUFilters = " and (\n (\n 0 = 0 ";
            boolean buFilterActive = false;

            // Restrict on the processing business unit
            if (processedBUID != -1) {
                buFilterActive = true;
                // The bind for this placeholder comes right after the type and soil-method binds,
                // which matches its position in the statement.
                sqlBUFilters += " and exists (select 1 from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG "
                                + " where BA.BUSINESSUNIT_ID = ? and "
                                + " BA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                                + " PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // Method to filter for internal / processing BU
            if (filterInternalProcessingCurrentBU){
                buFilterActive = true;
                // The helper SQL is bound with customer, current BU and current BU further down.
                // If the helper's placeholders change, those binds must change with them.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(false, false);
            }
            // Method to filter for internal / processing BU
            if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1){
                buFilterActive = true;
                // This form is bound with customer, processing BU, internal BU and internal BU, in
                // that order.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(true, true);
            }
            // Filter for processing or allowed BUs
            if (filterForProcessingOrAllowedBUs){
                buFilterActive = true;
                // This form is bound with customer and three times the current BU.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(true, false);
            }
            // Filter for Customer related Activities based data (ProcessingBU, InvoicingBU, InternalProcessingBU)
            if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0){
                buFilterActive = true;
                // This is bound with the BU id three times (process, invoice, internal) and then
                // the customer id.
                sqlBUFilters += " AND EXISTS (SELECT 1 \n"
                                + "                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n"
                                + "                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n"
                                + "                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
                                + "                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n"
                                + "                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
            }
            // Filter for Customer related Activities based data (ProcessingBU, InvoicingBU)
            if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0){
                buFilterActive = true;
                // This is bound with the BU id twice (process, invoice) and then the customer id.
                sqlBUFilters += " AND EXISTS (SELECT 1 \n"
                                + "                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n"
                                + "                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n"
                                + "                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
                                + "                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n"
                                + "                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
            }

            // This closes the inner group of AND-ed BU conditions.
            sqlWhere += buFilterActive ? sqlBUFilters + " ) " : "";
            // Alternatively accept any product if the customer has a customer type above 0
            if (processedBUID != -1 && customerID > 0){
                sqlWhere += " or EXISTS (SELECT 1\n"
                            + "   FROM customer c\n"
                            + "   WHERE c.customer_id = ?\n"
                            + "   AND c.customertype > 0)";
            }

            // This closes the outer group opened with the BU filters.
            sqlWhere += buFilterActive ? " ) " : "";

            // Restrict on product groups for which product may be delivered to the current customer
            if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
                sqlWhere += " and exists (select 1 from PRODUCTGROUPPERCUSTOMER "
                            + " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
                            + " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
            }

            // Restrict on customer which is invoiced by an outside BU
            if (customerID != -1 && invoicedBUID != -1) {
                sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG "
                            + " where CA.INVOICEBUSINESSUNIT_ID = ? and "
                            + " CA.CUSTOMER_ID = ? and "
                            + " CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                            + " PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // Restrict the result to a specific supplier assortment.
            if (filterForProductSupplierID > -1) {
                // The supplier id is written into the SQL text, so no bind index is used here.
                sqlWhere += " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
                            + filterForProductSupplierID
                            + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID"
                            + "  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";
            }
            if (searchForActiveOnStockProduct) {
                sqlWhere += " and PRODUCT.ACTIVE = 'Y' ";
            }
            // Filters for products that are recorded as active/passive stock.
            if (searchForRecordPassiveStock) {
                sqlWhere += " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";
            }
            if (filterForPLPCustomerID > -1) {
                // The customer id is written into the text. Only the optional date bounds take
                // placeholders, bound active date first.
                sqlWhere += " and exists (select 1 from "
                            + " PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + filterForPLPCustomerID
                            + " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
                if (filterForCustomerDateActive != null) {
                    sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
                }
                if (filterForCustomerDateInactive != null) {
                    sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";
                }
                sqlWhere += " ) ";
            }
            if (filterForUniqueBundle) {
                sqlWhere +=  "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
            }
            // This passes if any active general price list of the customer, not yet inactive
            // today, has a wash, rent or sales price for the product. Each of the three branches
            // binds today and the customer id.
            if (filterForPriceListPerCustomer_CustomerID > -1) {
                sqlWhere += " and exists (select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = w.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    w.product_id = PRODUCT.PRODUCT_ID\n"
                            + "             union all\n"
                            + "             select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = r.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    r.product_id = PRODUCT.PRODUCT_ID\n"
                            + "             union all\n"
                            + "             select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = s.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    s.product_id = PRODUCT.PRODUCT_ID)           \n ";
            }

            // Filters for products that are active in the plant of the current business unit
            if (filterForMultiPlantSettings) {
                // The plant id of the current business unit is written into the SQL text.
                sqlWhere += " and exists (  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and "
                            + " pps.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID()
                            + " and pps.active = 'Y' )";
            }
            // This excludes products with a started conversion for the customer whose status is
            // not 2. The customer id is in the text.
            if (excludeConversionOfCustomerID > -1) {
                sqlWhere += "      and not exists(" +
                            "          select 1 " +
                            "           from productconversion pc " +
                            "          where pc.startdate <= sysdate " +
                            "            and pc.sourceproduct_id = product.product_id " +
                            "            and pc.status <> 2 " +
                            "           and pc.customer_link_id = " + excludeConversionOfCustomerID + "" +
                            "            )";
            }
            List<Long> productGroupIDs = new ArrayList<>();
            // The text is a comma-separated id list. The number of placeholders equals the number
            // of parsed ids, and one long is bound per id further down.
            if (productGroups != null && productGroups.length() > 0) {
                productGroupIDs = parseIDList(productGroups);
                if (!productGroupIDs.isEmpty()) {
                    StringBuilder placeholders = new StringBuilder();
                    for (int i = 0; i < productGroupIDs.size(); i++) {
                        placeholders.append(i == 0 ? "?" : ", ?");
                    }
                    sqlWhere += " and product.productgroup_id in (" + placeholders + ") ";
                }
            }
            // With a preferred supplier as well, a product also passes when PRODUCT.SUPPLIER_ID
            // matches, even without a stock definition row.
            if (SDISupplierID > 0 && stockroomID > 0) {
                if (filterForProductPrefferedSupplierID > 0) {
                    sqlWhere += " and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID "
                                + " and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID
                                + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + ")"
                                + "  OR PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID + ")";
                } else {
                    sqlWhere += " and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID "
                                + "and  STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID
                                + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID
                                + ") ";

                }
            } else if (filterForProductPrefferedSupplierID > 0) {
                sqlWhere += " and PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID;
            }
            // Method to filter for Aggregated supplier product
            if(filterForProdSizeAggSupplProdSize){
                 sqlWhere += " AND EXISTS (SELECT 1\r\n"
                             + "  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n"
                             + " WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
            }

            // Method to filter for the aggregate supplier on a product
            if(filterForSupplierForAggSupplierProduct > 0) {
                sqlWhere +=  "AND EXISTS( SELECT 1\r\n"
                             + "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
                             + " WHERE ASP.SUPPLIER_ID = \r\n"
                             + filterForSupplierForAggSupplierProduct
                             + "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
                             + "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
                             + "   AND EXISTS\r\n"
                             + " (SELECT 1\r\n"
                             + "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
                             + "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
                             + "           AND EXISTS\r\n"
                             + "         (SELECT 1\r\n"
                             + "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
                             + "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
                             + "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
                             + "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
            }

            // Method to filter for the aggregate supplier product on a product
            if(filterForSupplierProductForAggSupplierProduct > 0) {
                sqlWhere +=  "AND EXISTS( SELECT 1\r\n"
                             + "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
                             + " WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n"
                             + filterForSupplierProductForAggSupplierProduct
                             + "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
                             + "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
                             + "   AND EXISTS\r\n"
                             + " (SELECT 1\r\n"
                             + "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
                             + "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
                             + "           AND EXISTS\r\n"
                             + "         (SELECT 1\r\n"
                             + "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
                             + "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
                             + "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
                             + "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
            }
            // Filter for a specific business unit which has a scan
            if (filterForBusinessUnitSpecialScan != -1) {
                sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
                            + " where BUSINESSUNIT_ID = ? and "
                            + " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
                            + " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }
            // Exclude products with a special scan at the customer's processing business unit
            if (excludeBusinessUnitSpecialScans) {
                sqlWhere += " and not exists  (select 1 "
                            + "          from BUSINESSUNITSPECIALSCAN BUSS, "
                            + "               PRODUCTGROUP            PG, "
                            + "               CUSTOMERACTIVITIES      CA "
                            + "         where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + "           and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                            + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID "
                            + "           and CA.CUSTOMER_ID = ? "
                            + "           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
            }

            // Method to filter a contract products
            if (filterForContractProduct > 0){
                sqlWhere +=  " and exists (select 1 "
                             + "          from CONTRACTPRODUCT CP "
                             + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                             + "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                             + "         and CO.CONTRACT_ID = ? )";
            }

            // The contract, its customer link and the product line must all be current at sysdate.
            // The contract must not be terminated and its status must be approved or extended. The
            // product line must be released.
            if(filterForActiveContractsProductsForCustomerID > 0){
                sqlWhere += " and exists (select 1 "
                            + "          from CONTRACTPRODUCT CP "
                            + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                            + "         join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID "
                            + "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + " 					and sysdate between CC.STARTDATE and CC.ENDDATE "
                            + "           and sysdate between CO.STARTDATE and CO.ENDDATE "
                            + "           and sysdate < CO.TERMINATIONDATE "
                            + " 					and CP.ENDDATE > sysdate "
                            + "           and CO.STATUS_ID in (?, ?) "
                            + " 					and CP.RELEASED = ? "
                            + "         	and CC.CUSTOMER_LINK_ID = ? )";
            }

            // This is like the contract filter above, but the contract must be branded. The
            // product line must be brandless or carry a brand assigned to the contract customer.
            // The two extra "Y" binds cover BRANDED and BRANDLESS.
            if (filterForActiveBrandedContractsProductsForCustomerID > 0) {
                sqlWhere += "and exists (select 1 " +
                            "                          from CONTRACTPRODUCT CP " +
                            "                          join CONTRACT CO " +
                            "                            on CO.CONTRACT_ID = CP.CONTRACT_ID " +
                            "                          join CONTRACTPRODUCTMISCELLANEOUS CPM " +
                            "                            on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                            "                          join CONTRACTCUSTOMER CC " +
                            "                            on CC.CONTRACT_ID = CO.CONTRACT_ID " +
                            "                         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            "                           and sysdate between CC.STARTDATE and CC.ENDDATE " +
                            "                           and sysdate between CO.STARTDATE and CO.ENDDATE " +
                            "                           and sysdate < CO.TERMINATIONDATE " +
                            " 					and CP.ENDDATE > sysdate " +
                            "           	and CO.STATUS_ID in (?, ?) " +
                            "                  and CO.BRANDED = ? " +
                            "                           and CC.CUSTOMER_LINK_ID = ? " +
                            " 					and CP.RELEASED = ? " +
                            "                           and (CPM.BRANDLESS = ? OR exists (select 1 " +
                            "                                                                from CONTRACTCUSTOMERBRAND CCB " +
                            "                                                                join CONTRACTPRODUCTBRAND CPB " +
                            "                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
                            "                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
                            "                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";

            }

            // Only return the products which are linked to an ongoing work-order
            if (filterForProductsLinkedToWorkOrder){
                // The work-order SQL comes from the helper. Its placeholders are bound last: three
                // work-order statuses and the current BU, then one value each for the optional
                // stockroom, reference, customer, delivery point, department and wearer.
                DTOWorkOrderProductSelectionFilter selectionFilter = new DTOWorkOrderProductSelectionFilter();
                selectionFilter.setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
                        .setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
                        .setFilterForPersonalizedGarments(filterForPersonalizedGarmentWorkOrderType)
                        .setFilterForWorkOrderReference(filterForWorkOrderReference)
                        .setFilterForWorkOrderProcessingStockroom(filterForWorkOrderProcessingStockroom)
                        .setFilterForCustomer(filterForCustomer)
                        .setFilterForDeliveryPoint(filterForDeliveryPoint)
                        .setFilterForDepartment(filterForDepartment)
                        .setFilterForWearer(filterForWearer);

               sqlWhere +=  ProductTablePDHelper.getSQLStatementForProductsLinkedToWorkOrder(selectionFilter);
            }
            // Only return the products that are not sales only
            if (filterForSalesOnly == 0){
               sqlWhere +=  " and PRODUCT.SALESONLY = 'N' ";
            }
            // Set query string for #2
            String sqlStatement = sqlColumns + sqlTables + sqlWhere;

            // The PRODUCT_LINK union is only offered when no model/product type restriction is
            // set.
            if (productType != 'B') {
                alsoNotExisting = false;
            }

            ////////////////////***AlsoNotExisting Part***////////////////////
            if (alsoNotExisting) {
                // Also select codes that only exist in PRODUCT_LINK
                sqlStatement += " UNION ALL select distinct 0, 0, PRODUCT_LINK.CODE,  1, " +
                                " '', '', 'N', " +
                                getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID))
                                + ", " + " 0, " + " '', '',  0, 0, 0, " + " 'N', 'N', 'N', 'N', null, 0 "
                                + " ,UPPER(PRODUCT_LINK.CODE) codex ";
                if (orderByCondition == 2) {
                    sqlStatement += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") longdescr ";
                } else if (orderByCondition == 0) {
                    sqlStatement += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") DESCR ";
                } else {
                    sqlStatement += ", '' as DESCR ";
                }
                sqlStatement += ",'N', 'N', 'N', 'N', 'N', null , 100, null, null, null, 'Y', null, 'N', null, 0, 0, 0, null, null, null, 'N', null, null, null, null, null, null, null, 'N', 1, 'N'";
                if (filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1)) {
                	sqlColumns += ", null ";
                }

                sqlStatement += " from PRODUCT_LINK ";
                if (productGroupID != -1) {
                    sqlStatement += ", PRODUCTGROUP ";
                }
                // Only codes not present in PRODUCT are added, so the same code is not returned
                // twice.
                sqlStatement += " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
                if (productGroupID != -1) {
                    sqlStatement += " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE "
                                    + " AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
                }

                // Code and description conditions are repeated on PRODUCT_LINK only when the main
                // WHERE clause used them. Their values are bound again further down in the same
                // loop order.
                if (sc != null && whereClause != null) {
                    for (int i = 0; i < sc.getNoConditions(); i++) {
                        if (sc.getField(i).equals("code") && whereClause.indexOf("PRODUCT.CODE") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("code", "PRODUCT_LINK.CODE", sc.getRelOperator(i));
                        }
                        if (sc.getField(i).equals("description") && whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("description", "    " +
                                                                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())),
                                                                        sc.getRelOperator(i));
                        }
                        if (sc.getField(i).equals("longDescription") && whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("longDescription", getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())),
                                            sc.getRelOperator(i));
                        }
                    }
                }
                //to run a select with productcode in order to get productID from recently selected Product_Link
                stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
            }
            ////////////////////***end of AlsoNotExisting Part***////////////////////

            //create order by
            String orderBy = "";
            // The sort keys are the column aliases from the select, so the ORDER BY sorts both
            // branches of the union together.
            if (orderByCondition == 2) {
                orderBy += " ORDER BY longdescr, codex ";
            } else if (orderByCondition == 0) {
                orderBy += " ORDER BY descr, codex ";
            } else {
                orderBy += " ORDER BY codex";
            }

            sqlStatement = sqlStatement.concat(orderBy);
            //set query
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Bind positions are 1-based and must follow the order in which the placeholders
            // appear in the final statement. The counter always holds the last index used, so each
            // block increments it before calling setX.
            int numberOfConditions = 0;

            // Binds the variables which are part of the WHERE-Statement
            if (sqlWhere != null && sc != null) {
                // The SelectionCriteria binds start at index 1, so the counter is raised to 1 only
                // to pass it as the start index to doBindVariables.
                numberOfConditions++;
                doBindVariables(numberOfConditions, stmt, sc);
            }

            // Advance past the bind variables used by the SelectionCriteria
            if (sc != null) {
                // This undoes the start index and then advances by the number of values the
                // criteria actually bound. For example, if the criteria bound 3 values, the
                // counter becomes 3 and the next bind goes to index 4.
                numberOfConditions--;
                numberOfConditions += sc.getNoOfConditionsUsedToBindVariables();
            }

            // Sets values for Product Group
            if (productGroupID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, productGroupID);
            }

            // Filter for a the type of merchandize
            if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
                // Four allowed types are turned into a single "TYPEOFMERCHANDISE <> ?". The one
                // value missing from the list is bound, checked in the order 3, 1, 2, 4, 5. For
                // example, the list {1, 2, 4, 5} binds 3. The contains() checks compare against
                // Integer, so the list must hold Integer values.
                if (allowedTypesOfMerchandize.size() == 4) {
                    // All entries in the list of possible values, except for one
                    if (!allowedTypesOfMerchandize.contains(3)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 3);
                    } else if (!allowedTypesOfMerchandize.contains(1)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 1);
                    } else if (!allowedTypesOfMerchandize.contains(2)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 2);
                    } else if (!allowedTypesOfMerchandize.contains(4)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 4);
                    } else if (!allowedTypesOfMerchandize.contains(5)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 5);
                    }
                } else {
                    // All other cases, each entry in the list needs to be bound seperately
                    for (Iterator it = allowedTypesOfMerchandize.iterator(); it.hasNext();) {
                        int value = ((Integer) it.next()).intValue();
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, value);
                    }
                }
            }
            // Filter for the soil count method
            if (allowedSoilMethods != null && !allowedSoilMethods.isEmpty()) {
                // This binds one Integer per soil-count-method placeholder, in list order, which
                // matches the IN list built for the WHERE clause.
                for (int i = 0; i < allowedSoilMethods.size(); i++) {
                    int value = ((Integer) allowedSoilMethods.get(i)).intValue();
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, value);
                }
            }
            // Sets value for Business Unit which processes the information
            if (processedBUID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, processedBUID);
            }

            // Method to filter for internal / processing
            if (filterInternalProcessingCurrentBU) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
            }
            // Sets values for Customer InternalProcessingBusinessUnit
            if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
            }

            // Binds variable for filterForProcessingOrAllowedBUs
            if (filterForProcessingOrAllowedBUs) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
            }

            if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }
            if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }

            if (processedBUID != -1 && customerID > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }
            // Binds customer and the business unit that invoices this customer
            if (customerID != -1) {
                if (invoicedBUID != -1) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, invoicedBUID);
                }


                if (!searchWithoutProductGroups) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, customerID);
                }
            }

            // Selection for customer data in the product list
            if (filterForPLPCustomerID > -1) {
                if (filterForCustomerDateActive != null) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, filterForCustomerDateActive);
                }
                if (filterForCustomerDateInactive != null) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, filterForCustomerDateInactive);
                }
            }

            if (filterForPriceListPerCustomer_CustomerID > -1) {
                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);

                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);

                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
            }

            // Filter for multiple product groups
            for (Long groupID : productGroupIDs) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, groupID.longValue());
            }

            // Filter for a specific business unit which has a scan
            if (filterForBusinessUnitSpecialScan != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForBusinessUnitSpecialScan);
            }

            // Filter out the special scan products
            if (excludeBusinessUnitSpecialScans) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }

            ///////begin to set bind variables for alsoNotExisting/////////
            if (alsoNotExisting && productGroupID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, productGroupID);
            }
            if (alsoNotExisting && whereClause != null && sc != null) {
                for (int i = 0; i < sc.getNoConditions(); i++) {
                    // This condition must match the three tests used when the union text was
                    // built. Otherwise placeholders and bound values get out of step.
                    if (sc.getField(i).equals("code") && whereClause.indexOf("PRODUCT.CODE") != -1 ||
                        sc.getField(i).equals("description") && whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1 ||
                        sc.getField(i).equals("longDescription") && whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1) {

                        numberOfConditions++;
                        stmt.setObject(numberOfConditions, getBinding(i, sc));
                    }
                }
            }
            ///////end to set bind variables for alsoNotExisting/////////

            // Filter out a Contract product
            if (filterForContractProduct > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForContractProduct);
            }

            if (filterForActiveContractsProductsForCustomerID > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractApproved);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractExtended);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
            }

            if (filterForActiveBrandedContractsProductsForCustomerID > 0) {

                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractApproved);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractExtended);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
            }

            // The codes "10", "20" and "25" are resolved to work-order status ids through the
            // cache.
            if (filterForProductsLinkedToWorkOrder){
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getID());

                if( filterForWorkOrderProcessingStockroom > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForWorkOrderProcessingStockroom);
                }
                // The reference is bound only when it is non-empty. The default "" therefore adds
                // no bind.
                if( !(filterForWorkOrderReference.isEmpty()) ) {
                    numberOfConditions++;
                    stmt.setString(numberOfConditions, filterForWorkOrderReference);
                }
                if( filterForCustomer > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForCustomer);
                }
                if( filterForDeliveryPoint > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForDeliveryPoint);
                }
                if( filterForDepartment > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForDepartment);
                }
                if( filterForWearer > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForWearer);
                }

            }

            // Run the main query
            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity. The list grows with the rows read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                oneRecordFound = true;
                long id = rs.getLong(1);
                product = setProductFields(orderByCondition, rs, filterForInternalBusinessUnitId, filterForProcessingBusinessUnitId, invoicedBUID, id);
                // An id of 0 marks a row from the PRODUCT_LINK branch. Its real id is looked up by
                // code, and the first matching row is taken.
                if (alsoNotExisting && id == 0L) {
                    stmt1.setString(1, product.getCode());
                    rs1 = stmt1.executeQuery();
                    rs1.next();
                    product.setID(rs1.getLong(1));
                }
                al.add(product);
            }
            // Nothing found for a searched product code: find out why and report it
            if (!oneRecordFound && sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0) {
                // Call the calculation of the messages. This tells the user that
                // a) the product does not exist
                // b) the product exists but does not match the active filters
                String errorMsg = "";
                try {
                    // The column positions are fixed: 1 id, 2 model, 3 group id, 4 type, 5 group
                    // code, 6 pack type, 7 OR-pack contents. The supplier, when requested, comes
                    // 8th, followed by one column per other criteria field.
                    String newSql = "SELECT distinct PRODUCT.PRODUCT_ID, PRODUCT.MODEL, PRODUCT.PRODUCTGROUP_ID, PRODUCT.TYPEOFMERCHANDISE "
                                    + " ," + "PRODUCTGROUP.CODE, " +
                                    "PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
                    if (filterForProductPrefferedSupplierID > 0) {
                        newSql += ", PRODUCT.SUPPLIER_ID";
                    }
                    int noOfCond = sc.getNoConditions();
                    int saveIndexProductCode = 0;
                    StringBuilder result = new StringBuilder(newSql);
                    // The position of the "code" condition is remembered so that its value can be
                    // bound alone. Every other field becomes an extra select column for
                    // buildErrorMsg_Part1 to check.
                    for (int i = 0; i < noOfCond; i++) {
                        if (sc.getField(i).equals("code")) {
                            saveIndexProductCode = i;
                        } else {
                            ABSStringUtils.concatenateStringsToStringBuilder(result, ", ", getDBColumnByProperty(sc.getField(i)));
                        }
                    }
                    newSql = result.toString();
                    String newSqlTables = " FROM PRODUCT  ";
                    newSqlTables += " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
                    String newSqlWhere = " where " + getDBColumnByProperty("code") + " = ? ";
                    newSql += newSqlTables + newSqlWhere;

                    // The main result set and statement are closed before the variables are reused
                    // for the diagnostic query.
                    DbUtils.close(rs, stmt);
                    stmt = con.prepareStatement(newSql);
                    stmt.setObject(1, sc.getValue(saveIndexProductCode));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        long realProductID = rs.getLong(1);
                        int realMerchandizeType = rs.getInt(4);
                        long realProductGroupID = rs.getLong(3);
                        String realProductGroupCode = rs.getString(5);
                        // The counter is left after the OR-pack column, so buildErrorMsg_Part1
                        // reads the supplier and criteria columns from there on.
                        int posToTakeObject = 6;
                        int realPackType = rs.getInt(posToTakeObject++);
                        int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
                        errorMsg = buildErrorMsg_Part1(sc, productGroupID, productType, allowedTypesOfMerchandize, rs, productGroups, filterForProductPrefferedSupplierID, errorMsg, noOfCond,
                                                       saveIndexProductCode, realMerchandizeType, realProductGroupID, posToTakeObject);
                        // Check if the product is part of the assortment of the processing BU
                        if (processedBUID != -1) {
                            // stmt2 is reused for each check, so any previous statement is closed
                            // before the next is prepared.
                            DbUtils.close(stmt2);
                            stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
                                                         " where BUSINESSUNIT_ID = ? and  " +
                                                         "BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                                                         " pg.PRODUCTGROUP_ID = ?  ");
                            stmt2.setLong(1, processedBUID);
                            stmt2.setLong(2, realProductGroupID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n - " + getResourceBundle(). getString("msgPDProduct14");
                            }
                        }

                        // Check whether the Productgroup is valid for the customer
                        if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER  " +
                                                         "where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and " +
                                                         " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? ");
                            stmt2.setLong(1, realProductGroupID);
                            stmt2.setLong(2, customerID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct15") + " "
                                            + realProductGroupCode + " "
                                            + getResourceBundle(). getString("msgPDProduct15_1");
                            }
                        }

                        // Check whether the customer is served by the invoicing BU
                        if (customerID != -1 && invoicedBUID != -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg " +
                                                         " where INVOICEBUSINESSUNIT_ID = ? and  " +
                                                         "CUSTOMERACTIVITIES.CUSTOMER_ID = ? and " +
                                                         " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                                                         " pg.PRODUCTGROUP_ID = ? ");
                            stmt2.setLong(1, invoicedBUID);
                            stmt2.setLong(2, customerID);
                            stmt2.setLong(3, realProductGroupID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct16");
                            }
                        }

                        // Filter for the supplier assortment if filter is active and the parameter are set up as needed
                        if (filterForProductSupplierID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT "
                                                         + "WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + filterForProductSupplierID
                                                         + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
                                                         + " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
                                                         + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct23");
                            } else if ("N".equals(rs2.getString(1))) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct24");
                            }
                        }
                        if (filterForUniqueBundle) {
                            errorMsg += "\n - " + getResourceBundle(). getString("msgNoProductUniqueBundle");
                        }
                        if (excludeConversionOfCustomerID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> 2 AND pc.customer_link_id = " + excludeConversionOfCustomerID + " ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgAlreadyConverted");
                            }
                        }
                        // Filter for products which are (passive/active) stock
                        if (searchForActiveOnStockProduct || searchForRecordPassiveStock) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT  WHERE PRODUCT_ID = ? ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                boolean isActive = "Y".equals(rs2.getString(1));
                                boolean isRecordPassiveStock = "Y".equals(rs2.getString(2));
                                if (!isActive && searchForActiveOnStockProduct) {
                                    errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct28");
                                }
                                if (!isRecordPassiveStock && searchForRecordPassiveStock) {
                                    errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct29");
                                }
                            }
                        }

                        if (filterForPriceListPerCustomer_CustomerID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement(" select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = w.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    w.product_id = ?\n"
                                                         + "             union all\n"
                                                         + "             select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = r.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    r.product_id = ?\n"
                                                         + "             union all\n"
                                                         + "             select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = s.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    s.product_id = ? ");

                            stmt2.setDate(1, today);
                            stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(3, realProductID);
                            stmt2.setDate(4, today);
                            stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(6, realProductID);
                            stmt2.setDate(7, today);
                            stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(9, realProductID);

                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct27");
                            }
                        }
                        //In case only articles without pack, pack or or should be selected
                        if (filterForPackType == 1 && realPackType != 0) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNoPack");
                        }
                        //In case that only products from the cleanroom lab should be selected
                        if (filterForORSCleanRoom && realPackType != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeCleanroomProduct");
                        }
                        if (filterForPackType == 2 && realPackType != 0 && realPackType != 2) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNoPackAndNoORPack");
                        }
                        if (filterForPackType == 3 && realPackType != 2) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeORPack");
                        }
                        if (filterForSterileOnORPacks == 2 && realOrPackContentsAllowed != 1 &&
                            realOrPackContentsAllowed != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNonSterileOrBoth");
                        }
                        if (filterForSterileOnORPacks == 1 && realOrPackContentsAllowed != 2 &&
                            realOrPackContentsAllowed != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeSterileOrBoth");
                        }
                        if (filterForMultiPlantSettings) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? " +
                                                                    "and  pps.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " and pps.active = 'Y'");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct_FilterForMultiPlantSettings");
                            }
                        }

                        if (SDISupplierID > 0 && stockroomID > 0) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from stockdefinitionperitem sdi "
                                                         + "where sdi.product_id = ? "
                                                         + "and sdi.defaultsupplier_id = ? "
                                                         + "and sdi.stockroom_id = ?");
                            stmt2.setLong(1, realProductID);
                            stmt2.setLong(2, SDISupplierID);
                            stmt2.setLong(3, stockroomID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductSDISupplier");
                            }
                        }
                        // Execute statement to check if product is coming from a special business unit scan
                        if (excludeBusinessUnitSpecialScans) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement(" select 1 "
                                                         + "          from BUSINESSUNITSPECIALSCAN BUSS, "
                                                         + "               PRODUCTGROUP            PG, "
                                                         + "               CUSTOMERACTIVITIES      CA "
                                                         + "         where BUSS.PRODUCT_ID = ? "
                                                         + "           and PG.PRODUCTGROUP_ID = ? "
                                                         + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID "
                                                         + "           and CA.CUSTOMER_ID = ? "
                                                         + "           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");

                            stmt2.setLong(1, realProductID);
                            stmt2.setLong(2, realProductGroupID);
                            stmt2.setLong(3, customerID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductNoSpecialScans");
                            }
                        }

                        // Selection whether the product is part of a defined contract
                        if (filterForContractProduct > 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID "
                                                         + " FROM CONTRACTPRODUCT CP "
                                                         + " JOIN CONTRACT CO "
                                                         + "   ON CO.CONTRACT_ID = CP.CONTRACT_ID"
                                                         + " WHERE CO.CONTRACT_ID = ? "
                                                         + "  AND CP.PRODUCT_ID = ?");
                            stmt2.setLong(1, filterForContractProduct);
                            stmt2.setLong(2, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()){
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDNoContractProduct");
                            }
                        }

                        // Selection whether the product is part of an active contract of the customer
                        if (filterForActiveContractsProductsForCustomerID > 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select CP.PRODUCT_ID "
                                                         + "         from CONTRACTPRODUCT CP "
                                                         + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                                                         + "         join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID "
                                                         + "         where CP.PRODUCT_ID = ? "
                                                         + " 					and sysdate between CC.STARTDATE and CC.ENDDATE "
                                                         + "           and sysdate between CO.STARTDATE and CO.ENDDATE "
                                                         + "           and sysdate < CO.TERMINATIONDATE "
                                                         + " 					and CP.ENDDATE > sysdate "
                                                         + "           and CO.STATUS_ID in "
                                                         + " 							(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) "
                                                         + "         and CC.CUSTOMER_LINK_ID = ?");

                            stmt2.setLong(1, realProductID);
                            // Unlike the main query, the statuses here are matched by their codes
                            // through STATUS instead of by cached ids.
                            stmt2.setString(2, "20");
                            stmt2.setString(3, "30");
                            stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
                            rs2 = stmt2.executeQuery();

                            if (!rs2.next()){
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDNoContractProductOnAllContractsForCustomer");

                            }
                        }

                        // Selection whether the product is part of an active branded contract of the customer
                        // Only returns the contract products that are brandless or stated in the brand assignment table
                        if (filterForActiveBrandedContractsProductsForCustomerID > 0) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select CP.PRODUCT_ID "
                                                         + "                           from CONTRACTPRODUCT CP "
                                                         + "                           join CONTRACT CO "
                                                         + "                             on CO.CONTRACT_ID = CP.CONTRACT_ID "
                                                         + "                           join CONTRACTPRODUCTMISCELLANEOUS CPM "
                                                         + "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
                                                         + "                           join CONTRACTCUSTOMER CC "
                                                         + "                             on CC.CONTRACT_ID = CO.CONTRACT_ID "
                                                         + "                          where CP.PRODUCT_ID = ? "
                                                         + "                            and sysdate between CC.STARTDATE and CC.ENDDATE "
                                                         + "                            and sysdate between CO.STARTDATE and CO.ENDDATE "
                                                         + "                            and sysdate < CO.TERMINATIONDATE "
                                                         + " 										and CP.ENDDATE > sysdate "
                                                         + "            				and CO.STATUS_ID in "
                                                         + " 										 	(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) "
                                                         + "                            and CO.BRANDED = ? "
                                                         + "                            and CC.CUSTOMER_LINK_ID = ? "
                                                         + "                            and (CPM.BRANDLESS = ? OR exists (select 1 "
                                                         + "                                                                from CONTRACTCUSTOMERBRAND CCB "
                                                         + "                                                                join CONTRACTPRODUCTBRAND CPB "
                                                         + "                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
                                                         + "                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
                                                         + "                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");

                            stmt2.setLong(1, realProductID);
                            stmt2.setString(2, "20");
                            stmt2.setString(3, "30");
                            stmt2.setString(4, "Y");
                            stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
                            stmt2.setString(6, "Y");
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductNotBrandless");
                            }
                        }
                        // Selection whether the product was marked as sales only or not
                        // If marked as salesonly, it will not be shown
                        if (filterForSalesOnly == 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next() &&  "Y".equals(rs2.getString(1))) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDSalesOnlyProduct");
                            }
                        }
                    } else {
                        // No product has this code at all, so this single message replaces any
                        // other reason.
                        errorMsg = "\n - " + getResourceBundle(). getString("msgPDProduct17");
                    }
                } catch (Exception exx) {
                    // A failure while building the reasons is only logged. The warning is still
                    // raised with the text gathered so far.
                    ExceptionHandlerServer.handleWithLogOnly(exx, "");
                }

                // The warning is raised inside the outer try, so it passes through the handlers
                // below.
                throw new WarningException(errorMsg, "");
            }
        } catch (ProcessCancelledException pce) {
            // Do nothing, methods are finished
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // All three statement and result pairs are closed whatever happened. Closing is done
            // in its own try, so a close error does not replace the result.
            try {
                DbUtils.close(rs, stmt);
                DbUtils.close(rs1, stmt1);
                DbUtils.close(rs2, stmt2);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // This is null only when a cancellation was caught before the list was created.
        return al;
    }

    /**
     * This splits on commas and skips blank entries. For example, "12, ,7" gives [12, 7]. A token
     * that is not a number throws NumberFormatException.
     */
    private static List<Long> parseIDList(String ids) {
        List<Long> result = new ArrayList<>();
        for (String token : ids.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                result.add(Long.valueOf(trimmed));
            }
        }
        return result;
    }

}
