package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.bm6.IPDProductBM6;
import obvatia.dal.billing.bm6.IPDProductGroupBM6;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDBackOrderAllocationWOL;
import obvatia.dal.garment.IPDBackOrderAllocationWOLE;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.garment.IPDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for Product rows. It builds the PRODUCT statements in the constructor and
 * keeps the SQL for the per-product side tables as constants. Those side tables are PRODUCT_LINK,
 * PRODUCTTAX, PRODUCTMODIFICATIONGROUP, EMBLEMPRODUCT, PRODUCTDETAILMICROSS and PRODUCTINFO.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private final DescriptionObjectPDHelper pdLinkDescriptionObject;

    private final BlobPDHelper blobHelper;
    private PDSortAddressProduct pdSortAddressProduct;
    private IPDProductSize pdProductSize;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDPackContents pdPackContents;
    private IPDTaxGroup pdTaxGroup;
    private IPDCountry pdCountry;
    private IPDGDTransaction pdGDTransaction;
    private IPDLanguage pdLanguage;
    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductGroup pdProductGroup;                 
    private IPDDepartment pdDepartment;    
    private IPDProductBM6 pdProductBM6;
    private IPDProductGroupBM6 pdProductGroupBM6;
    private IPDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
    private IPDBackOrderAllocationWOL     pdBackOrderAllocationWOL;
    private IPDBackOrderAllocationWOLE     pdBackOrderAllocationWOLE;
    private IPDBackOrderWOL     pdBackOrderWOL;
    private IPDBackOrderWOLE     pdBackOrderWOLE;
    private IPDOutOfServiceProduct     pdOutOfServiceProduct;
    private IPDPickListLine     pdPickListLine;
    private IPDStockTransaction     pdStockTransaction;
    private IPDStockValueFifo     pdStockValueFifo;
    private IPDWorkOrderLineEmblemReservation     pdWOrderLineEmblemReservation;
    private IPDWorkOrderLineReservation     pdWorkOrderLineReservation;
    private IPDStockReservationPerGrade     pdStockReservationPerGrade;
    private IPDStockDefinitionPerItem     pdStockDefinitionPerItem;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;


    /**
     * The seven placeholders bind in the listed column order, with TIMESTAMP last.
     */
    private static final String CREATELINK = "insert into product_link ( "
            + "			product_link_id, " + "			product_id, " + "			code, "
            + "     productgroupcode, " + "			legacyproductcode, " + "			systemuser_id, "
            + "			timestamp) values ( ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The group code is looked up from the productgroup id inside the statement, so the caller
     * binds an id, not a code. The row is matched on product_id, so every product_link row of that
     * product is updated.
     */
    private static final String STORELINK = "update product_link set code = ?, "
            + "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
            + "     SYSTEMUSER_ID = ?, " + "     TIMESTAMP = ? where product_id = ? ";

    /**
     * The TAXGROUP join is outer, so a country row with no tax group still comes back with null
     * group columns. Only countries flagged DEFINETAX = 'Y' are returned.
     */
    private static final String LOAD_PRODUCTTAX =
            "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, "
                    + "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, "
                    + "PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from PRODUCTTAX "
                    + "left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY "
                    + "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' ";

    /**
     * This is kept apart from LOAD_PRODUCTTAX so further conditions can be appended first. It must
     * stay the last clause of the final statement.
     */
    private static final String ORDER_BY_PRODUCTTAX = "order by COUNTRY.CODE";

    private static final String ADD_PRODUCTTAX = "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    /**
     * A row is identified by product and country together, so updating a country that has no
     * PRODUCTTAX row changes nothing.
     */
    private static final String MODIFY_PRODUCTTAX = "update PRODUCTTAX " + " set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? and COUNTRY_ID = ?";
    
    /**
     * Rows come back in SEQUENCENUMBER order, which is the order the groups are meant to be listed
     * in.
     */
    private static final String LOAD_MODIFICATIONGROUP = "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " 
    		+ " from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER"   ;
    private static final String ADD_MODIFICATIONGROUP = "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) " 
    		+ " values (?, ?, ?, ?, ?)"   ;
    /**
     * This deletes every modification group of the product at once. Storing the groups is
     * therefore a delete followed by re-inserting the full list with ADD_MODIFICATIONGROUP.
     */
    private static final String DELETE_MODIFICATIONGROUP = "delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?";
    
    private static final String CREATE_EMBLEMPRODUCT = "insert into EMBLEMPRODUCT(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, ?, ?, ?, ?)";
    
    private static final String STORE_EMBLEMPRODUCT = "update EMBLEMPRODUCT " + " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?, "
            + "     BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where PRODUCT_ID = ?";
    
    /**
     * The font join is outer, so an emblem product without a font still loads, with a null
     * description.
     */
    private static final String LOAD_EMBLEMPRODUCT = "select EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, EF.DESCRIPTION, EP.TEXTCOLOR_ID, "
            + "EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP  " + " from EMBLEMPRODUCT EP "
            + "left outer join EMBLEMFONT EF on EF.EMBLEMFONT_ID = EP.EMBLEMFONT_ID " + "where PRODUCT_ID = ?";
    
    private static final String REMOVE_EMBLEMPRODUCT = "delete from EMBLEMPRODUCT where PRODUCT_ID = ?";
    
    private static final String CREATE_PRODUCTDETAILMICROSS = "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String STORE_PRODUCTDETAILMICROSS = "update PRODUCTDETAILMICROSS " + " set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
            + "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, " + "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? ";

    private static final String LOAD_PRODUCTDETAILMICROSS = "select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
            + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

    private static final String REMOVE_PRODUCTDETAILMICROSS = "delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

    /**
     * INFO is inserted as an Oracle empty_blob() rather than bound. The row must exist before
     * STOREBLOB can write the content, so the insert has to run before any blob store for the same
     * product and document type.
     */
    private static final String CREATE_PRODUCTINFO = "insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, empty_blob(), ?, ?)";

    /**
     * Only the filename and audit columns change here. The INFO content is written separately
     * through blobHelper.
     */
    private static final String STORE_PRODUCTINFO = "update PRODUCTINFO " + " set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    private static final String LOAD_PRODUCTINFO = "select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTINFO where PRODUCT_ID = ?";

    /**
     * This removes a single document type of the product, unlike the other REMOVE statements,
     * which clear all rows for the product.
     */
    private static final String REMOVE_PRODUCTINFO = "delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    /**
     * Both blob statements take product id and document type in that order. blobHelper is built
     * from them, so the parameter order must stay aligned with it.
     */
    private static final String STOREBLOB = "update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?";
    private static final String LOADBLOB = "select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    /**
     * Both helpers have the same type. Which bean each one receives depends on Spring's resolution
     * of the constructor parameters, so renaming or reordering these parameters can change the
     * wiring.
     */
    @Autowired
    public PDProduct(DescriptionObjectPDHelper pdDescriptionObject, DescriptionObjectPDHelper pdLinkDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        this.pdLinkDescriptionObject = pdLinkDescriptionObject;

        // The column list and the value list must stay the same length. getParams(113) produces
        // the placeholders, so adding or removing a column means changing both the list and that
        // count.
        CREATE = "insert into PRODUCT (product_id, code, packingsequence, packingamount, " + "active, garmentset, pack, "
                + " model, occupancyrelated, specialsize, volumeunits, theoreticalweight , legacyproductcode, "
                + " fabric_id, color_id, supplier_id, sizetype_id, washingprocess_id , productgroup_id, "
                + "weighingcategory_id, "
                + " parentproduct_id, registrationunit_id, soilcountmethod, recordpassivestock, typeofmerchandise, minimumturnaround, "
                + "autoreplacement, shortdescription, systemuser_id, timestamp, "
                + " invoicecolumn, rentturnovergroup_id, washturnovergroup_id, replacementturnovergroup_id, "
                + " salesturnovergroup_id, image_id, maxwashes, uniquepoolitem, putuptype, exchangemethod, eannumber, "
                + " finishingcode_id, fulfillmentgroup, storeactivestocklocation, misproduct_id, INTRASTAT_ID, benchmarkrelevant, LOSSTURNOVERGROUP_ID, "
                + "MaxCartQty, ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID,"
                + "OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, "
                + "exportdate, squaremeters,washcogturnovergroup_id, "
                + " mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, defaultreturngrade_id, "
                + " percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id ,  deliverfromonpicklistrsc, alternativesizereservation"
                + "  ,deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn ," + "lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb, "
                + "  productranking_id, defaultstockroom_id, fixedstockroom "
                + " , minqtytodeliver, maxqtytodeliver, mrpcode_id "
                + " , productsortgroup_id, packinggroup, packingproducttype, LOANTURNOVERGROUP_ID, EXTRABAG"
                + ", MINAPPROVALQTY, SIZEBREAKDOWN, NOOFWASHESNOCHECKPOINT, CHARGELOSSFORPOOL "
                + ", confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs"+
                ", materialmaintenanceprotection, customgarmentcharge "+
                ", cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID, UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE, MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, " + 
                "ALLOWONEOFFORDERINGONRA" + ", CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS)" + " " + " values (" + getParams(113) + ")";

        REMOVE = "delete from PRODUCT where product_id = ?";

        // The placeholders bind in the listed column order, and the final one is the product_id in
        // the where clause. A new column must be added before "where" and bound just before the
        // id.
        STORE = "update PRODUCT set code = ?, packingsequence = ?, packingamount = ?, active = ?, "
                + "  garmentset = ?, pack = ?, model = ?, occupancyrelated = ?, specialsize = ?, volumeunits = ?,  "
                + "  theoreticalweight = ?, legacyproductcode = ?, fabric_id = ?, color_id = ?, supplier_id = ?, "
                + "  sizetype_id = ?,  washingprocess_id = ?, productgroup_id = ?, weighingcategory_id = ?, "
                + "  parentproduct_id = ?, registrationunit_id = ?, soilcountmethod = ?,  recordpassivestock = ?, "
                + "  typeofmerchandise = ?, minimumturnaround = ?, autoreplacement = ?, "
                + "  shortdescription = ?,  systemuser_id = ?, timestamp = ?, invoicecolumn = ?, rentturnovergroup_id = ?, "
                + "  washturnovergroup_id = ?, replacementturnovergroup_id = ?,  salesturnovergroup_id = ?, image_id = ?, "
                + "  maxwashes = ?, uniquepoolitem = ?, putuptype = ?, exchangemethod = ?,  eannumber = ?, finishingcode_id = ?, "
                + "  fulfillmentgroup = ?, storeactivestocklocation = ?, misproduct_id = ?, INTRASTAT_ID = ? , benchmarkrelevant = ?,"
                + "  LOSSTURNOVERGROUP_ID = ?, MaxCartQty = ?,  ADVANCETURNOVERGROUP_ID = ? ," + " CORRECTIONSTURNOVERGROUP_ID = ?, OPTIMAFACTOR = ?, defaultResidualValueScheme_ID = ?  , abccode = ?, defaultprovisiongroup_id = ? ,"
                + " exportdate = ?, squaremeters = ?, washcogturnovergroup_id = ?, "
                + " mountingproduct = ?, showonmountingorder = ?, showondismountingorder = ?, showonpicklistrsc = ?, usegradecategorydefect = ?, defaultreturngrade_id = ?, "
                + " percentagefirstdelivery = ?,defaultsalesgrade_id = ?, defaultmountinggrade_id =?, "
                + " deliverfromonpicklistrsc = ?, alternativesizereservation = ? "
                + " ,deliverfromonpicklistrsc_mo = ?, deliverfromonpicklistrsc_sn = ? " + " ,lotnumberrequired = ?, orpackcontentsallowed = ?, packtype = ?, treatmentcheckscheme_id = ? , remark = ?, remarkforweb = ? "
                + " , productranking_id = ?, defaultstockroom_id = ?, fixedstockroom = ? "
                + " , minqtytodeliver = ?, maxqtytodeliver = ?, mrpcode_id = ? "
                + " , productsortgroup_id = ?, packinggroup = ?, packingproducttype = ?, LOANTURNOVERGROUP_ID = ?, EXTRABAG = ?"
                + ", MINAPPROVALQTY = ?, SIZEBREAKDOWN = ? "
                + " , NOOFWASHESNOCHECKPOINT = ? "
                + " , CHARGELOSSFORPOOL = ? "
                + " , confirmproductonpda = ?, totalpackweight = ?, packvolumeunits = ?, allowprewash = ?, rentnotretturnovergroup_id = ?, " + 
                "maximumnumberofrepairs = ?, materialmaintenanceprotection = ? "+
                " , customgarmentcharge = ?" + 
                ", cleanRoomBatchPairScan = ?, DELIVERYTOBILLRELATIONSHIP = ?" + 
                ", FABRIC2_ID = ?, FABRIC3_ID = ?" + 
                ", UHFTAGGED = ?, SALESONLY = ?, BULKPACKINGACTIVESTOCKTYPE = ?  "+
                ", MMPDEFAULTPERCENTAGE = ?, AUTOSOIL = ?" + 
                ", MATERIALLOSSPROTECTION = ?, " + 
                "ALLOWONEOFFORDERINGONRA = ?" + 
                ", CODETAPEPLACEMENT_ID = ?, SUPPRESSONPACKINGREPORTS = ?" +
                " where product_id = ?";

        // LOAD selects exactly these columns in this order. Reading the result by position relies
        // on this order, so new columns belong at the end, matching where CREATE and STORE put
        // them.
        TABLE_FIELDS = "product_id, code, packingsequence, packingamount, active, garmentset "
                + ", pack, model, occupancyrelated,  specialsize, volumeunits, theoreticalweight "
                + ", legacyproductcode, fabric_id, color_id, supplier_id,  sizetype_id, washingprocess_id "
                + ", productgroup_id, weighingcategory_id, parentproduct_id, registrationunit_id,  "
                + "soilcountmethod, recordpassivestock " + ", typeofmerchandise, minimumturnaround,  "
                + "autoreplacement, shortdescription, systemuser_id " + ", timestamp, invoicecolumn, rentturnovergroup_id,  "
                + "washturnovergroup_id, replacementturnovergroup_id, salesturnovergroup_id "
                + ", image_id, maxwashes,  uniquepoolitem, putuptype, exchangemethod, eannumber "
                + ", finishingcode_id, fulfillmentgroup, storeactivestocklocation,  misproduct_id, INTRASTAT_ID"
                + ", benchmarkrelevant, LOSSTURNOVERGROUP_ID, MaxCartQty,  ADVANCETURNOVERGROUP_ID"
                + ", CORRECTIONSTURNOVERGROUP_ID, OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, "
                + " exportdate, squaremeters, washcogturnovergroup_id, " + " mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, "
                + "defaultreturngrade_id "
                + ", percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id, "
                + "deliverfromonpicklistrsc, alternativesizereservation "
                + ",deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn "
                + " ,lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb "
                + " , productranking_id, defaultstockroom_id, fixedstockroom "
                + " , minqtytodeliver, maxqtytodeliver, mrpcode_id" + ", productsortgroup_id, packinggroup, " + "packingproducttype, LOANTURNOVERGROUP_ID"
                + ", EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN "
                + " , NOOFWASHESNOCHECKPOINT,CHARGELOSSFORPOOL, confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs, "
                + "materialmaintenanceprotection, customgarmentcharge, cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID"
                + " , UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE "
                + ", MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, ALLOWONEOFFORDERINGONRA" + ", CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS";
        LOAD = "select " + TABLE_FIELDS + " from PRODUCT where product_id = ? ";

        // "for update" locks the product row until the transaction ends. The returned
        // systemuser_id and timestamp give the last-change details of the row at the moment it is
        // locked.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from PRODUCT where product_id = ?  for update";
        // This is built after LOADBLOB and STOREBLOB exist. As static constants they are set
        // before the constructor runs.
        blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);

        // Each entry holds either two numbers or one, followed by a qualified column name. The
        // pairs are not always ascending, for example {22, 21} for SUPPLIER_ID, and the entries
        // are not sorted, for example {29, 30} comes last. Keep each entry's shape and number
        // order as written.
        additionalColumnsByRowNum = new Object[][] {

                {2, 3, "PRODUCT.PRODUCTGROUP_ID"}, {17, 18, "PRODUCT.FABRIC_ID"}, {19, 20, "PRODUCT.COLOR_ID"}, {22, 21, "PRODUCT.SUPPLIER_ID"}, {23, 24, "PRODUCT.SIZETYPE_ID"},
                {25, 26, "PRODUCT.WASHINGPROCESS_ID"}, {27, 28, "PRODUCT.WEIGHINGCATEGORY_ID"}, {31, 32, "PRODUCT.REGISTRATIONUNIT_ID"}, {42, "PRODUCT.FINISHINGCODE_ID"}, {43, 44, "TAXGROUP.TAXGROUP_ID"},
                {45, "PRODUCT.PRODUCTRANKING_ID"}, {50, "PRODUCT.MISPRODUCT_ID"}, {62, 63, "PRODUCT.DEFAULTSTOCKROOM_ID"},
                {29, 30, "PRODUCT.PARENTPRODUCT_ID"}
        };
    }

}
